// Stand-in for the user data of a repository change notification: the changes of one update.
package com.ibm.websphere.management.repository;

public class ConfigRepositoryEvent {

	private final ConfigChangeNotifier[] _changes;

	public ConfigRepositoryEvent(ConfigChangeNotifier[] changes) {
		_changes = changes;
	}

	public ConfigChangeNotifier[] getChanges() {
		return _changes;
	}
}
