/*
 * Runs the shared back-end tests on the file-system back end, which is chosen when no back-end
 * preferences are written, with its files under the storage folder of the preferences directory.
 */
package com.ibm.tscc.rtss.storage.spif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class FSStorageRuntimeServiceImplTest extends StorageBackendTests {

	@Override
	Path storageFolder() {
		return prefsDir.resolve("storage");
	}

	@Override
	void assertRemoved(Path identifierDir) {
		// Here a removed identifier or service must leave no folder at all, which is stricter than
		// the shared check for no files.
		assertFalse(Files.exists(identifierDir));
	}

	@Test
	void initializeWithNoPreferencesChoosesTheFileSystem() {
		assertTrue(storage instanceof FSStorageRuntimeServiceImpl);
	}

	@Test
	void dialectListenerIsRefreshedForItsDialectOnlyAndKeptAfterGarbageCollection() throws Exception {
		AtomicInteger refreshes = new AtomicInteger();
		// The key is an equal but distinct String, and nothing else holds the listener across
		// System.gc. The counts below therefore show that dialects are matched by equals and that
		// the listener stays reachable.
		storage.setDialectListener(new String(DIALECT.toCharArray()), countingListener(refreshes));
		System.gc();

		storage.addPolicy(SERVICE, DIALECT, "a", policy("a1"));
		assertEquals(1, refreshes.get());
		// An add in another dialect must leave the count at 1.
		storage.addPolicy(SERVICE, "urn:example:other", "a", policy("a1"));
		assertEquals(1, refreshes.get());
		storage.removePolicy(SERVICE, DIALECT, "a");
		assertEquals(2, refreshes.get());
	}
}
