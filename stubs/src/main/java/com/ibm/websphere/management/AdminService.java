// Stand-in for the application server's admin service of one cell with one node; the names and the
// process type come from system properties local.cell, local.node and was.process.type.
package com.ibm.websphere.management;

public class AdminService {

	private final AdminClient _adminClient = new AdminClient();

	public String getCellName() {
		return System.getProperty("local.cell", "cell");
	}

	public String getNodeName() {
		return System.getProperty("local.node", "node");
	}

	public String getProcessType() {
		return System.getProperty("was.process.type", "UnManagedProcess");
	}

	public AdminClient getAdminClient() {
		return _adminClient;
	}
}
