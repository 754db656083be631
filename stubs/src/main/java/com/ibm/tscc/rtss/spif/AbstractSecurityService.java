// Stand-in for the host runtime's base class of security services.
package com.ibm.tscc.rtss.spif;

public abstract class AbstractSecurityService implements ISecurityService {

	public abstract void initialize(ServicesInfo servicesInfo);

	public abstract void startup();

	public abstract void terminate();
}
