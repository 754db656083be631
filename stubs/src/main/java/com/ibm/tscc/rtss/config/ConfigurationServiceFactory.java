// Stand-in for the host runtime's configuration service: the location is the constant named by
// system property rtss.config.location, else the file system.
package com.ibm.tscc.rtss.config;

public final class ConfigurationServiceFactory {

	private ConfigurationServiceFactory() {
	}

	public static ConfigurationLocationType getConfigurationLocationType() {
		String location = System.getProperty("rtss.config.location");
		if (location == null) {
			return ConfigurationLocationType.CONFIG_FILE_SYSTEM;
		}
		return ConfigurationLocationType.valueOf(location);
	}
}
