// Stand-in for the host runtime's update sent when a policy changes at its distribution point.
package com.ibm.tscc.rtss.common.policy;

public class PolicyDistributionUpdate extends BaseUpdate {

	private final String _contextId;
	private final String _dialect;
	private final String _eventType;
	private final PolicySource _policySource;
	private final String _instance;
	private final String _origin;
	private final String _transactionID;
	private final String _application;

	public PolicyDistributionUpdate(String contextId, String dialect, String eventType, PolicySource policySource,
			String instance, String origin, String transactionID, String application) {
		_contextId = contextId;
		_dialect = dialect;
		_eventType = eventType;
		_policySource = policySource;
		_instance = instance;
		_origin = origin;
		_transactionID = transactionID;
		_application = application;
	}

	public String getContextId() {
		return _contextId;
	}

	public String getDialect() {
		return _dialect;
	}

	public String getEventType() {
		return _eventType;
	}

	public PolicySource getPolicySource() {
		return _policySource;
	}

	public String getInstance() {
		return _instance;
	}

	public String getOrigin() {
		return _origin;
	}

	public String getTransactionID() {
		return _transactionID;
	}

	public String getApplication() {
		return _application;
	}
}
