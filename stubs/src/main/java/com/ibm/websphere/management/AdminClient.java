// Stand-in for the application server's admin client: it keeps notification listeners with their
// ObjectName queries and delivers a notification to each listener whose query applies to its source.
package com.ibm.websphere.management;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class AdminClient {

	private final Map<NotificationListener, ObjectName> _listeners = new LinkedHashMap<NotificationListener, ObjectName>();

	public synchronized void addNotificationListener(ObjectName query, NotificationListener listener) {
		_listeners.put(listener, query);
	}

	public synchronized void removeNotificationListener(ObjectName query, NotificationListener listener) {
		_listeners.remove(listener, query);
	}

	public void sendNotification(Notification notification) {
		Map<NotificationListener, ObjectName> listeners;
		synchronized (this) {
			listeners = new LinkedHashMap<NotificationListener, ObjectName>(_listeners);
		}
		for (Map.Entry<NotificationListener, ObjectName> entry : listeners.entrySet()) {
			if (entry.getValue().apply((ObjectName) notification.getSource())) {
				entry.getKey().handleNotification(notification, null);
			}
		}
	}
}
