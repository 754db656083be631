/*
 * Stores security policies as XML documents in the WebSphere configuration repository, under a
 * cell-scoped storage root, using three levels of hashed directory names. At each level a
 * properties index file (service-, dialect- or id-index.dat) maps the real service, dialect or
 * identifier to its hashed directory. Each policy version is one .xml file inside the identifier
 * directory. Every operation builds a Transaction that queues creates, modifies and deletes,
 * commits them together, and reruns the whole operation when commit reports a conflict worth
 * retrying. A read-write lock orders callers in this process, and outside the deployment manager
 * and unmanaged processes a JMX listener on repository changes drives listener notification.
 */
package com.ibm.tscc.rtss.storage.spif;

import com.ibm.tscc.rtss.config.ws.PrivilegedAddNotificationListenerAction;
import com.ibm.tscc.rtss.config.ws.PrivilegedConfigExtractAction;
import com.ibm.tscc.rtss.config.ws.PrivilegedConfigListResourcesAction;
import com.ibm.tscc.rtss.config.ws.PrivilegedConfigUpdateAction;
import com.ibm.tscc.rtss.config.ws.PrivilegedGetAdminClientAction;
import com.ibm.tscc.rtss.config.ws.PrivilegedRemoveNotificationListenerAction;
import com.ibm.tscc.rtss.config.ws.ShimPrivilegedExceptionAction;
import com.ibm.tscc.rtss.config.ws.WebSphereConfigLocator;
import com.ibm.tscc.rtss.exception.RTSSRuntimeException;
import com.ibm.tscc.rtss.productinfo.ProductInfo;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.ISecurityServiceContext;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.DocumentAlreadyExistsException;
import com.ibm.websphere.management.exception.DocumentChangedException;
import com.ibm.websphere.management.exception.DocumentNotFoundException;
import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepository;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.websphere.management.repository.Document;
import com.ibm.websphere.management.repository.DocumentContentSource;
import com.ibm.websphere.management.repository.ResourceNameFilter;
import com.ibm.ws.wim.util.WasVariableResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads go to the configuration reader (Repository.LOCAL) and writes to the writer
 * (Repository.MASTER), as chosen in Transaction.getConfigRepository. doStartup must run before any
 * other method, because it sets _cfgLocator and _baseDirectory, which every path is built from.
 */
public class WSStorageRuntimeServiceImpl extends AbstractStorageRuntimeServiceImpl {

	public static final String WSStorageRuntimeServiceImpl_java_sourceCodeID = "$Id: %Z%%M%  %I% %W% %E% %U% %Z% $";

	public static final String WSStorageRuntimeServiceImpl_java_copyright =
		"Licensed Materials - Property of Acme Systems\n"
		+ "5724-S24\n"
		+ "(C) Copyright Acme Systems 2008. All Rights Reserved.\n"
		+ "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"
		+ "restricted by GSA ADP Schedule Contract with Acme Systems.\n";

	
	/**
	 * Outcome of one commit attempt, kept so the next attempt can tell a repeated failure from a
	 * new one. NONE means no conflict was reported.
	 */
	private static enum TransactionFailureType {EXISTS, NOT_FOUND, CHANGED, NONE}
	/**
	 * Kind of work a Transaction carries. In commit's retry rule only DELETE is special: there a
	 * missing document stops retrying at once.
	 */
	private static enum TransactionType {READ, UPDATE, DELETE}
	public static final Logger _logger = Logger.getLogger(WSStorageRuntimeServiceImpl.class.getName());
	
	/**
	 * Last element of _baseDirectory. Notification URIs are matched against the full base path,
	 * not this name alone.
	 */
	public static final String STORAGE_DIR = "storage";
	//RepositoryExtract's use of file separators must be a /.
	private static final String CONFIG_REPO_FILE_SEPARATOR = "/";
	
	/**
	 * Shared, stateless filter that drops any listed name not ending in .xml, so a version listing
	 * yields only policy files.
	 */
	private static final ResourceNameFilter XML_FILTER = new XMLFilter();
	private WebSphereConfigLocator _cfgLocator;
	/**
	 * Repository-relative root in the form cells/<cell>/<config path>/storage, set in doStartup.
	 * Every service, dialect and identifier path starts here, and so does the notification URI
	 * filter.
	 */
	private String _baseDirectory;
	/**
	 * JAXP does not promise that this factory is thread-safe, so doAddPolicy takes a Transformer
	 * from it inside a synchronized block.
	 */
	private TransformerFactory _xformFactory = TransformerFactory.newInstance(); 
	/**
	 * Configured once in doStartup (namespace aware, external entities off) before getPolicy takes
	 * builders from it.
	 */
	private final DocumentBuilderFactory _dbf = DocumentBuilderFactory.newInstance();
	//
	// Concurrency model is simple.
	//
	// * Read-lock for read-only operations
	//
	// * Write-lock for write operations
	//
	// * Read-update-writes are atomic.
	//
	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    /**
     * Set when setupNotify obtains a client. A failed listener registration clears it again so a
     * later call retries. While it is non-null, setupNotify does nothing and terminate removes the
     * listener.
     */
    private AdminClient _adminClient = null;
    /**
     * Kept together with _queryName so terminate can remove exactly the registration that
     * setupNotify made.
     */
    private WSNotificationListener _adminListener = null;
    private ObjectName _queryName = null;
    /**
     * True on processes other than the deployment manager and unmanaged ones. Only then does
     * setupNotify register, and notifyListeners stops forwarding to the superclass.
     */
    private boolean _remoteRepository = false;
    /**
     * Re-entry guard for setupNotify. The method is synchronized, but Java monitors are reentrant,
     * so only this flag stops a nested call on the same thread from running setup twice.
     */
    private boolean _inSetupNotify = false;
    /**
     * Writability callback that doStartup defers on remote-repository processes. setupNotify runs
     * it once the admin client is held.
     */
    private WhenWritable _whenWritable = null;
    
    
	/**
	 * Only the name is tested; repositoryListFiltered always passes an empty path.
	 */
	@SuppressWarnings("synthetic-access")
	private static class XMLFilter implements ResourceNameFilter {
		
		@Override
		public boolean accept(String path, String name) {
			return name.endsWith(".xml");
		}
	}
	
	/**
	 * Nothing is prepared here. doStartup sets up the locator, the storage root, the parser and
	 * notifications.
	 */
	public WSStorageRuntimeServiceImpl() {
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.log(Level.FINEST,"Creating WSStorageRuntimeServiceImpl instance");
		}
	}

	/**
	 * Resolves the cell name in up to three steps. It first uses the admin service's cell; if
	 * there is no admin service, it uses the local.cell system property. If the result is still
	 * null or blank, it tries WasVariableResolver. A resolver failure is only printed, and the
	 * current value is returned, which may be null.
	 */
	private String getCellName() {
		
		String cellName = null;
		AdminService adminService = AdminServiceFactory.getAdminService();
		if (adminService != null) {
			cellName = adminService.getCellName();
		} else {
			cellName = System.getProperty("local.cell");
		}
		if (cellName == null || cellName.trim().length() == 0) {
			// Use getCellName() from WasVariableResolver
			try {
				WasVariableResolver resolver = new WasVariableResolver();
				cellName = resolver.getCellName();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.log(Level.FINEST,"getCellName() = " + cellName);
		}
		return cellName;
	}
	
    /**
     * Registers a JMX listener, once, for configuration repository changes on this process's cell
     * and node, then runs the deferred _whenWritable callback. Most public methods call it first,
     * so registration happens lazily on the first call where an AdminClient can be obtained. A
     * failure that leaves _adminClient null is tried again on the next call.
     */
    private synchronized void setupNotify() {
    	
    	// Deployment manager and unmanaged processes keep _remoteRepository false and never
    	// register.
    	if (!_remoteRepository) {
    		return;
    	}
		if (_inSetupNotify) {
			return;
		}
		_inSetupNotify = true;

		try {
			if (_adminClient == null) {
				
				// Register for configuration repository change
				// notifications on the local cell and node.

				String cellName;
				String nodeName;
				try {
					AdminService adminService = AdminServiceFactory.getAdminService();
					cellName = adminService.getCellName();
					nodeName = adminService.getNodeName();
					if (_logger.isLoggable(Level.FINEST)) {
						_logger.log(Level.FINEST,"Attempting to get AdminClient instance");
					}
					PrivilegedGetAdminClientAction privilegedGetAdminClientAction = new PrivilegedGetAdminClientAction(adminService);
					_adminClient = (AdminClient)privilegedGetAdminClientAction.runAsSystem();
				} catch (PrivilegedActionException e) {
					// unable to get AdminClient
					// attempt to setup notification on later calls
					if (e.getCause() instanceof AdminException) {
						if (_logger.isLoggable(Level.FINEST)) {
							_logger.log(Level.FINEST,"AdminClient instance not available");
						}
						// An AdminException cause means no client is available yet. Returning
						// leaves _adminClient null, and the finally block clears the guard, so the
						// next call tries again.
						return;
					} else {
						if (_logger.isLoggable(Level.FINEST)) {
							_logger.log(Level.FINEST,"Unexpected exception while attempting to obtain AdminClient");
							if (e.getCause() != null) {
								_logger.log(Level.FINEST,e.getCause().getLocalizedMessage());
							} else {
								_logger.log(Level.FINEST,e.getLocalizedMessage());
							}
						}
						// Any other cause is treated as fatal and propagates as
						// RTSSRuntimeException; the finally block still resets the guard.
						throw new RTSSRuntimeException(e);
					}
				}
				
				_adminListener = new WSNotificationListener();
				// Example: cell c1 and node n1 give
				// WebSphere:type=ConfigRepository,cell=c1,node=n1,*. The trailing wildcard lets
				// the pattern match MBeans with further key properties.
				String query = "WebSphere:type=ConfigRepository,cell="+cellName+",node="+nodeName+",*";
				try {
					if (_logger.isLoggable(Level.FINEST)) {
						_logger.log(Level.FINEST, "Registering for notifications on '" + query + "'");
					}
					_queryName = new ObjectName(query);
					PrivilegedAddNotificationListenerAction privilegedAddNotificationListenerAction = new PrivilegedAddNotificationListenerAction(_adminClient, _queryName, _adminListener);
					privilegedAddNotificationListenerAction.runAsSystem();
				} catch (MalformedObjectNameException e) {
					if (_logger.isLoggable(Level.FINEST)) {
						_logger.log(Level.FINEST, "Failed to Register for notifications");
					}
					_logger.severe(e.getLocalizedMessage());
				} catch (PrivilegedActionException e) {
					if (_logger.isLoggable(Level.FINEST)) {
						_logger.log(Level.FINEST, "Failed to Register for notifications");
					}
					if (e.getCause() != null) {
						_logger.severe(e.getCause().getLocalizedMessage());
					} else {
						_logger.severe(e.getLocalizedMessage());
					}
					// Dropping the client here makes the next setupNotify call repeat the whole
					// setup, including obtaining a client.
					_adminClient = null;
				}
				// The deferred callback runs only when a client is still held at this point, not
				// after a failed registration.
				if (_adminClient != null) {
					if (_whenWritable != null) {
						_whenWritable.run();
					}
				}
			}
		} finally {
			// Reset in finally so that an early return or an exception does not block every later
			// setup attempt.
			_inSetupNotify = false;
		}
    }

    /**
     * Creates the locator, the storage root and the parser settings that all other methods use. It
     * then either reports the store writable at once or leaves that to setupNotify.
     */
    @Override
    protected void doStartup(WhenWritable whenWritable) {
    	
       	String productID = ProductInfo.getProductId();
        _cfgLocator = WebSphereConfigLocator.getConfigLocator(productID, "security-services.xmi");
        
        // Example: cell c1 and locator path p give cells/c1/p/storage. The separator is / to match
        // CONFIG_REPO_FILE_SEPARATOR.
        _baseDirectory = "cells/"+getCellName()+"/"+_cfgLocator.getRelativeConfigPath()+"/"+STORAGE_DIR;
    	if (_logger.isLoggable(Level.FINEST)) {
    		_logger.log(Level.FINEST, "RTSS Storage Service using Repository directory '" + _baseDirectory + "'");
    	}
    	 _dbf.setNamespaceAware(true);
    	 try {
    		 // Stored policies must not pull in external entities
    		 _dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		 _dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		 _dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	 } catch (ParserConfigurationException e) {
    		 if (_logger.isLoggable(Level.FINEST)) {
    			 _logger.log(Level.FINEST, "Unable to disable external entities: " + e.getLocalizedMessage());
    		 }
    	 }
    	 
         String processType = AdminServiceFactory.getAdminService().getProcessType();
         
         //Deployment manager and unmanaged processes do not register for notifications
         if (processType.equals("DeploymentManager") || processType.equals("UnManagedProcess")) {
        	 // Writability is signalled at once. On these processes notifyListeners forwards to
        	 // the superclass directly.
        	 _remoteRepository = false;
        	 whenWritable.run();
         } else {
        	 // Other processes learn of changes through the JMX listener, so the callback waits
        	 // until setupNotify holds a client.
        	 _remoteRepository = true;
        	 _whenWritable = whenWritable;
        	 setupNotify();
         }
    }

    
	/**
	 * Removes the registered listener if a client is held, then clears _adminClient before the
	 * superclass terminates. A later setupNotify, such as one from refresh, therefore registers
	 * afresh.
	 */
	public void terminate() {
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.log(Level.FINEST, "terminating.");
		}
		if (_adminClient != null) {
			try {
				PrivilegedRemoveNotificationListenerAction privilegedRemoveNotificationListenerAction = new PrivilegedRemoveNotificationListenerAction(_adminClient, _queryName, _adminListener);
				privilegedRemoveNotificationListenerAction.runAsSystem();
			} catch (PrivilegedActionException e) {
				if (_logger.isLoggable(Level.FINEST)) {
					_logger.log(Level.FINEST, "Failed to Unregister for notifications");
				}
				if (e.getCause() != null) {
					_logger.severe(e.getCause().getLocalizedMessage());
				} else {
					_logger.severe(e.getLocalizedMessage());
				}
			}
			// Cleared even when removal failed, so a later setupNotify does not skip setup.
			_adminClient = null;
		}
		super.terminate();
	   }

		/**
		 * Retries notification setup before the superclass refresh, so a process whose admin
		 * client was unavailable earlier can still register.
		 */
		public void refresh(ISecurityServiceContext ssContext) {
			if (_logger.isLoggable(Level.FINEST)) {
				_logger.log(Level.FINEST, "refresh.");
			}
			setupNotify();
			super.refresh(ssContext);
		   }

	    /**
	     * The public form always checks the LOCAL (reader) repository.
	     */
	    public boolean containsPolicy(String serviceName, String dialect, String identifier) {
			setupNotify();
	    	return containsPolicy(Repository.LOCAL, serviceName,dialect,identifier);
	    }
	    

	    /**
	     * True when the identifier has at least one version file. Read paths queue nothing (every
	     * path lookup uses create=false), so commit returns false and the loop body runs once.
	     */
	    @Override
	    protected boolean containsPolicy(Repository repository, String serviceName, String dialect, String identifier) {
	    	
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "containsPolicy("+repository.toString()+", " + serviceName + ", " + dialect + ", " + identifier + ")");
	    	}
	    	
			setupNotify();
	    	boolean retVal = false;

	    	Transaction transaction = null;
			boolean retry = false;
			
			do {
		    	transaction = new Transaction(repository, TransactionType.READ, transaction, _cfgLocator);

		    	_lock.readLock().lock();
		    	try {
		    		String latestVersion = getLatestVersion(transaction,serviceName,dialect,identifier);
		    		if (latestVersion != null) {
		    			retVal = true;
		    		}
					retry = transaction.commit();
				} finally {
					_lock.readLock().unlock();
				}
			} while (retry); 

	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "containsPolicy():"+Boolean.toString(retVal));
	    	}

	    	return retVal;
	    }

	    /**
	     * On remote-repository processes nothing is forwarded from here. Listeners are notified
	     * instead when the JMX listener sees a policy .xml change under _baseDirectory.
	     */
	    @Override
	    protected void notifyListeners(String dialect) {
	    	if (!_remoteRepository) {
	    		if (_logger.isLoggable(Level.FINEST)) {
	    			_logger.log(Level.FINEST, "notifyListeners("+dialect+")");
	    		}
	    		super.notifyListeners(dialect);
	    	}
	    }
	    
	    /**
	     * Returns the last entry of the sorted version list, or null when the identifier has no
	     * .xml files. The sort is plain string order, so for example "10" sorts before "9".
	     */
	    private String getLatestVersion(Transaction transaction, String serviceName, String dialect, String identifier) {
	    	String latestVersion = null;
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "getLatestVersion("+serviceName+", "+dialect+", "+identifier+")");
	    	}
	    	List<String> allVersions = getVersions(transaction,serviceName,dialect,identifier);
	    	if (!allVersions.isEmpty()) {
	    		latestVersion = allVersions.get(allVersions.size() - 1);
	    	}
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "Latest Version="+latestVersion);
	    	}
	    	return latestVersion;
	    }

	    
		/**
		 * Writes the policy as a new version file in the master repository. Any missing service,
		 * dialect or identifier index entries are created in the same transaction. The element is
		 * serialized with a default Transformer and queued as a create, and commit sends the index
		 * updates and the file in one update. Any failure, including a commit that gives up, is
		 * logged and rethrown as RTSSRuntimeException.
		 */
		@Override
	    public void doAddPolicy(String serviceName, String dialect, String identifier, Element policy) {
	    	
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "doAddPolicy(" + serviceName + ", " + dialect + ", " + identifier + ", policy)");
	    	}
	    	
			setupNotify();

			Transaction transaction = null;
			boolean retry = false;
			
			do {
		    	// Each attempt starts a fresh Transaction, so indexes are re-read from the
		    	// repository. Passing the previous transaction carries its failure forward for
		    	// commit's retry rule.
		    	transaction = new Transaction(Repository.MASTER, TransactionType.UPDATE, transaction, _cfgLocator);

		    	_lock.writeLock().lock();
		    	try {
		    		// A new version name is taken on every attempt, while the write lock is held.
		    		String version = getNewVersion();
			    	// create=true makes getHashedDirectoryName add any missing index entry and
			    	// queue that index's save in this transaction.
			    	String storageFile = getFile(transaction,serviceName,dialect,identifier,version,true);
			    	Transformer outTransform = null;
			        // Taking the Transformer under the factory's monitor keeps concurrent adds
			        // from using the factory at the same time. Each call gets its own Transformer.
			        synchronized (_xformFactory) {
			            outTransform = _xformFactory.newTransformer();
			        }
			        Source input = new DOMSource(policy);
			        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			        Result output = new StreamResult(outputStream);
			        outTransform.transform(input, output);
			        outputStream.flush();

			        // DocumentContentSource takes a stream, so the serialized bytes are replayed
			        // from memory.
			        ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());

			        Document  document = new Document(storageFile);
					DocumentContentSource documentContentSource = new DocumentContentSource(document,inputStream);
					transaction.addCreate(documentContentSource);
					retry = transaction.commit();
			    	
				} catch (Exception e) {
			        String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", "unable_to_add_policy_for_service", new Object[]{identifier,dialect,serviceName});
			        _logger.logp(Level.SEVERE, this.getClass().getName(), "addPolicy", msg, e);
			        throw new RTSSRuntimeException(msg,e);
				} finally {
					_lock.writeLock().unlock();
				}
			} while (retry);		
		}

		/**
		 * Lists dialect names from the service's dialect index in the local repository, in the
		 * order Properties yields its keys. An unknown service resolves to a hashed path whose
		 * index was never saved, which gives an empty list.
		 */
		public List<String> getDialects(String serviceName) {

	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "getDialects(" + serviceName + ")");
	    	}

			setupNotify();
	    	
	    	Transaction transaction = null;
			boolean retry = false;
			
			do {
		    	transaction = new Transaction(Repository.LOCAL, TransactionType.READ, transaction, _cfgLocator);

		    	_lock.readLock().lock();
		    	try {
	    			String serviceDir = getServiceDirectory(transaction,serviceName,false);
		    		List<String> retVal =  getUnhashedDirectoryNames(transaction,serviceDir, "dialect");
		    		retry = transaction.commit();
		    		// continue jumps to the loop condition, and the finally block still releases
		    		// the read lock first.
		    		if (retry) {
		    			continue;
		    		}
		    		if (_logger.isLoggable(Level.FINEST)) {
		    			if (retVal != null) {
		    				StringBuffer msg = new StringBuffer("dialects = ");
		    				for (String dialect : retVal) {
		    					msg.append(dialect);
		    					msg.append(", ");
		    				}
		    				_logger.log(Level.FINEST, msg.toString());
		    			} else {
		    				_logger.log(Level.FINEST, "dialects = null");
		    			}
		    		}
		    		return retVal;
				} finally {
					_lock.readLock().unlock();
				}
			} while (retry);		

			return null;
		}

		/**
		 * The public form always reads the LOCAL repository.
		 */
		public List<String> getIdentifiers(String serviceName, String dialect) {
			setupNotify();
			return getIdentifiers(Repository.LOCAL,serviceName,dialect);
		}
		/**
		 * Lists the identifier keys of the dialect's id index. The default identifier appears as
		 * _DEFAULT_, because getIdentifierDirectory files null, empty and service-name identifiers
		 * under that key.
		 */
		@Override
		protected List<String> getIdentifiers(Repository repository, String serviceName, String dialect) {
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "getIdentifiers(" + serviceName + ", " + dialect + ")");
	    	}
			setupNotify();
	    	
	    	Transaction transaction = null;
			boolean retry = false;
			
			do {
		    	transaction = new Transaction(repository, TransactionType.READ, transaction, _cfgLocator);

		    	_lock.readLock().lock();
		    	try {
	    			String dialectDir = getDialectDirectory(transaction,serviceName,dialect,false);
		    		List<String> retVal =  getUnhashedDirectoryNames(transaction,dialectDir, "id");
		    		retry = transaction.commit();
		    		if (retry) {
		    			continue;
		    		}
		    		if (_logger.isLoggable(Level.FINEST)) {
		    			if (retVal != null) {
		    				StringBuffer msg = new StringBuffer("identifiers = ");
		    				for (String identifier : retVal) {
		    					msg.append(identifier);
		    					msg.append(", ");
		    				}
		    				_logger.log(Level.FINEST, msg.toString());
		    			} else {
		    				_logger.log(Level.FINEST, "identifiers = null");
		    			}
		    		}
		    		return retVal;
				} finally {
					_lock.readLock().unlock();
				}
			} while (retry);		

			return null;
		}

		/**
		 * Last step of the removal cascade. It drops the service from the top-level index and
		 * queues deletion of that index file once it has no entries left.
		 */
		private void removeEmptyService(Transaction transaction, String serviceName) {

	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "removeEmtpyService(" + serviceName + ")");
	    	}
			Properties index = readIndex(transaction,_baseDirectory, "service");
			index.remove(serviceName);
			if (index.isEmpty()) {
				removeIndex(transaction,_baseDirectory, "service");
			} else {
				saveIndex(transaction, index, _baseDirectory, "service");
			}
		}

		/**
		 * Called after the dialect's id index was emptied. It drops the dialect from the service's
		 * dialect index. If that empties the index, the index is deleted and the cascade continues
		 * to removeEmptyService.
		 */
		private void removeEmptyDialect(Transaction transaction, String serviceName, String dialect) {

	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "removeEmtpyDialect(" + serviceName + ", " + dialect + ")");
	    	}
			String serviceDir = getServiceDirectory(transaction,serviceName, false);
			Properties index = readIndex(transaction,serviceDir, "dialect");
			index.remove(dialect);
			if (index.isEmpty()) {
				removeIndex(transaction,serviceDir, "dialect");
				removeEmptyService(transaction, serviceName);
			} else {
				saveIndex(transaction, index, serviceDir, "dialect");
			}
		}

		/**
		 * Start of the removal cascade. The identifier leaves the dialect's id index, and an
		 * emptied index is deleted before moving up a level. Example: removing the last version of
		 * a service's only identifier in its only dialect queues deletes for that id-index.dat and
		 * dialect-index.dat, then removes the service from service-index.dat.
		 */
		private void removeEmptyIdentifier(Transaction transaction, String serviceName, String dialect, String identifier) {
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "removeEmtpyIdentifier(" + serviceName + ", " + dialect + ", " + identifier + ")");
	    	}
			
			String dialectDir = getDialectDirectory(transaction,serviceName,dialect, false);
			Properties index = readIndex(transaction,dialectDir, "id");
			// The index keys a null, "" or service-name identifier as getIdentifierDirectory files it.
			if (identifier == null || "".equals(identifier) || identifier.equals(serviceName)) {
				identifier = "_DEFAULT_";
			}
			index.remove(identifier);
			if (index.isEmpty()) {
				removeIndex(transaction,dialectDir, "id");
				removeEmptyDialect(transaction, serviceName, dialect);
			} else {
				saveIndex(transaction, index, dialectDir, "id");
			}
		}

		/**
		 * A null version makes the overload select the latest version.
		 */
		public Element getPolicy(String serviceName, String dialect, String identifier) {
			
			return getPolicy(serviceName, dialect, identifier, null);
		}

		/**
		 * Returns the root element of the requested version, or null when there is no version, the
		 * file is missing, or parsing fails. Parser and I/O errors are only logged. In that case
		 * commit is skipped and retry stays false, so the loop ends and null is returned.
		 */
		public Element getPolicy(String serviceName, String dialect, String identifier, String version) {
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "getPolicy(" + serviceName + ", " + dialect + ", " + identifier + ")");
	    	}
			setupNotify();
	    	Element retVal = null;
	    	InputStream inputStream = null;
	    	String storageFile = null;
	    	Transaction transaction = null;
			boolean retry;
			
			do {
				// Reset on each pass, because an exception skips the assignment from commit.
				retry = false;
		    	transaction = new Transaction(Repository.LOCAL, TransactionType.READ, transaction, _cfgLocator);

		    	_lock.readLock().lock();
		    	try {
		    		// Once resolved, version keeps its value across retries, so a rerun reads the
		    		// same version.
		    		if (version == null) {
		    			version = getLatestVersion(transaction, serviceName,dialect,identifier);
		    			if (_logger.isLoggable(Level.FINEST)) {
		    				_logger.log(Level.FINEST, "Selecting latest version of '" + identifier + "' : '" + version + "'");
		    			}
		    		}
		    		if (version != null) {
		    			if (_logger.isLoggable(Level.FINEST)) {
		    				_logger.log(Level.FINEST, "Version of '" + identifier + "' is '" + version + "'");
		    			}
		    			storageFile = getFile(transaction,serviceName,dialect,identifier,version,false);
		    			// Null means the document was not found; repositoryExtract throws for any
		    			// other failure.
		    			inputStream = transaction.repositoryExtract(storageFile);
		    			if (inputStream != null) {
		    				DocumentBuilder db;
		    				// Guards the shared DocumentBuilderFactory; each call gets its own DocumentBuilder.
		    				synchronized (_dbf) {
		    					db = _dbf.newDocumentBuilder();
		    				}
		    				org.w3c.dom.Document doc = db.parse(inputStream);
		    				retVal = doc.getDocumentElement();
		    			}
		    		}
					retry = transaction.commit();
			    } catch (ParserConfigurationException e) {
			        String warning = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", "ws_error_reading_policy",new Object[] {storageFile});
		            _logger.log(Level.SEVERE, warning, e);
			    } catch (SAXException e) {
			        String warning = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", "ws_error_reading_policy",new Object[] {storageFile});
		            _logger.log(Level.SEVERE, warning, e);
			    } catch (IOException e) {
			        String warning = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", "ws_error_reading_policy",new Object[] {storageFile});
		            _logger.log(Level.SEVERE, warning, e);
			    } finally {
			    	// The stream is closed before the read lock is released, whether parsing
			    	// succeeded or not.
			    	if (inputStream != null) {
			    		try {
			    			inputStream.close();
			    		} catch (IOException e) {
			    			if (_logger.isLoggable(Level.FINEST)) {
			    	    		_logger.log(Level.FINEST, "Unable to close input stream for  " + storageFile);	    		
			    	    		_logger.log(Level.FINEST, "Input stream exception is " + e.getLocalizedMessage());	    		
			    			}
			    		}
			    	}
					_lock.readLock().unlock();
				}
			} while (retry);		
		    	
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "getPolicy(): " + ((retVal == null) ? "none" : "found"));
	    	}

	    	return retVal;
		}
		
		/**
		 * The public form always reads the LOCAL repository.
		 */
		public List<String> getVersions(String serviceName, String dialect, String identifier) {
			setupNotify();
			return getVersions(Repository.LOCAL,serviceName,dialect,identifier);
		}

		/**
		 * Runs its own read transaction without locking here; the lock is taken inside the
		 * transaction-level getVersions.
		 */
		protected List<String> getVersions(Repository repository, String serviceName, String dialect, String identifier) {
			setupNotify();
	    	Transaction transaction = null;
			boolean retry = false;
			List<String> retVal;
			do {
		    	transaction = new Transaction(repository, TransactionType.READ, transaction, _cfgLocator);

		    	retVal = getVersions(transaction,serviceName,dialect,identifier);
		    	retry = transaction.commit();
			} while (retry);		
			return retVal;
		}

		

	    /**
	     * Lists the version names of one identifier, sorted in string order. Each listed path is
	     * reduced to its file name without .xml; for example, a path ending in /id-5/3.xml gives
	     * 3. Callers may already hold the write lock, and ReentrantReadWriteLock lets the write
	     * holder take the read lock as well.
	     */
	    private List<String> getVersions(Transaction transaction, String serviceName, String dialect, String identifier) {
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "getVersions(" + serviceName + ", " + dialect + ", " + identifier + ")");
	    	}
	    	List<String> retVal = new ArrayList<String>();
		        	
	    	_lock.readLock().lock();
	    	try {
		    	String identifierDir = getIdentifierDirectory(transaction,serviceName,dialect,identifier,false);
		        String[] allVersions = transaction.repositoryListFiltered(identifierDir, XML_FILTER);
		        if (allVersions != null) {
		            for (String thisString : allVersions) {
		                File thisFile = new File(thisString);
		                String thisName = thisFile.getName();
		                // The filter kept only names ending in .xml, so lastIndexOf always finds
		                // the suffix.
		                thisName = thisName.substring(0, thisName.lastIndexOf(".xml"));
		                retVal.add(thisName);
		            }
		        }
		        Collections.sort(retVal);
	    	} finally {
	    		_lock.readLock().unlock();
	    	}
	    	
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "getVersions() count=" + Integer.toString(retVal.size()));
	    	}

	    	return retVal;
	    }

	    /**
	     * Lists the service names kept as keys of service-index.dat at the storage root. The list
	     * is empty when that file does not exist.
	     */
	    public List<String> getServices() {
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "getServices()");
	    	}
			setupNotify();
			
	    	List<String> retVal = Collections.<String>emptyList();

	    	Transaction transaction = null;
			boolean retry = false;
			
			do {
		    	transaction = new Transaction(Repository.LOCAL, TransactionType.READ, transaction, _cfgLocator);

		    	_lock.readLock().lock();
		    	try {
		    		retVal =  getUnhashedDirectoryNames(transaction,_baseDirectory, "service");
		    		retry = transaction.commit();
				} finally {
					_lock.readLock().unlock();
				}
			} while (retry);		

	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "getServices(): count=" + Integer.toString(retVal.size()));
	    	}

	    	return retVal;
	    }


		/**
		 * Deletes one version file in the master repository. If the listing is empty, or holds
		 * only this version, the identifier is also removed from the indexes, cascading through
		 * dialect and service. Example: versions [1, 2] with version 2 leave the indexes alone,
		 * while versions [2] with version 2 trigger removeEmptyIdentifier.
		 */
		@Override
		public void doRemovePolicy(String serviceName, String dialect, String identifier, String version) {
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "doRemovePolicy(" + serviceName + ", " + dialect + ", " + identifier + ", " + version + ")");
	    	}
			setupNotify();
			
	    	Transaction transaction = null;
			boolean retry = false;
			
			do {
		    	// For a DELETE transaction, a not-found report makes commit throw instead of
		    	// retrying.
		    	transaction = new Transaction(Repository.MASTER, TransactionType.DELETE, transaction, _cfgLocator);

		    	_lock.writeLock().lock();
		    	try {
			        String storageFile = getFile(transaction,serviceName,dialect, identifier, version, false);
			        if (storageFile != null) {
				        Document  document = new Document(storageFile);
						transaction.addDelete(document);

						// The listing still includes the file being deleted, because the delete is
						// only queued until commit.
						List<String> versions = getVersions(transaction,serviceName,dialect,identifier);
						if (versions.size() == 0 ||
							(	versions.size() == 1 &&
								versions.get(0).equals(version)
							)
						) {
							removeEmptyIdentifier(transaction, serviceName, dialect, identifier);
						}
			        }
			        retry = transaction.commit();
			    } finally {
					_lock.writeLock().unlock();
				}
			} while (retry);		
		}

		/**
		 * Maps null, empty and service-name identifiers to _DEFAULT_, so all three share one
		 * directory. With create=false, a missing index entry yields a computed name that is never
		 * saved.
		 */
		private String getIdentifierDirectory(Transaction transaction, String serviceName, String dialect, String identifier, boolean create) {
			String dialectDir = getDialectDirectory(transaction,serviceName, dialect, create);
			if (identifier == null || "".equals(identifier) || identifier.equals(serviceName)) {
				identifier = "_DEFAULT_";
			}
	        String identifierDir =  dialectDir + CONFIG_REPO_FILE_SEPARATOR + getHashedDirectoryName(transaction,dialectDir, "id", identifier, create);
	        return identifierDir;
		}

	    /**
	     * Builds <identifier dir>/<version>.xml. With create=false it only computes the path and
	     * queues nothing.
	     */
	    private String getFile(Transaction transaction, String serviceName, String dialect, String identifier, String version, boolean create) {
	    	
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "getFile(" + version + ", " + identifier + ", " + dialect + ", " + serviceName + ", " + Boolean.toString(create) + ")");
	    	}

	    	String identifierDir = getIdentifierDirectory(transaction,serviceName,dialect,identifier,create);
			
			String retVal = identifierDir + CONFIG_REPO_FILE_SEPARATOR + version + ".xml";
	    	
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "getFile(): '" + retVal + "'");
	    	}
			return retVal;
	    }

	    private final String getDialectDirectory(Transaction transaction, String serviceName, String dialect, boolean create) {
		    String serviceDir = getServiceDirectory(transaction, serviceName, create);
		    String dialectDir = serviceDir + CONFIG_REPO_FILE_SEPARATOR + getHashedDirectoryName(transaction, serviceDir, "dialect", dialect, create);
			return dialectDir;
		}

	    /**
	     * Each level goes through the same hashed-name lookup, so real names appear only as index
	     * keys, never as directory names.
	     */
	    private final String getServiceDirectory(Transaction transaction, String serviceName, boolean create) {
	    	String directoryName = getHashedDirectoryName(transaction,_baseDirectory, "service", serviceName, create);
		    String serviceDir = _baseDirectory + CONFIG_REPO_FILE_SEPARATOR + directoryName;
			return serviceDir;
		}

		/**
		 * Looks value up in baseDirectory's <prefix>-index.dat and makes a new unique name on a
		 * miss. With create, the name goes into the Properties cached by the transaction and the
		 * index save is queued, so later lookups in the same transaction see it. Without create,
		 * the name is computed but not kept.
		 */
		private String getHashedDirectoryName(Transaction transaction, String baseDirectory, String prefix, String value, boolean create) {
			Properties index = readIndex(transaction, baseDirectory, prefix);
			String hashedValue = index.getProperty(value);
			if (hashedValue == null) {
				hashedValue = createHashValue(value, prefix, index);
				if (create) {
					index.setProperty(value, hashedValue);
					saveIndex(transaction, index, baseDirectory,prefix);
				}
			}
			return hashedValue;
		}
		

		/**
		 * Loads <prefix>-index.dat once per transaction and caches the Properties object. Later
		 * calls return that same object, so a caller's edits carry through to later reads and
		 * saves in the transaction. A missing file yields a fresh empty Properties that is not
		 * cached.
		 */
		private Properties readIndex(Transaction transaction, String baseDirectory, String prefix){
			if (_logger.isLoggable(Level.FINEST)) {
				_logger.log(Level.FINEST, "readIndex(" + baseDirectory + ", " + prefix + ")");
			}
			
			String indexFile = baseDirectory + CONFIG_REPO_FILE_SEPARATOR + prefix + "-index.dat";
			Properties index = transaction.propertiesCacheSearch(indexFile);
			if (index == null) {		
				InputStream inputStream = transaction.repositoryExtract(indexFile);
		        if (inputStream != null) {
		        	try {
		        		index = new Properties();
		        		index.load(inputStream);
		        		transaction.propertiesCacheAdd(indexFile,index);
		        	} catch (IOException e) {
				        String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", "unable_to_read_index", new Object[]{indexFile});
				        _logger.logp(Level.SEVERE, this.getClass().getName(), "readIndex", msg, e);
		        	} finally {
		        		try {
							inputStream.close();
						} catch (IOException e) {
			    			if (_logger.isLoggable(Level.FINEST)) {
			    	    		_logger.log(Level.FINEST, "Unable to close input stream for  " + indexFile);	    		
			    	    		_logger.log(Level.FINEST, "Input stream exception is " + e.getLocalizedMessage());	    		
			    			}
						}
		        	}
		        }
		    }
			if (index == null) {
				index = new Properties();
			}
			return index;
		}

		/**
		 * Queues the whole index as a create when this transaction never extracted the file, and
		 * otherwise as a modify of the extracted Document. Every caller already holds the write
		 * lock, and the reentrant lock allows taking it again. Nothing reaches the repository
		 * until commit.
		 */
		private void saveIndex(Transaction transaction, Properties props, String baseDirectory, String prefix){
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "saveIndex(" + baseDirectory + ", " + prefix + ")");
	    	}
			
			_lock.writeLock().lock();
			String indexFile = baseDirectory + CONFIG_REPO_FILE_SEPARATOR + prefix + "-index.dat";
			try {
		        boolean create = false;
		        Document document = transaction.documentCacheSearch(indexFile);
		        if (document == null) {
		        	create = true;
		        	document = new Document(indexFile);
		        }
		        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		        // store writes a header comment and a timestamp line before the entries, so each
		        // save changes the file's content.
		        props.store(outputStream, "RTSS Index File");
		        InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray()); 
				DocumentContentSource documentContentSource = new DocumentContentSource(document,inputStream);
		        if (create) {
					transaction.addCreate(documentContentSource);
					
		        } else {
					transaction.addModify(documentContentSource);
		        }
		    } catch (IOException e) {
		        String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", "unable_to_save_index", new Object[]{indexFile});
		        _logger.logp(Level.SEVERE, this.getClass().getName(), "saveIndex", msg, e);
		        throw new RTSSRuntimeException(msg, e);
		    } finally {
		    	_lock.writeLock().unlock();
		    }
		}

		/**
		 * Queues deletion of the index file. The removal cascade calls it when an index has no
		 * entries left.
		 */
		private void removeIndex(Transaction transaction,String baseDirectory, String prefix){
	    	if (_logger.isLoggable(Level.FINEST)) {
	    		_logger.log(Level.FINEST, "removeIndex(" + baseDirectory + ", " + prefix + ")");
	    	}
			String indexFile = baseDirectory + CONFIG_REPO_FILE_SEPARATOR + prefix + "-index.dat";
	        Document  document = new Document(indexFile);
			transaction.addDelete(document);
		}

		/**
		 * Returns the real names, which are the index keys; the hashed directory names are the
		 * values.
		 */
		private List<String> getUnhashedDirectoryNames(Transaction transaction, String baseDirectory, String prefix){
			
			List<String> retVal = new ArrayList<String>();

			Properties index = readIndex(transaction,baseDirectory, prefix);
			for (Object thisObj : index.keySet()) {
				retVal.add((String)thisObj);
			}
			
			return retVal;
		}
		/**
		 * Builds prefix-<hashCode>, and while another key already maps to that name, adds one to
		 * the number. Example: for service a the hash code is 97, giving service-97; if that is
		 * taken, service-98, then service-99. The int addition wraps on overflow, which can
		 * produce a negative suffix.
		 */
		private String createHashValue(String value, String prefix, Properties existingMap) {
			String hashedValue = prefix + "-" + value.hashCode();
			int increment = 1;
			
			//
			// If we have a collision.... just increment the hascode value.
			//
			while (checkForValueCollision(hashedValue, existingMap)) {
				if (_logger.isLoggable(Level.FINEST)) {
					_logger.log(Level.FINEST, "Hashed directory name collision detected, incrementing hash number.");
				}
				hashedValue = prefix + "-" + (value.hashCode()+increment);
				++increment;
			}
			
			return hashedValue;
		}

		/**
		 * Scans the index values, not the keys, so the cost grows with the number of entries.
		 */
		private boolean checkForValueCollision(String value, Properties existingMap) {

			Iterator it = existingMap.values().iterator();
			while (it.hasNext()) {
				Object thisValue = it.next();
				if (thisValue.equals(value)) {
					return true;
				}
			}
			return false;
		}
		
		//
		// Both the lock and the transaction must be obtained
		// to successfully update the configuration data.
		//
		// Retry logic.... Optimistic retry: a failed commit is retried,
		// unless it is a missing document on delete or the same failure
		// (other than a changed document) repeats.
		//
		private static class Transaction {

			/**
			 * LOCAL selects the configuration reader; any other value selects the writer.
			 */
			Repository repository;
			WebSphereConfigLocator cfgLocator;
			/**
			 * Documents returned by extracts in this transaction, so saveIndex can choose a modify
			 * for an existing index and a create otherwise.
			 */
			Hashtable<String,Document> documentCache = new Hashtable<String,Document>();
			/**
			 * Index Properties loaded in this transaction. readIndex hands back the same object so
			 * pending edits stay visible.
			 */
			Hashtable<String,Properties> propertiesCache = new Hashtable<String,Properties>();
			/**
			 * Pending changes, which commit sends together in one repositoryUpdate.
			 */
			ArrayList<DocumentContentSource> create = new ArrayList<DocumentContentSource>();
			ArrayList<DocumentContentSource> modify = new ArrayList<DocumentContentSource>();
			ArrayList<Document> delete = new ArrayList<Document>();
			TransactionType transactionType;
			/**
			 * Failure of this attempt and of the one before it; commit compares them to decide
			 * whether a retry can make progress.
			 */
			TransactionFailureType transactionFailureType = TransactionFailureType.NONE;
			String transactionFailureMessage = null;
			TransactionFailureType previousTransactionFailureType = TransactionFailureType.NONE;
			String previousTransactionFailureMessage = null;
			
			/**
			 * Only the previous attempt's failure type and message carry over; the caches and
			 * queued changes start empty.
			 */
			public Transaction(Repository repository, TransactionType transactionType, 
							   Transaction previousTransaction, WebSphereConfigLocator cfgLocator) {
				
		    	if (_logger.isLoggable(Level.FINEST)) {
		    		_logger.log(Level.FINEST, "Transaction(" + repository.toString() + ", " + transactionType.toString() + ", ...)");
		    	}
				this.repository = repository;
				this.transactionType = transactionType;
				this.cfgLocator = cfgLocator;
				
				if (previousTransaction != null) {
					previousTransactionFailureType = previousTransaction.transactionFailureType;
					previousTransactionFailureMessage = previousTransaction.transactionFailureMessage;
				}
			}
			public void propertiesCacheAdd(String pathname, Properties properties) {
				propertiesCache.put(pathname, properties);
			}
			
			public Properties propertiesCacheSearch(String pathname) {
				return propertiesCache.get(pathname);
			}
			
			public void documentCacheAdd(String pathname, Document document) {
				documentCache.put(pathname, document);
			}
			
			public Document documentCacheSearch(String pathname) {
				return documentCache.get(pathname);
			}

			public void addCreate(DocumentContentSource documentContentSource) {
				create.add(documentContentSource);
			}
			
			public void addModify(DocumentContentSource documentContentSource) {
				modify.add(documentContentSource);
			}
			
			public void addDelete(Document document) {
				delete.add(document);
			}

			public boolean isTransactions() {
				if (create.size() > 0 || modify.size() > 0 || delete.size() > 0) {
					return true;
				}
				return false;
			}

			public final DocumentContentSource[] getCreate() {
				return create.toArray(new DocumentContentSource[create.size()]);
			}

			public final DocumentContentSource[] getModify() {
				return modify.toArray(new DocumentContentSource[modify.size()]);
			}

			public final Document[] getDelete() {

				return delete.toArray(new Document[delete.size()]);
			}

			public Repository getRepository() {
				return repository;
			}

			/**
			 * Sends all queued changes in one repositoryUpdate and returns true when the caller
			 * should rerun the operation with a new Transaction. A conflict is retried unless it
			 * is a delete of a missing document, or the same non-CHANGED failure with an equal or
			 * absent message already happened on the previous attempt; in those cases it throws
			 * RTSSRuntimeException. Example: EXISTS with message m, then EXISTS with m again,
			 * throws on the second commit.
			 */
			public boolean commit() {
				boolean retry = false;
				
				// Read paths in this class never queue a change, so for them this branch is
				// skipped and commit returns false.
				if (isTransactions()) {
					
					//
					// No matter what, each add or update had better succeed.... Because someone else may
					// have already performed parts of this update.
					//
					// If something is already in flight, then we retry the entire set of updates.
					//
					Exception transactionException = null;
			    	if (_logger.isLoggable(Level.FINEST)) {
			    		_logger.log(Level.FINEST, "Transaction to commit:");
			    		for (DocumentContentSource dcs : create) {
			    			_logger.log(Level.FINEST, "Create: "+ dcs.getDocument().getURI());
			    		}
			    		for (DocumentContentSource dcs : modify) {
			    			_logger.log(Level.FINEST, "Modify: "+ dcs.getDocument().getURI());
			    		}
			    		for (Document d : delete) {
			    			_logger.log(Level.FINEST, "Delete: "+ d.getURI());
			    		}
					}
					try {
			    		// Only the three document conflicts reach these handlers. Any other
			    		// failure already left repositoryUpdate as RTSSRuntimeException and ends
			    		// the operation.
			    		repositoryUpdate(getCreate(), getModify(), getDelete());
			    	} catch (DocumentAlreadyExistsException e) {
				    	if (_logger.isLoggable(Level.FINEST)) {
				    		_logger.log(Level.FINEST, "Update failed: DocumentAlreadyExists.");
				    	}
			    		transactionFailureType = TransactionFailureType.EXISTS;
			    		transactionFailureMessage = e.getMessage();
			    		transactionException = e;
				    } catch (DocumentNotFoundException e) {
				    	if (_logger.isLoggable(Level.FINEST)) {
				    		_logger.log(Level.FINEST, "Update failed: DocumentNotFound.");
				    	}
				    	transactionFailureType = TransactionFailureType.NOT_FOUND;
			    		transactionFailureMessage = e.getMessage();
				    	transactionException = e;
				    } catch (DocumentChangedException e) {
				    	if (_logger.isLoggable(Level.FINEST)) {
				    		_logger.log(Level.FINEST, "Update failed: DocumentChanged.");
				    	}
					    transactionFailureType = TransactionFailureType.CHANGED;
			    		transactionFailureMessage = e.getMessage();
					    transactionException = e;
				    }
			    	
			    	//decide to retry
			    	if (transactionFailureType != TransactionFailureType.NONE) {
			    		// CHANGED is never treated as a repeat, so it is retried every time it
			    		// occurs.
			    		if ((	transactionType == TransactionType.DELETE				&&
			    				transactionFailureType == TransactionFailureType.NOT_FOUND) ||
			    			(	transactionFailureType != TransactionFailureType.CHANGED 	&&
			    				transactionFailureType == previousTransactionFailureType &&
			    				(transactionFailureMessage == null || 
			    				 previousTransactionFailureMessage == null || 
			    				 transactionFailureMessage.equals(previousTransactionFailureMessage))
			    			)
			    		 ) {
			    			//if it fails again, we conclude we're not getting anywhere and critical failure
			    			_logger.log(Level.FINEST, "Not retrying transaction");
					        String warning = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", "ws_failure_to_commit_policy",new Object[] {transactionException.getLocalizedMessage()});
			            	_logger.log(Level.SEVERE, warning);
				            RTSSRuntimeException re = new RTSSRuntimeException(transactionException);
				            _logger.throwing(getClass().getName(), "commit", re);
				            throw re;
				        }
				        // Any conflict that gets past the rule above asks the caller to rebuild
				        // the transaction and rerun.
				        retry = true;
				        _logger.log(Level.FINEST, "Retrying transaction");
					}
				} else {
					if (_logger.isLoggable(Level.FINEST)) {
			    		_logger.log(Level.FINEST, "No transactions");						
					}
				}
				if (retry) {
					if (_logger.isLoggable(Level.FINEST)) {
			    		_logger.log(Level.FINEST, "Transaction retry");						
					}
				}
				return retry;
			}

		   	
			/**
			 * The reader or writer is fetched from the locator on each call, and a null result is
			 * fatal.
			 */
			private ConfigRepository getConfigRepository() {
				ConfigRepository configRepository = null;
		    	if (repository == Repository.LOCAL) {
			        configRepository = (ConfigRepository) cfgLocator.getConfigurationReader();
		    	} else {
			        configRepository = (ConfigRepository) cfgLocator.getConfigurationWriter();
		    	}
		        if (configRepository == null) {
			        String warning = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", "ws_unable_get_connection");
		            _logger.severe(warning);
		            throw new RTSSRuntimeException(warning);
		        }
		        return configRepository;
		    }

		    /**
		     * Lists resources under pathname through a privileged action and keeps only those the
		     * filter accepts, passing an empty path. Any listing failure throws, and a null
		     * listing gives an empty array.
		     */
		    public String[] repositoryListFiltered(String pathname, ResourceNameFilter filter) {
		    	
		    	String[] resources = null;
		        ShimPrivilegedExceptionAction listAction = new PrivilegedConfigListResourcesAction(getConfigRepository(), pathname, 1, 1);
		        try {
		            resources = (String[]) listAction.runAsSystem();
		        } catch (PrivilegedActionException ex) {
		        	
		        	//This failure isn't a retryable failure.
			        String warning = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", "ws_unable_list_repository", new Object[] {pathname});
		            _logger.severe(warning);
		            RTSSRuntimeException re = new RTSSRuntimeException(ex);
		            _logger.throwing(getClass().getName(), "repositoryList", re);
		            throw re;
		        }
		    	
		    	// Now do the filtering
		    	ArrayList<String> filteredResources = new ArrayList<String>();
		        if (resources != null) {
		            for (String resource : resources) {            	
		            	if (filter.accept("",resource)) {
		            		filteredResources.add(resource);
		            	}
		            }
		        }
		        return filteredResources.toArray(new String[filteredResources.size()]);
		    }


	        /**
	         * Returns the document's content stream and caches its Document for saveIndex. It
	         * returns null when the cause is DocumentNotFoundException and throws for any other
	         * failure. The caller must close the stream.
	         */
	        public InputStream repositoryExtract(String pathname) {
	    		InputStream retVal = null;
	    		ShimPrivilegedExceptionAction extractAction = new PrivilegedConfigExtractAction(getConfigRepository(), pathname);
	            DocumentContentSource dcs = null;
	            try {
	        	    dcs = (DocumentContentSource) extractAction.runAsSystem();
	                retVal = dcs.getSource();
	                documentCacheAdd(pathname,dcs.getDocument());
	            } catch (Exception ex) {

	            	//Document not found isn't a reason to stop
            		if (!(ex.getCause() instanceof DocumentNotFoundException)) {
	            		//But other failures are a problem.
				        String warning = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", "ws_unable_extract_repository", new Object[] {pathname});
			            _logger.severe(warning);
			            RTSSRuntimeException re = new RTSSRuntimeException(ex);
			            _logger.throwing(getClass().getName(), "repositoryExtract", re);
			            throw re;
	            	}
	            }
	            return retVal;
	        }
	        
	        /**
	         * Unwraps the privileged action's cause so commit can tell the three conflicts apart.
	         * Anything else becomes RTSSRuntimeException, which commit does not catch, so the
	         * operation ends without a retry.
	         */
	        public HashMap repositoryUpdate(DocumentContentSource[] create,
	                                               DocumentContentSource[] modify,
	                                               Document[] delete) throws DocumentAlreadyExistsException, DocumentNotFoundException, DocumentChangedException {
	        	
	    		HashMap retVal = null;
	    		ShimPrivilegedExceptionAction updateAction = new PrivilegedConfigUpdateAction(getConfigRepository(), create, modify, delete);
	            try {
	        	    retVal = (HashMap) updateAction.runAsSystem();
	            } catch (Exception ex) {
	            	if (ex.getCause() instanceof DocumentAlreadyExistsException) { 
	            		throw (DocumentAlreadyExistsException)ex.getCause();
	            	} else if (ex.getCause() instanceof DocumentNotFoundException) { 
	            		throw (DocumentNotFoundException)ex.getCause();
	            	} else if (ex.getCause() instanceof DocumentChangedException) { 
	            		throw (DocumentChangedException)ex.getCause();
	            	} else {
				        RTSSRuntimeException re = new RTSSRuntimeException(ex);
				        _logger.throwing(getClass().getName(), "repositoryUpdate", re);
				        throw re;	            		
	            	}
	            }
	            return retVal;
	        }

		}
		
		/**
		 * Turns repository change events for policy files into notifyAllListeners calls;
		 * setupNotify registers it only on remote-repository processes.
		 */
		private class WSNotificationListener implements NotificationListener {
			public void handleNotification(Notification notification, Object handback) {
				if (_logger.isLoggable(Level.FINEST)) {
					_logger.log(Level.FINEST,"handleNotification");
					_logger.log(Level.FINEST,"Type = " + notification.getType());
					_logger.log(Level.FINEST,"Source = " + notification.getSource());
					_logger.log(Level.FINEST,"TimeStamp = " + new Date(notification.getTimeStamp()));
					_logger.log(Level.FINEST,"UserData = " + notification.getUserData());
				}
				// Ignores any notification that is not a repository change carrying a
				// ConfigRepositoryEvent.
				if (!notification.getType().equals("websphere.repository.change") ||
					notification.getUserData() == null						||
					!(notification.getUserData() instanceof ConfigRepositoryEvent)) {
					return;
				}
				ConfigRepositoryEvent configRepositoryEvent = (ConfigRepositoryEvent)notification.getUserData();
				ConfigChangeNotifier[] configChangeNotifiers = configRepositoryEvent.getChanges();
				for (ConfigChangeNotifier configChangeNotifier : configChangeNotifiers) {
					String uri = configChangeNotifier.getUri();
					if (_logger.isLoggable(Level.FINEST)) {
						String changeType;
						// The switch only labels the log line; it has no effect on filtering.
						switch (configChangeNotifier.getChangeType()) {
						case 0:
							changeType = "Added - ";
							break;
						case 1:
							changeType = "Deleted - ";
							break;
						case 2:
							changeType = "Modified - ";
							break;
						default:
							changeType = "Unknown - ";
							break;
						}
						_logger.log(Level.FINEST,changeType + uri);
					}
					// Only .xml files under _baseDirectory count, so changes to index .dat files
					// are skipped. notifyAllListeners runs once per matching change, so an event
					// with three policy changes calls it three times.
					if (!uri.startsWith(_baseDirectory) ||
			 			!uri.endsWith(".xml")) {
						continue;
					}
					notifyAllListeners();
				}
			}
		}


		public void reloadConfiguration() {
		}
	    
		
}
