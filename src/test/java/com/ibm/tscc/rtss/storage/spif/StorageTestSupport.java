/*
 * Each test gets a new temporary preferences folder. Before the test, the prefs property points
 * there, configure lets a subclass write back-end preferences or properties, and a service is
 * started and its storage interface kept. Every service started through start is recorded and
 * terminated after the test. Then every system property that this package's tests set is cleared,
 * so later tests start clean. policy builds a minimal namespace-aware XACML Policy element, and
 * countingListener gives a runtime service that only counts refreshes.
 */
package com.ibm.tscc.rtss.storage.spif;

import com.ibm.tscc.rtss.spif.IRuntimeService;
import com.ibm.tscc.rtss.spif.ISecurityServiceContext;
import com.ibm.tscc.rtss.spif.ServicesInfo;
import com.ibm.tscc.rtss.spif.storage.IStorageRuntimeService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Starts the storage service the way the host does, on preferences in a temporary folder.
 */
abstract class StorageTestSupport {

	/**
	 * The startup's default policies are filed under this dialect, as the shared startup test
	 * checks.
	 */
	static final String XACML = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
	static final String SERVICE = "Shop";
	static final String DIALECT = "urn:example:dialect";

	@TempDir
	Path prefsDir;

	StorageSecurityServiceImpl storageService;

	IStorageRuntimeService storage;

	/**
	 * Filled by start before initialize runs, so even a service whose startup throws is terminated
	 * after the test.
	 */
	private final List<StorageSecurityServiceImpl> _started = new ArrayList<StorageSecurityServiceImpl>();

	/**
	 * Sets what selects and configures the back end before the service starts.
	 */
	void configure() throws Exception {
	}

	@BeforeEach
	void startStorage() throws Exception {
		System.setProperty("rtss.prefs.dir", prefsDir.toString());
		// configure runs after the prefs property is set and before start, so its preferences and
		// properties are in place when the service starts.
		configure();
		storageService = start();
		storage = (IStorageRuntimeService) storageService.getRuntimeService();
	}

	@AfterEach
	void stopStorage() {
		for (StorageSecurityServiceImpl service : _started) {
			service.terminate();
		}
		// This covers properties that subclasses and single tests set, such as was.process.type.
		for (String key : new String[] { "rtss.prefs.dir", "rtss.config.location", "was.config.root", "was.process.type" }) {
			System.clearProperty(key);
		}
	}

	StorageSecurityServiceImpl start() {
		StorageSecurityServiceImpl retVal = new StorageSecurityServiceImpl();
		_started.add(retVal);
		retVal.initialize(new ServicesInfo());
		retVal.startup();
		return retVal;
	}

	void writePreferences(String name, String content) throws Exception {
		// Writes <name>.properties in the prefs folder. The content replaces any earlier file of
		// that name, which is how one test rewrites the connection preferences between starts.
		Files.writeString(prefsDir.resolve(name + ".properties"), content);
	}

	static Element policy(String policyId) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness gives the element the XACML namespace URI from the xmlns attribute.
		dbf.setNamespaceAware(true);
		String xml = "<Policy xmlns=\"" + XACML + "\" PolicyId=\"" + policyId + "\""
				+ " RuleCombiningAlgId=\"urn:oasis:names:tc:xacml:1.0:rule-combining-algorithm:deny-overrides\"><Target/></Policy>";
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();
	}

	static IRuntimeService countingListener(final AtomicInteger refreshes) {
		// startup and terminate do nothing. Only refresh is counted, whatever context it gets.
		return new IRuntimeService() {
			public void startup() {
			}

			public void terminate() {
			}

			public void refresh(ISecurityServiceContext ssContext) {
				refreshes.incrementAndGet();
			}
		};
	}
}
