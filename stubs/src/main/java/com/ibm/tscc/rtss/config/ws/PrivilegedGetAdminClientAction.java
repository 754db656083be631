// Stand-in for the host runtime's action that gives the admin service's AdminClient.
package com.ibm.tscc.rtss.config.ws;

import com.ibm.websphere.management.AdminService;

public class PrivilegedGetAdminClientAction extends ShimPrivilegedExceptionAction {

	private final AdminService _adminService;

	public PrivilegedGetAdminClientAction(AdminService adminService) {
		_adminService = adminService;
	}

	@Override
	protected Object run() {
		return _adminService.getAdminClient();
	}
}
