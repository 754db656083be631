// Stand-in for the application server's resolver of its variables.
package com.ibm.ws.wim.util;

import com.ibm.websphere.management.AdminServiceFactory;

public class WasVariableResolver {

	public String getCellName() {
		return AdminServiceFactory.getAdminService().getCellName();
	}
}
