// Stand-in for the WS-MetadataExchange MetadataSection data class: dialect, identifier and content.
package org.xmlsoap.schemas.ws._2004._09.mex;

public class MetadataSection {

	private final String _dialect;
	private final String _identifier;
	private final Object _any;

	public MetadataSection(String dialect, String identifier, Object any) {
		_dialect = dialect;
		_identifier = identifier;
		_any = any;
	}

	public String getDialect() {
		return _dialect;
	}

	public String getIdentifier() {
		return _identifier;
	}

	public Object getAny() {
		return _any;
	}
}
