// Stand-in for the host runtime's interface of a runtime service.
package com.ibm.tscc.rtss.spif;

public interface IRuntimeService {

	void startup();

	void terminate();

	void refresh(ISecurityServiceContext ssContext);
}
