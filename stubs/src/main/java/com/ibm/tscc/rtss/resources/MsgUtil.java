// Stand-in for the host runtime's message lookup: a resource bundle key, formatted with its arguments.
package com.ibm.tscc.rtss.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class MsgUtil {

	private MsgUtil() {
	}

	public static String getString(String bundle, String key) {
		return ResourceBundle.getBundle(bundle).getString(key);
	}

	public static String getString(String bundle, String key, Object[] args) {
		return MessageFormat.format(getString(bundle, key), args);
	}
}
