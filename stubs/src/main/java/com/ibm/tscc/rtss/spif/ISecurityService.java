// Stand-in for the host runtime's interface of a security service, the part the host calls.
package com.ibm.tscc.rtss.spif;

public interface ISecurityService {

	IRuntimeService getRuntimeService();

	IServiceClass getServiceClass();

	String getServiceID();

	void notify(ISecurityServiceContext ssContext, NotifyInfo nInfo);
}
