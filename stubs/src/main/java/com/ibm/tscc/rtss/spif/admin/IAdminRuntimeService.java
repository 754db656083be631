// Stand-in for the host runtime's admin service interface, which fetches policy updates.
package com.ibm.tscc.rtss.spif.admin;

import com.ibm.tscc.rtss.spif.IRuntimeService;
import com.ibm.tscc.rtss.spif.ISecurityServiceContext;

public interface IAdminRuntimeService extends IRuntimeService {

	void getUpdate(ISecurityServiceContext ssContext, UpdateInfo uInfo, IUpdateHandler handler);
}
