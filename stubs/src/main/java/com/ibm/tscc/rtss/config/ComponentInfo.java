// Stand-in for the host runtime's name of a configuration component: component, group and name.
package com.ibm.tscc.rtss.config;

public class ComponentInfo {

	private final String _component;
	private final String _group;
	private final String _name;

	public ComponentInfo(String component, String group, String name) {
		_component = component;
		_group = group;
		_name = name;
	}

	public String getComponent() {
		return _component;
	}

	public String getGroup() {
		return _group;
	}

	public String getName() {
		return _name;
	}
}
