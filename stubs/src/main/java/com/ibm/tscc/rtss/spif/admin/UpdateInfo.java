// Stand-in for the host runtime's description of an update to fetch.
package com.ibm.tscc.rtss.spif.admin;

public class UpdateInfo {

	private final String _contextId;
	private final String _endpointReference;
	private String _dialect;
	private String _protocols;
	private String _instance;
	private String _origin;
	private String _transactionID;
	private String _application;

	public UpdateInfo(String contextId, String endpointReference) {
		_contextId = contextId;
		_endpointReference = endpointReference;
	}

	public String getContextId() {
		return _contextId;
	}

	public String getEndpointReference() {
		return _endpointReference;
	}

	public void setDialect(String dialect) {
		_dialect = dialect;
	}

	public void setProtocols(String protocols) {
		_protocols = protocols;
	}

	public void setInstance(String instance) {
		_instance = instance;
	}

	public void setOrigin(String origin) {
		_origin = origin;
	}

	public void setTransactionID(String transactionID) {
		_transactionID = transactionID;
	}

	public void setApplication(String application) {
		_application = application;
	}
}
