// Stand-in for the host runtime's storage API, which the three back ends implement.
package com.ibm.tscc.rtss.spif.storage;

import com.ibm.tscc.rtss.spif.IRuntimeService;

import java.util.List;

import org.w3c.dom.Element;

public interface IStorageRuntimeService extends IRuntimeService {

	void addPolicy(String serviceName, String dialect, String identifier, Element policy);

	void removePolicy(String serviceName, String dialect);

	void removePolicy(String serviceName, String dialect, String identifier);

	boolean containsPolicy(String serviceName, String dialect, String identifier);

	List<String> getDialects(String serviceName);

	List<String> getIdentifiers(String serviceName, String dialect);

	Element getPolicy(String serviceName, String dialect, String identifier);

	Element getPolicy(String serviceName, String dialect, String identifier, String version);

	List<String> getVersions(String serviceName, String dialect, String identifier);

	List<String> getServices();

	void setDialectListener(String dialect, IRuntimeService service);
}
