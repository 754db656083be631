/*
 * Holds the tests that each storage back end must pass. Subclasses inherit them and change only
 * how the back end is configured and, for folder-based back ends, where the files live. Each test
 * starts from the service that StorageTestSupport started before it. The file layout checks run
 * only when storageFolder gives a folder. That folder holds service-<hash> folders, each with a
 * dialect index and dialect-<hash> folders, which in turn hold an id index and id-<hash> folders
 * of <version>.xml documents. Version limits, the mapping to the default identifier and the
 * removal cascades are checked through the interface alone.
 */
package com.ibm.tscc.rtss.storage.spif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The storage jobs that every back end offers.
 */
abstract class StorageBackendTests extends StorageTestSupport {

	/**
	 * The folder that holds the service, dialect and id indexes and folders; null for a database.
	 */
	Path storageFolder() {
		// Null makes the file layout checks below skip.
		return null;
	}

	/**
	 * A removed identifier leaves no document in its folder.
	 */
	void assertRemoved(Path identifierDir) throws Exception {
		// Files.walk is recursive, so a file left at any depth under the folder fails this check.
		assertEquals(List.of(), files(identifierDir));
	}

	static List<String> files(Path dir) throws Exception {
		// A missing folder counts as empty, so back ends that delete folders pass as well.
		if (!Files.exists(dir)) {
			return List.of();
		}
		try (Stream<Path> paths = Files.walk(dir)) {
			// Paths are made relative to dir and sorted, so the result compares directly with an
			// expected sorted list.
			return paths.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).sorted()
					.collect(Collectors.toList());
		}
	}

	static Properties index(Path file) throws Exception {
		Properties retVal = new Properties();
		// A missing index reads as empty Properties, so containsKey is false after a back end
		// deletes the file.
		if (!Files.exists(file)) {
			return retVal;
		}
		try (InputStream inStream = new FileInputStream(file.toFile())) {
			retVal.load(inStream);
		}
		return retVal;
	}

	@Test
	void startupStoresTheSixDefaultPoliciesOnce() throws Exception {
		List<String> ids = List.of("RTSS-WSN", "RTSSAdminCommand", "RTSSStorageService", "RTSS-WSNExtNS",
				"RTSSAdminCommandExtNS", "RTSSStorageServiceExtNS");
		// A second start over the same store must not add versions, so each default policy still
		// has exactly one.
		start();

		assertEquals(Set.copyOf(ids), Set.copyOf(storage.getServices()));
		for (String id : ids) {
			assertEquals(List.of(XACML), storage.getDialects(id));
			// An identifier equal to its service name is filed as the default one.
			assertEquals(List.of("_DEFAULT_"), storage.getIdentifiers(id, XACML));
			assertEquals(1, storage.getVersions(id, XACML, id).size());
			assertEquals(id, storage.getPolicy(id, XACML, id).getAttribute("PolicyId"));
		}
	}

	@Test
	void storesListsAndRemovesTwoIdentifiers() throws Exception {
		storage.addPolicy(SERVICE, DIALECT, "a", policy("a1"));
		// The first add creates one version, and its name is kept so that exact version can be
		// read after the second add.
		String firstVersion = storage.getVersions(SERVICE, DIALECT, "a").get(0);
		storage.addPolicy(SERVICE, DIALECT, "a", policy("a2"));
		storage.addPolicy(SERVICE, DIALECT, "b", policy("b1"));

		assertEquals("a2", storage.getPolicy(SERVICE, DIALECT, "a").getAttribute("PolicyId"));
		// Without a version the newest policy (a2) is returned, and with the saved version the
		// older one (a1).
		assertEquals("a1", storage.getPolicy(SERVICE, DIALECT, "a", firstVersion).getAttribute("PolicyId"));
		assertNull(storage.getPolicy(SERVICE, DIALECT, "c"));
		// A version name that was never stored gives null rather than an exception.
		assertNull(storage.getPolicy(SERVICE, DIALECT, "a", "19990101.000000000"));
		assertTrue(storage.getServices().contains(SERVICE));
		assertEquals(List.of(DIALECT), storage.getDialects(SERVICE));
		assertEquals(Set.of("a", "b"), Set.copyOf(storage.getIdentifiers(SERVICE, DIALECT)));
		assertEquals(2, storage.getVersions(SERVICE, DIALECT, "a").size());
		assertTrue(storage.containsPolicy(SERVICE, DIALECT, "b"));
		assertFalse(storage.containsPolicy(SERVICE, DIALECT, "c"));

		// Folder names use String.hashCode of the service, dialect and identifier, so for example
		// "a" lives in id-97.
		Path serviceDir = storageFolder() == null ? null : storageFolder().resolve("service-" + SERVICE.hashCode());
		Path dialectDir = serviceDir == null ? null : serviceDir.resolve("dialect-" + DIALECT.hashCode());
		if (serviceDir != null) {
			// The service folder must hold exactly the dialect index, one id index and one
			// document per stored version: two versions of a and one of b make 2 + 3 = 5 files.
			List<String> expected = new ArrayList<String>(List.of("dialect-index.dat", "dialect-" + DIALECT.hashCode() + "/id-index.dat"));
			for (String identifier : new String[] { "a", "b" }) {
				for (String version : storage.getVersions(SERVICE, DIALECT, identifier)) {
					expected.add("dialect-" + DIALECT.hashCode() + "/id-" + identifier.hashCode() + "/" + version + ".xml");
				}
			}
			Collections.sort(expected);
			assertEquals(expected, files(serviceDir));
			// The service index sits one level up, directly in the storage folder.
			assertTrue(index(storageFolder().resolve("service-index.dat")).containsKey(SERVICE));
		}

		storage.removePolicy(SERVICE, DIALECT, "a");
		assertEquals(List.of("b"), storage.getIdentifiers(SERVICE, DIALECT));
		assertFalse(storage.containsPolicy(SERVICE, DIALECT, "a"));
		assertEquals("b1", storage.getPolicy(SERVICE, DIALECT, "b").getAttribute("PolicyId"));
		if (dialectDir != null) {
			// The folder of a must be emptied, and only b may remain as a key in the dialect's id
			// index.
			assertRemoved(dialectDir.resolve("id-" + "a".hashCode()));
			assertEquals(Set.of("b"), index(dialectDir.resolve("id-index.dat")).keySet());
		}

		// Removing the service's only dialect also drops the service from getServices, and drops
		// its folder and its key in the service index.
		storage.removePolicy(SERVICE, DIALECT);
		assertFalse(storage.getServices().contains(SERVICE));
		assertEquals(List.of(), storage.getDialects(SERVICE));
		if (serviceDir != null) {
			assertRemoved(serviceDir);
			assertFalse(index(storageFolder().resolve("service-index.dat")).containsKey(SERVICE));
		}
	}

	@Test
	void nullEmptyAndServiceNameAddressOneDefaultPolicy() throws Exception {
		// Null, the empty string and the service name all address one identifier, listed as
		// _DEFAULT_, so these three adds make three versions of it.
		storage.addPolicy(SERVICE, DIALECT, null, policy("d1"));
		storage.addPolicy(SERVICE, DIALECT, "", policy("d2"));
		storage.addPolicy(SERVICE, DIALECT, SERVICE, policy("d3"));

		assertEquals(List.of("_DEFAULT_"), storage.getIdentifiers(SERVICE, DIALECT));
		assertEquals(3, storage.getVersions(SERVICE, DIALECT, "").size());
		assertEquals("d3", storage.getPolicy(SERVICE, DIALECT, null).getAttribute("PolicyId"));

		// Removing through null also removes what the service name addresses. With no identifier
		// left, the dialect and then the service disappear.
		storage.removePolicy(SERVICE, DIALECT, null);
		assertFalse(storage.containsPolicy(SERVICE, DIALECT, SERVICE));
		assertEquals(List.of(), storage.getIdentifiers(SERVICE, DIALECT));
		assertEquals(List.of(), storage.getDialects(SERVICE));
		assertFalse(storage.getServices().contains(SERVICE));
	}

	@Test
	void sevenAddsKeepTheNewestFiveVersions() throws Exception {
		// This runs once for a named identifier and once for the default one, and the two keep
		// separate version lists.
		for (String identifier : new String[] { "a", null }) {
			for (int i = 1; i <= 7; i++) {
				storage.addPolicy(SERVICE, DIALECT, identifier, policy("v" + i));
			}
			List<String> versions = storage.getVersions(SERVICE, DIALECT, identifier);
			// Only five versions are kept. Of v1 to v7, v1 and v2 are dropped, so the oldest kept
			// version at index 0 is v3 and the newest is v7.
			assertEquals(5, versions.size());
			assertEquals("v3", storage.getPolicy(SERVICE, DIALECT, identifier, versions.get(0)).getAttribute("PolicyId"));
			assertEquals("v7", storage.getPolicy(SERVICE, DIALECT, identifier).getAttribute("PolicyId"));
		}
	}
}
