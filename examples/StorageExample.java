/*
 * Runs the storage service from the command line. The preferences folder is set as a system
 * property before the service is created. Then initialize and startup run in that order before
 * getRuntimeService is cast to the storage interface. Each policy file is parsed namespace-aware,
 * and its root element is stored under its bare file name as the identifier. After that the whole
 * store is walked service by service, dialect by dialect and identifier by identifier.
 */
import com.ibm.tscc.rtss.spif.ServicesInfo;
import com.ibm.tscc.rtss.spif.storage.IStorageRuntimeService;
import com.ibm.tscc.rtss.storage.spif.StorageSecurityServiceImpl;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Does the host's part: points the preferences at a folder, starts the storage service, adds the
 * policy files under the service and dialect given, prints what is stored, then terminates.
 * Usage: StorageExample preferencesFolder service dialect policyFile...
 */
public class StorageExample {

	public static void main(String[] args) throws Exception {
		// This is set before the service is built, so the property is in place when initialize and
		// startup run. args[0] to args[2] must be present, or an ArrayIndexOutOfBoundsException
		// ends the run.
		System.setProperty("rtss.prefs.dir", args[0]);
		String serviceName = args[1];
		String dialect = args[2];

		StorageSecurityServiceImpl storageService = new StorageSecurityServiceImpl();
		storageService.initialize(new ServicesInfo());
		storageService.startup();
		IStorageRuntimeService storage = (IStorageRuntimeService) storageService.getRuntimeService();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		for (int i = 3; i < args.length; i++) {
			File policyFile = new File(args[i]);
			Element policy = dbf.newDocumentBuilder().parse(policyFile).getDocumentElement();
			// File.getName drops the folder, so /tmp/p/a.xml is stored as identifier a.xml. Two
			// files with the same name in different folders therefore share one identifier and
			// become two versions of it.
			storage.addPolicy(serviceName, dialect, policyFile.getName(), policy);
		}

		for (String service : storage.getServices()) {
			System.out.println("service " + service);
			for (String storedDialect : storage.getDialects(service)) {
				System.out.println("  dialect " + storedDialect);
				for (String identifier : storage.getIdentifiers(service, storedDialect)) {
					System.out.println("    identifier " + identifier + " versions "
							+ storage.getVersions(service, storedDialect, identifier));
					// An identity Transformer writes the policy that getPolicy returns without a
					// version, the newest one, as XML to standard output. The println after it
					// ends the line.
					StreamResult result = new StreamResult(System.out);
					TransformerFactory.newInstance().newTransformer().transform(
							new DOMSource(storage.getPolicy(service, storedDialect, identifier)), result);
					System.out.println();
				}
			}
		}
		// This is reached only if nothing above throws, because an exception skips terminate.
		storageService.terminate();
	}
}
