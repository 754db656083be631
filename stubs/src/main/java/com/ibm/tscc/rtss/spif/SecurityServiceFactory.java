// Stand-in for the host runtime's service registry: one preferences and one admin stand-in.
package com.ibm.tscc.rtss.spif;

import com.ibm.tscc.rtss.spif.admin.MexAdminRuntimeService;
import com.ibm.tscc.rtss.spif.prefs.FilePreferencesRuntimeService;

import java.util.HashMap;
import java.util.Map;

public final class SecurityServiceFactory {

	private static final Map<String, IRuntimeService> SERVICES = new HashMap<String, IRuntimeService>();

	static {
		SERVICES.put("com.ibm.tscc.rtss.prefs.Prefs", new FilePreferencesRuntimeService());
		SERVICES.put("com.ibm.tscc.rtss.admin.Admin", new MexAdminRuntimeService());
	}

	private SecurityServiceFactory() {
	}

	public static IRuntimeService getRuntimeService(String id) {
		return SERVICES.get(id);
	}

	public static ISecurityServiceContext createSecurityServiceContext() {
		return new ISecurityServiceContext() {
		};
	}
}
