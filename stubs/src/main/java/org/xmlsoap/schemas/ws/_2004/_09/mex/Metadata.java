// Stand-in for the WS-MetadataExchange Metadata data class: a list of sections.
package org.xmlsoap.schemas.ws._2004._09.mex;

import java.util.ArrayList;
import java.util.List;

public class Metadata {

	private final List<MetadataSection> _metadataSection = new ArrayList<MetadataSection>();

	public List<MetadataSection> getMetadataSection() {
		return _metadataSection;
	}
}
