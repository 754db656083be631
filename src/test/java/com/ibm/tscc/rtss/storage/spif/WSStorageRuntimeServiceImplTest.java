/*
 * Runs the shared back-end tests against the configuration-repository back end. It is chosen by
 * setting the configuration location property before start, with the repository root in the
 * temporary folder. Storage documents live under cells/cell/, the locator's relative configuration
 * path and storage, so the shared file layout checks apply there. Extra tests cover listener
 * refresh after an add, refresh in a managed process when the repository changes and after
 * terminate, and failure when removing a version that is not stored.
 */
package com.ibm.tscc.rtss.storage.spif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.tscc.rtss.config.ws.WebSphereConfigLocator;
import com.ibm.tscc.rtss.exception.RTSSRuntimeException;
import com.ibm.tscc.rtss.productinfo.ProductInfo;
import com.ibm.tscc.rtss.spif.storage.IStorageRuntimeService;
import com.ibm.websphere.management.repository.ConfigRepository;
import com.ibm.websphere.management.repository.Document;
import com.ibm.websphere.management.repository.DocumentContentSource;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The configuration-repository back end on the application-server stand-in, its repository in the
 * temporary folder.
 */
class WSStorageRuntimeServiceImplTest extends StorageBackendTests {

	/**
	 * An empty array, reused as the create or modify list of an update.
	 */
	private static final DocumentContentSource[] NO_CONTENT = new DocumentContentSource[0];

	private WebSphereConfigLocator _locator;

	@Override
	void configure() {
		// The value must name a ConfigurationLocationType constant. Since configure runs before
		// start, the service sees the repository location.
		System.setProperty("rtss.config.location", "CONFIG_WEBSPHERE_CONFIG_REPOSITORY");
		System.setProperty("was.config.root", prefsDir.toString());
		// The locator is built after was.config.root is set. Its relative path and its writer are
		// used to find and change the storage documents directly.
		_locator = WebSphereConfigLocator.getConfigLocator(ProductInfo.getProductId(), "security-services.xmi");
	}

	private String storageUri() {
		// The repository URI of the storage folder. storageFolder resolves it against the root,
		// where the shared tests find its documents as files.
		return "cells/cell/" + _locator.getRelativeConfigPath() + "/storage";
	}

	@Override
	Path storageFolder() {
		return prefsDir.resolve(storageUri());
	}

	@Test
	void dialectListenerIsRefreshedRightAfterAnAdd() throws Exception {
		AtomicInteger refreshes = new AtomicInteger();
		// Here addPolicy must refresh the listener once per add.
		storage.setDialectListener(DIALECT, countingListener(refreshes));
		storage.addPolicy(SERVICE, DIALECT, "a", policy("a1"));
		assertEquals(1, refreshes.get());
	}

	@Test
	void managedProcessRefreshesListenersFromPolicyChangesUntilTerminated() throws Exception {
		// Set before this second start, so only the managed instance sees the property, not the
		// one started in @BeforeEach.
		System.setProperty("was.process.type", "ManagedProcess");
		StorageSecurityServiceImpl managedService = start();
		IStorageRuntimeService managed = (IStorageRuntimeService) managedService.getRuntimeService();
		AtomicInteger refreshes = new AtomicInteger();
		managed.setDialectListener(DIALECT, countingListener(refreshes));

		managed.addPolicy(SERVICE, DIALECT, "a", policy("a1"));
		assertEquals(1, refreshes.get());

		ConfigRepository repository = _locator.getConfigurationWriter();
		// A new document outside the storage folder and a rewrite of service-index.dat with its
		// own extracted content must both leave the count at 1.
		repository.update(new DocumentContentSource[] { new DocumentContentSource(new Document("cells/cell/other.xml"),
				new ByteArrayInputStream("<other/>".getBytes())) }, NO_CONTENT, new Document[0]);
		repository.update(NO_CONTENT,
				new DocumentContentSource[] { repository.extract(storageUri() + "/service-index.dat") }, new Document[0]);
		assertEquals(1, refreshes.get());

		// After terminate, an add through the other running instance must not reach the managed
		// instance's listener.
		managedService.terminate();
		storage.addPolicy(SERVICE, DIALECT, "b", policy("b1"));
		assertEquals(1, refreshes.get());
	}

	@Test
	void removingAVersionThatIsNotStoredFails() throws Exception {
		storage.addPolicy(SERVICE, DIALECT, "a", policy("a1"));
		// doRemovePolicy is reached through the abstract base class. A version that was never
		// stored must throw, and the stored version must survive.
		assertThrows(RTSSRuntimeException.class, () -> ((AbstractStorageRuntimeServiceImpl) storage)
				.doRemovePolicy(SERVICE, DIALECT, "a", "19990101.000000000"));
		assertEquals(1, storage.getVersions(SERVICE, DIALECT, "a").size());
	}
}
