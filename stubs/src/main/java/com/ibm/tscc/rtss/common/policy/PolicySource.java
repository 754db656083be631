// Stand-in for the host runtime's source of a distributed policy: where to fetch it, and how.
package com.ibm.tscc.rtss.common.policy;

public class PolicySource {

	private final String _endpointReference;
	private final String _protocols;

	public PolicySource(String endpointReference, String protocols) {
		_endpointReference = endpointReference;
		_protocols = protocols;
	}

	public String getEndpointReference() {
		return _endpointReference;
	}

	public String getProtocols() {
		return _protocols;
	}
}
