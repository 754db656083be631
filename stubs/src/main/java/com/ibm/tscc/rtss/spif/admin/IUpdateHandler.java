// Stand-in for the host runtime's callback that receives a fetched update.
package com.ibm.tscc.rtss.spif.admin;

import com.ibm.tscc.rtss.spif.ISecurityServiceContext;

public interface IUpdateHandler {

	void update(ISecurityServiceContext ssContext, UpdateInfo uInfo, UpdateData uData);
}
