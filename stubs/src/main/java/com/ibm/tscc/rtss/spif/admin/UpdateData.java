// Stand-in for the host runtime's fetched update: the service it is for and its metadata.
package com.ibm.tscc.rtss.spif.admin;

import org.xmlsoap.schemas.ws._2004._09.mex.Metadata;

public class UpdateData {

	private final String _context;
	private final Metadata _metadata;

	public UpdateData(String context, Metadata metadata) {
		_context = context;
		_metadata = metadata;
	}

	public String getContext() {
		return _context;
	}

	public Metadata getMetadata() {
		return _metadata;
	}
}
