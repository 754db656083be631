/*
 * Stores versioned policies and keeps one refresh listener per dialect, leaving the actual storage
 * to subclasses through doAddPolicy, doRemovePolicy and the lookups. startup passes the subclass a
 * WhenWritable whose run() loads the bundled policy resources: addDefaultAdminWSPolicy calls
 * addPolicyFiles, which calls addPolicyFile for each resource, which calls addPolicy. addPolicy
 * stores the policy, prunes older versions and refreshes that dialect's listener. The lookups that
 * take a Repository ignore it here and call the same lookup without it. getNewVersion builds
 * version strings from the clock and keeps shared static state, so values increase even within one
 * millisecond.
 */
package com.ibm.tscc.rtss.storage.spif;

import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.IRuntimeService;
import com.ibm.tscc.rtss.spif.ISecurityServiceContext;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.exception.SPIFException;
import com.ibm.tscc.rtss.spif.storage.IStorageRuntimeService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Abstract super class of runtime storage services, does some common work and
 * abstracts away some that is more specific to the concrete implementation.
 */
public abstract class AbstractStorageRuntimeServiceImpl implements
		IStorageRuntimeService {
	public static final String AbstractStorageRuntimeServiceImpl_java_sourceCodeID = "$Id: %Z%%M%  %I% %W% %E% %U% %Z% $";
	public static final String AbstractStorageRuntimeServiceImpl_java_copyright = "Licensed Materials - Property of Example\n5724-S24\n(C) Copyright Example Corporation 2008. All Rights Reserved.\nU.S. Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n";


        /**
         * Names the store a lookup targets; addPolicyFile checks LOCAL then MASTER, while removal
         * and pruning read MASTER only.
         */
        protected enum Repository {
          MASTER,
          LOCAL
        }
        
	/**
	 * The Logger.
	 */
	public static final Logger _logger = Logger
			.getLogger(AbstractStorageRuntimeServiceImpl.class.getName());

	/**
	 * Shared by all instances and guarded by the class lock of the synchronized getNewVersion;
	 * null until the first version is issued.
	 */
	static private Calendar LAST_CALENDAR = null;

	/**
	 * Number of versions per identifier that cleanupOldVersions leaves in place; nothing in this
	 * class changes it.
	 */
	private int _versionsToKeep = 5;

	/**
	 * Keyed by dialect, one listener per dialect; a later registration replaces the earlier one.
	 */
	private Map<String, IRuntimeService> _registeredListeners = new HashMap<String, IRuntimeService>();

	/**
	 * The context is ignored; stored policies stay as they are.
	 */
	public void refresh(ISecurityServiceContext ssContext) {
		// nothing needed here just keep everthng the same.
	}

	public void startup() {
		// Hand the subclass a WhenWritable that adds the default policy when run.
		doStartup(new WhenWritable());
	}

	/**
	 * Startup work.
	 * 
	 * @param whenWritable
	 */
	protected abstract void doStartup(WhenWritable whenWritable);

	public void terminate() {
		// nothing needed.
	}

	/**
	 * Any SPIFException from the resources is caught and logged as a warning, so startup goes on;
	 * because addPolicyFiles rethrows, the resources after the failing one are not tried.
	 */
	private void addDefaultAdminWSPolicy() {
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.log(Level.FINEST, "Adding default policy for the RTSS agent."); //$NON-NLS-1$
		}

		String[] policyFiles = { "META-INF/Policy_RTSS-WSN.xml", //$NON-NLS-1$
				"META-INF/Policy_RTSSAdminCommand.xml", //$NON-NLS-1$
				"META-INF/Policy_RTSSStorageService.xml", //$NON-NLS-1$
				"META-INF/Policy_RTSS-WSNExtNS.xml", //$NON-NLS-1$
				"META-INF/Policy_RTSSAdminCommandExtNS.xml", //$NON-NLS-1$
				"META-INF/Policy_RTSSStorageServiceExtNS.xml" }; //$NON-NLS-1$
		try {
			addPolicyFiles(policyFiles);
		} catch (SPIFException e) {
			String msg = MsgUtil.getString(
					"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", //$NON-NLS-1$
					"unable_to_add_default_policy"); //$NON-NLS-1$
			_logger.logp(Level.WARNING, this.getClass().getName(),
					"addDefaultAdminWSPolicy", msg, e); //$NON-NLS-1$
		}
	}

	/**
	 * Resources resolve through the class loader of the runtime class, and a resource that is not
	 * found is only logged at FINEST and skipped.
	 */
	private void addPolicyFiles(String[] policyFilenames) throws SPIFException {

		ClassLoader classLoader = this.getClass().getClassLoader();

		// Prepare this so I only get namespace aware documents.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Needed because addPolicyFile compares the root's namespace URI and local name, which a
		// parser that is not namespace aware does not report.
		dbf.setNamespaceAware(true);

		// Go through each file and try to load it into this store.
		for (String policyFile : policyFilenames) {
			InputStream inStream = classLoader
					.getResourceAsStream(policyFile);
			if (inStream != null) {
				try {
					addPolicyFile(dbf, inStream, policyFile);
				} catch (SPIFException e) {
					String msg = MsgUtil.getString(
							"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", //$NON-NLS-1$
							"unable_to_add_policy", new Object[] { policyFile }); //$NON-NLS-1$
					_logger.logp(Level.WARNING, this.getClass().getName(),
							"addPolicyFiles", msg, e); //$NON-NLS-1$
					// Rethrowing stops the loop, so later files are not loaded.
					throw e;
				} finally {
					// Runs on success and on failure so each opened stream is closed; a close
					// error is only logged.
					try {
						if (inStream != null) {
							inStream.close();
						}
					} catch (IOException e) {
						if (_logger.isLoggable(Level.FINEST)) {
							_logger.log(Level
									.FINEST,
									"Unable to close input stream for  " + policyFile); //$NON-NLS-1$
							_logger
									.log(
											Level.FINEST,
											"Input stream exception is " + e.getLocalizedMessage()); //$NON-NLS-1$
						}
					}
				}
			} else {
				if (_logger.isLoggable(Level.FINEST)) {
					_logger.log(Level.FINEST, "Null resource stream for  " + policyFile); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Parses one stream and stores its root element only when the root is in the XACML 2.0 policy
	 * namespace and the policy is not already in either repository.
	 */
	private void addPolicyFile(DocumentBuilderFactory dbf,
			InputStream inStream, String policyFile) throws SPIFException {

		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			String msg = MsgUtil.getString(
					"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", //$NON-NLS-1$
					"unable_to_parse_policy_file", new Object[] { policyFile });  //$NON-NLS-1$
			_logger.logp(Level.SEVERE, this.getClass().getName(), //$NON-NLS-1$
					"addPolicyFile", msg, e);  //$NON-NLS-1$
			// Builder setup, XML and read errors all become an SPIFException with the same message
			// key, logged at SEVERE.
			throw new SPIFException(msg, e); 
		}
		Element element = null;
		if (db != null) {
			Document d = null;
			try {
			d = db.parse(inStream);
			} catch (SAXException e) {
				String msg = MsgUtil.getString(
						"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", //$NON-NLS-1$
						"unable_to_parse_policy_file", new Object[] { policyFile });  //$NON-NLS-1$
				_logger.logp(Level.SEVERE, this.getClass().getName(), //$NON-NLS-1$
						"addPolicyFile", msg, e);  //$NON-NLS-1$
				throw new SPIFException(msg, e); 

			} catch (IOException e) {
				String msg = MsgUtil.getString(
						"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", //$NON-NLS-1$
						"unable_to_parse_policy_file", new Object[] { policyFile });  //$NON-NLS-1$
				_logger.logp(Level.SEVERE, this.getClass().getName(), //$NON-NLS-1$
						"addPolicyFile", msg, e);  //$NON-NLS-1$
				throw new SPIFException(msg, e); 
			}
			element = d.getDocumentElement();
		}
		final String XACML_2_POLICY_NS = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
		// Roots in any other namespace are skipped without a log entry.
		if (element.getNamespaceURI().equals(XACML_2_POLICY_NS)) {
			String serviceName = null;
			// For a root with any other local name, serviceName stays null and is passed on as it
			// is.
			if (element.getLocalName().equals("Policy")) {
				serviceName = element.getAttribute("PolicyId");
			} else if (element.getLocalName().equals("PolicySet")) {
				serviceName = element.getAttribute("PolicySetId");
			}

			// The namespace is the dialect, and the policy id serves as both service name and
			// identifier, so PolicyId "X" is stored under service "X" with identifier "X".
			String dialect = XACML_2_POLICY_NS;
			String policyName = serviceName;

			// Is this policy already stored?
			boolean havePolicy = containsPolicy(Repository.LOCAL, serviceName, dialect, policyName);
                        // MASTER is consulted only when LOCAL does not have the policy.
                        if (!havePolicy) {
                          havePolicy = containsPolicy(Repository.MASTER, serviceName, dialect,
                                                      policyName);
                        }
                        // If yes, no sense putting it in again.
			if (!havePolicy) {
			    addPolicy(serviceName, dialect, policyName, element);
			    if (_logger.isLoggable(Level.FINEST)) {
				_logger.log(Level.FINEST, "Added default policy for " + serviceName); //$NON-NLS-1$
			    }            
		        }
		}
	}

	/**
	 * Ignores the repository; a subclass with separate stores can override this to look in the
	 * named one.
	 */
	protected boolean containsPolicy(Repository repository, String serviceName,
			String dialect, String identifier) {
		return containsPolicy(serviceName, dialect, identifier);
	}

        // Provides a unique, increasing version code built from the current time.
	protected static synchronized String getNewVersion() {
		// If the clock has not moved past the last issued time, the last time plus 1 ms is used,
		// so two calls in the same millisecond give endings 000 and 001.
		Calendar c = Calendar.getInstance();
		if (LAST_CALENDAR != null) {
			if (c.compareTo(LAST_CALENDAR) <= 0) {
				c = LAST_CALENDAR;
				c.add(Calendar.MILLISECOND, 1);
			}
		}
		LAST_CALENDAR = c;

		// Builds the fixed-width form yyyyMMdd.HHmmssSSS, zero-padding each field so the strings
		// have the same length.
		String yearMonthDay = Integer.toString(c.get(Calendar.YEAR));
		// Calendar.MONTH counts from zero, so 1 is added; March, held as 2, becomes "03".
		String monthString = Integer.toString(c.get(Calendar.MONTH) + 1);
		if (monthString.length() == 1) {
			monthString = "0" + monthString;
		}
		yearMonthDay = yearMonthDay + monthString;
		String dayString = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		if (dayString.length() == 1) {
			dayString = "0" + dayString;
		}
		yearMonthDay = yearMonthDay + dayString;

		String hourString = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
		if (hourString.length() == 1) {
			hourString = "0" + hourString;
		}
		String minuteString = Integer.toString(c.get(Calendar.MINUTE));
		if (minuteString.length() == 1) {
			minuteString = "0" + minuteString;
		}
		hourString = hourString + minuteString;
		String secondString = Integer.toString(c.get(Calendar.SECOND));
		if (secondString.length() == 1) {
			secondString = "0" + secondString;
		}
		hourString = hourString + secondString;

		// Milliseconds are padded to three digits: 7 becomes "007", and 42 becomes "042".
		String milliString = Integer.toString(c.get(Calendar.MILLISECOND));
		if (milliString.length() == 1) {
			milliString = "00" + milliString;
		} else if (milliString.length() == 2) {
			milliString = "0" + milliString;
		}
		hourString = hourString + milliString;

		return yearMonthDay + "." + hourString;
	}

	public void setDialectListener(String dialect, IRuntimeService service) {
		// Locked on the map so registration does not interleave with a notify that is iterating or
		// refreshing.
		synchronized (_registeredListeners) {
			_registeredListeners.put(dialect, service);
		}
	}

	/* Refreshes the listener registered for the given dialect, if any.
	 */
	protected void notifyListeners(String dialect) {

		// The listener's refresh runs while this lock is held, so a concurrent setDialectListener
		// waits until refresh returns.
		synchronized (_registeredListeners) {
			if (!_registeredListeners.containsKey(dialect))
				return;
			
			IRuntimeService rtService = _registeredListeners.get(dialect);

			// A null registered for the dialect is allowed and simply means no refresh.
			if (rtService == null)
				return;
			
			// Each refresh gets a newly created context.
			ISecurityServiceContext context = SecurityServiceFactory
					.createSecurityServiceContext();
			rtService.refresh(context);
			return;
		}
	}

	// notify all listeners about a refresh
	protected void notifyAllListeners() {
	
		// Every non-null listener is refreshed in turn under the map lock, each with its own new
		// context.
		synchronized (_registeredListeners) {
			Collection<IRuntimeService> collection = _registeredListeners.values();
			for(IRuntimeService rtService: collection) {
				if (rtService == null)
					continue;
				ISecurityServiceContext context = SecurityServiceFactory
						.createSecurityServiceContext();
				rtService.refresh(context);	
			}
		}
	}

	/**
	 * Ignores the repository and delegates to the lookup without it.
	 */
	protected List<String> getVersions(Repository repository, String serviceName,
			String dialect, String identifier) {
		return getVersions(serviceName, dialect, identifier);
	}

	/**
	 * Removes the entries at the front of the MASTER version list beyond the keep count. For
	 * example, with 7 versions and 5 to keep, indices 0 and 1 go, and the last five the list
	 * returns remain.
	 */
	private void cleanupOldVersions(String serviceName, String dialect,
			String identifier) {

		List<String> versions = getVersions(Repository.MASTER, serviceName, dialect, identifier);
		if (versions.size() > _versionsToKeep) {
			if (_logger.isLoggable(Level.FINEST)) {
				_logger
						.log(
								Level.FINEST,
								"Detected more than " //$NON-NLS-1$
										+ _versionsToKeep
										+ " previous versions of policy with id '" //$NON-NLS-1$
										+ identifier
										+ "' of dialect '" //$NON-NLS-1$
										+ dialect
										+ "' in service '" + serviceName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			for (int i = 0; i < versions.size() - _versionsToKeep; i++) {
				String versionToRemove = versions.get(i);
				if (_logger.isLoggable(Level.FINEST)) {
					_logger.log(Level.FINEST,
							"Removing version " + versionToRemove); //$NON-NLS-1$
				}
				doRemovePolicy(serviceName, dialect, identifier, versionToRemove);

			}
		}

	}

	/**
	 * Store first, then prune, then notify, so the listener refreshes against the pruned set of
	 * versions.
	 */
	public void addPolicy(String serviceName, String dialect,
			String identifier, Element policy) {
		doAddPolicy(serviceName, dialect, identifier, policy);
		cleanupOldVersions(serviceName, dialect, identifier);
		
		notifyListeners(dialect);
		
	}

	public abstract void doAddPolicy(String serviceName, String dialect,
			String identifier, Element policy);

	/**
	 * Ignores the repository and delegates to the lookup without it.
	 */
	protected List<String> getIdentifiers(Repository repository, String serviceName,
			String dialect) {
		return getIdentifiers(serviceName, dialect);
	}

	/**
	 * Deletes every version of every identifier listed in MASTER, then refreshes the dialect's
	 * listener once; the refresh happens even if nothing was found.
	 */
	public void removePolicy(String serviceName, String dialect) {

		List<String> allIdentifiers = getIdentifiers(Repository.MASTER, serviceName,
				dialect);
		for (String thisIdentifier : allIdentifiers) {
			List<String> allVersions = getVersions(Repository.MASTER, serviceName, dialect, thisIdentifier);
			for (String thisVersion : allVersions) {
				doRemovePolicy(serviceName, dialect, thisIdentifier, thisVersion);
			}
		}
                
                notifyListeners(dialect);
	}

	/**
	 * Same pattern for one identifier; the listener is refreshed even when no versions existed.
	 */
	public void removePolicy(String serviceName, String dialect,
			String identifier) {
		// Remove all versions
		List<String> allVersions = getVersions(Repository.MASTER, serviceName, dialect,
				identifier);
		for (String thisVersion : allVersions) {
			doRemovePolicy(serviceName, dialect, identifier, thisVersion);
		}

                notifyListeners(dialect);
	}

	public abstract void doRemovePolicy(String serviceName, String dialect,
                                            String identifier, String version);

	public void shutdown() {
		// Stub. Subclass can override.
	}

	/**
	 * On the first call of run(), addDefaultAdminWSPolicy() is called to add
	 * the default policies; later calls do nothing.
	 */
	protected class WhenWritable {
		/**
		 * Per-instance flag; run is synchronized so two callers cannot both load the defaults.
		 */
		private boolean runAlready = false;

		public synchronized void run() {
			if (runAlready) {
                          return;
                        }
			addDefaultAdminWSPolicy();
			// Set only after the load returns; SPIFException is caught inside, so a failed load
			// still counts as done, while a runtime exception leaves the flag false and lets a
			// later run retry.
			runAlready = true;
		}
	}

}
