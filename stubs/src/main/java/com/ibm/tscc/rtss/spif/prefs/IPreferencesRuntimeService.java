// Stand-in for the host runtime's preferences service interface.
package com.ibm.tscc.rtss.spif.prefs;

import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.spif.IRuntimeService;

import java.util.Properties;

public interface IPreferencesRuntimeService extends IRuntimeService {

	String getPreferencesDir();

	Properties getProperties(ComponentInfo componentInfo);

	Object getPropertiesValue(ComponentInfo componentInfo, String key);
}
