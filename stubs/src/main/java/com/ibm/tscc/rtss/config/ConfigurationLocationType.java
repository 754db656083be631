// Stand-in for the host runtime's kinds of configuration location.
package com.ibm.tscc.rtss.config;

public enum ConfigurationLocationType {
	CONFIG_FILE_SYSTEM,
	CONFIG_WEBSPHERE_CONFIG_REPOSITORY
}
