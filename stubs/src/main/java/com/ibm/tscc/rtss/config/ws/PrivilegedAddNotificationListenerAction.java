// Stand-in for the host runtime's action that adds a listener of the AdminClient's notifications.
package com.ibm.tscc.rtss.config.ws;

import com.ibm.websphere.management.AdminClient;

import javax.management.NotificationListener;
import javax.management.ObjectName;

public class PrivilegedAddNotificationListenerAction extends ShimPrivilegedExceptionAction {

	private final AdminClient _adminClient;
	private final ObjectName _query;
	private final NotificationListener _listener;

	public PrivilegedAddNotificationListenerAction(AdminClient adminClient, ObjectName query,
			NotificationListener listener) {
		_adminClient = adminClient;
		_query = query;
		_listener = listener;
	}

	@Override
	protected Object run() {
		_adminClient.addNotificationListener(_query, _listener);
		return null;
	}
}
