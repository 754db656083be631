// Stand-in for the application server's factory of its admin service.
package com.ibm.websphere.management;

public final class AdminServiceFactory {

	private static final AdminService ADMIN_SERVICE = new AdminService();

	private AdminServiceFactory() {
	}

	public static AdminService getAdminService() {
		return ADMIN_SERVICE;
	}
}
