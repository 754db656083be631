// Stand-in for the host runtime's preferences service: the folder is system property rtss.prefs.dir,
// and a component's properties are the file <component>.<group>.<name>.properties in it.
package com.ibm.tscc.rtss.spif.prefs;

import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.exception.RTSSRuntimeException;
import com.ibm.tscc.rtss.spif.ISecurityServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FilePreferencesRuntimeService implements IPreferencesRuntimeService {

	public void startup() {
	}

	public void terminate() {
	}

	public void refresh(ISecurityServiceContext ssContext) {
	}

	public String getPreferencesDir() {
		return System.getProperty("rtss.prefs.dir");
	}

	public Properties getProperties(ComponentInfo componentInfo) {
		Properties retVal = new Properties();
		File file = new File(getPreferencesDir(), componentInfo.getComponent() + "." + componentInfo.getGroup()
				+ "." + componentInfo.getName() + ".properties");
		if (file.exists()) {
			try (InputStream inStream = new FileInputStream(file)) {
				retVal.load(inStream);
			} catch (IOException e) {
				throw new RTSSRuntimeException("Unable to read " + file, e);
			}
		}
		return retVal;
	}

	public Object getPropertiesValue(ComponentInfo componentInfo, String key) {
		return getProperties(componentInfo).getProperty(key);
	}
}
