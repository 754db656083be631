// Stand-in for one change of a repository event: the document URI and 0 added, 1 deleted, 2 modified.
package com.ibm.websphere.management.repository;

public class ConfigChangeNotifier {

	private final String _uri;
	private final int _changeType;

	public ConfigChangeNotifier(String uri, int changeType) {
		_uri = uri;
		_changeType = changeType;
	}

	public String getUri() {
		return _uri;
	}

	public int getChangeType() {
		return _changeType;
	}
}
