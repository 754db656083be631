// Stand-in for the host runtime's locator of its configuration in the application server's repository,
// which lies in the folder of system property was.config.root.
package com.ibm.tscc.rtss.config.ws;

import com.ibm.websphere.management.repository.ConfigRepository;

import java.io.File;

public class WebSphereConfigLocator {

	private final String _productId;
	private final ConfigRepository _repository;

	private WebSphereConfigLocator(String productId) {
		_productId = productId;
		_repository = new ConfigRepository(new File(System.getProperty("was.config.root")));
	}

	public static WebSphereConfigLocator getConfigLocator(String productId, String fileName) {
		return new WebSphereConfigLocator(productId);
	}

	public String getRelativeConfigPath() {
		return _productId.toLowerCase();
	}

	public ConfigRepository getConfigurationReader() {
		return _repository;
	}

	public ConfigRepository getConfigurationWriter() {
		return _repository;
	}
}
