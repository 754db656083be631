// Stand-in for the application server's configuration repository: each document is a file below the
// folder in system property was.config.root, and its URI is its path below that folder.
package com.ibm.websphere.management.repository;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.exception.DocumentAlreadyExistsException;
import com.ibm.websphere.management.exception.DocumentChangedException;
import com.ibm.websphere.management.exception.DocumentNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.ObjectName;

public class ConfigRepository {

	private final File _root;

	private long _sequenceNumber = 0;

	public ConfigRepository(File root) {
		_root = root;
	}

	/**
	 * The URIs of the documents directly inside the folder; none for a missing folder.
	 */
	public synchronized String[] listResourceNames(String path) {
		List<String> retVal = new ArrayList<String>();
		File[] files = new File(_root, path).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					retVal.add(path + "/" + file.getName());
				}
			}
		}
		return retVal.toArray(new String[retVal.size()]);
	}

	public synchronized DocumentContentSource extract(String uri) throws DocumentNotFoundException, IOException {
		File file = new File(_root, uri);
		if (!file.isFile()) {
			throw new DocumentNotFoundException(uri);
		}
		Document document = new Document(uri);
		document._extractedContent = Files.readAllBytes(file.toPath());
		return new DocumentContentSource(document, new ByteArrayInputStream(document._extractedContent));
	}

	/**
	 * Checks every change before it makes any, then makes them all and sends one notification that
	 * lists them.
	 */
	public synchronized void update(DocumentContentSource[] create, DocumentContentSource[] modify, Document[] delete)
			throws DocumentAlreadyExistsException, DocumentNotFoundException, DocumentChangedException, IOException {
		for (DocumentContentSource dcs : create) {
			if (new File(_root, dcs.getDocument().getURI()).exists()) {
				throw new DocumentAlreadyExistsException(dcs.getDocument().getURI());
			}
		}
		for (DocumentContentSource dcs : modify) {
			File file = new File(_root, dcs.getDocument().getURI());
			if (!file.isFile()) {
				throw new DocumentNotFoundException(dcs.getDocument().getURI());
			}
			byte[] extracted = dcs.getDocument()._extractedContent;
			if (extracted != null && !Arrays.equals(extracted, Files.readAllBytes(file.toPath()))) {
				throw new DocumentChangedException(dcs.getDocument().getURI());
			}
		}
		for (Document document : delete) {
			if (!new File(_root, document.getURI()).isFile()) {
				throw new DocumentNotFoundException(document.getURI());
			}
		}

		List<ConfigChangeNotifier> changes = new ArrayList<ConfigChangeNotifier>();
		for (DocumentContentSource dcs : create) {
			write(dcs);
			changes.add(new ConfigChangeNotifier(dcs.getDocument().getURI(), 0));
		}
		for (Document document : delete) {
			Files.delete(new File(_root, document.getURI()).toPath());
			changes.add(new ConfigChangeNotifier(document.getURI(), 1));
		}
		for (DocumentContentSource dcs : modify) {
			write(dcs);
			changes.add(new ConfigChangeNotifier(dcs.getDocument().getURI(), 2));
		}

		AdminService adminService = AdminServiceFactory.getAdminService();
		try {
			Notification notification = new Notification("websphere.repository.change",
					new ObjectName("WebSphere:type=ConfigRepository,cell=" + adminService.getCellName()
							+ ",node=" + adminService.getNodeName()), ++_sequenceNumber);
			notification.setUserData(new ConfigRepositoryEvent(changes.toArray(new ConfigChangeNotifier[changes.size()])));
			adminService.getAdminClient().sendNotification(notification);
		} catch (MalformedObjectNameException e) {
			throw new IllegalStateException(e);
		}
	}

	private void write(DocumentContentSource dcs) throws IOException {
		File file = new File(_root, dcs.getDocument().getURI());
		file.getParentFile().mkdirs();
		Files.copy(dcs.getSource(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
