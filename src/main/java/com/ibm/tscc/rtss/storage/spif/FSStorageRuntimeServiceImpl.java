/*
 * Keeps XML policy elements as files in a three-level directory tree of service, dialect and
 * identifier below the preferences directory, with one file per version named after that version.
 * Each level's directory gets a generated name, and a properties index file in the parent
 * directory, named after the level's prefix, maps each original name to that directory name.
 * Listing calls therefore return index keys rather than directory names. doStartup must run first,
 * because it sets the base directory and configures the XML parser factory. Reads and listings
 * hold the read lock, adds and removals hold the write lock, and the private helpers run inside
 * those sections, while removing the last version of an identifier prunes its emptied directory,
 * then its dialect and service, updating each index on the way up.
 */
package com.ibm.tscc.rtss.storage.spif;

import com.ibm.tscc.rtss.exception.RTSSRuntimeException;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.ISecurityServiceContext;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * File system based implementation of the storage runtime service.
 * Policies are stored as XML files below hashed service, dialect and
 * identifier directories, each level keeping an index file.
 */
public class FSStorageRuntimeServiceImpl
		extends AbstractStorageRuntimeServiceImpl
{

	///////////////////////////////////////////
	// Constants
	///////////////////////////////////////////
	public static final String FSStorageRuntimeServiceImpl_java_sourceCodeID = "$Id: %Z%%M%  %I% %W% %E% %U% %Z% $";

	public static final String FSStorageRuntimeServiceImpl_java_copyright = "Licensed Materials - Property of Contoso Ltd\n5724-S24\n(C) Copyright Contoso Ltd 2008. All Rights Reserved.\nU.S. Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Contoso Ltd.\n";

	/**
	 * Shared by every instance; most detail is logged only at FINEST and guarded by isLoggable so
	 * the message strings are not built otherwise.
	 */
	public static final Logger _logger = Logger
			.getLogger(FSStorageRuntimeServiceImpl.class.getName());

	/**
	 * Name of the subdirectory created under the preferences directory that holds the whole tree.
	 */
	public final static String STORAGE_DIR = "storage";

	/**
	 * Stateless, so one shared instance serves every getVersions call; it accepts only names
	 * ending in .xml.
	 */
	private final static FileFilter XML_FILTER = new XMLFilter();

	// //////////////////////////////////////////
	// Data Members
	// //////////////////////////////////////////
	private File _baseDirectory;

	/**
	 * Each add call makes its own transformer from this factory; with no stylesheet the
	 * transformer copies the DOM to the output unchanged.
	 */
	private TransformerFactory xformFactory = TransformerFactory.newInstance();

	/**
	 * Configured in doStartup before any parse; getPolicy locks it only while creating a builder.
	 */
	private final DocumentBuilderFactory dbf = DocumentBuilderFactory
			.newInstance();

	/**
	 * Readers share the read lock; doAddPolicy, doRemovePolicy and saveIndex take the write lock,
	 * which is reentrant, so saveIndex can run inside an add or remove that already holds it.
	 */
	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

	// //////////////////////////////////////////
	// Methods
	// //////////////////////////////////////////

	// Don't expose any configuration parameters.
	public void reloadConfiguration()
	{
	}

	/**
	 * Must run before any storage call: it resolves the base directory and prepares the parser
	 * factory, then hands control to whenWritable.
	 */
	@Override
	protected void doStartup(WhenWritable whenWritable)
	{
		// Get the base directory for storage.

		IPreferencesRuntimeService prefService = (IPreferencesRuntimeService) SecurityServiceFactory
				.getRuntimeService("com.ibm.tscc.rtss.prefs.Prefs");

		String baseDir = prefService.getPreferencesDir();
		// For example, a preferences directory /p gives a base of /p/storage where the separator
		// is /.
		baseDir = baseDir + File.separator + STORAGE_DIR;

		String info = MsgUtil.getString(
				"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
				"fs_init_dir",
				new Object[] { baseDir });

		_logger.info(info);

		_baseDirectory = new File(baseDir);

		// mkdir creates only the last level, so the preferences directory must already exist; an
		// existing directory is reused as it is.
		if (!_baseDirectory.exists() && !_baseDirectory.mkdir())
		{
			String msg = MsgUtil.getString(
					"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
					"unable_to_create_basedir",
					new Object[] { _baseDirectory.getAbsolutePath() });
			_logger.severe(msg);
			throw new RuntimeException(msg);
		}

		dbf.setNamespaceAware(true);

		// Do not resolve external entities or DTDs when parsing policy files
		try
		{
			// The first feature the parser does not know throws and stops the remaining ones from
			// being set; the failure is logged only at FINEST and startup continues.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e)
		{
			_logger.log(Level.FINEST, "Unable to disable external entity resolution", e);
		}

		// Called only after the base directory exists and the factory is configured, so whatever
		// it triggers can write files.
		whenWritable.run();

		return;
	}

	@Override
	public void refresh(ISecurityServiceContext ssContext)
	{
		super.refresh(ssContext);
	}

	/**
	 * True when the identifier directory holds at least one .xml version file; no file is parsed.
	 */
	public boolean containsPolicy(String serviceName, String dialect,
			String identifier)
	{
		boolean retVal = false;
		_lock.readLock().lock();
		try
		{
			String latestVersion = getLatestVersion(serviceName, dialect,
					identifier);
			if (latestVersion != null)
			{
				retVal = true;
			}
		} finally
		{
			_lock.readLock().unlock();
		}
		return retVal;
	}

	@Override
	public void doAddPolicy(String serviceName, String dialect,
			String identifier, Element policy)
	{
		// The write lock keeps readers from parsing a half-written file and serialises the index
		// updates that getFile makes.
		_lock.writeLock().lock();
		try
		{

			// With create true, getFile registers any missing service, dialect and identifier in
			// their indexes, makes the directories and creates an empty file named after
			// getNewVersion().
			File storageFile = getFile(serviceName, dialect, identifier,
					getNewVersion(), true);

			Transformer outTransform = xformFactory.newTransformer();

			Source input = new DOMSource(policy);

			try (OutputStream outStream = new BufferedOutputStream(
					new FileOutputStream(storageFile)))
			{
				Result output = new StreamResult(outStream);

				if (_logger.isLoggable(Level.FINEST))
				{
					_logger.log(Level.FINEST, "Writing policy file "
							+ storageFile + " for " + serviceName + " to disk.");
				}
				// Serialises the policy element as the file's XML content.
				outTransform.transform(input, output);
				outStream.flush();
			}
		} catch (Exception e)
		{
			// Any failure in the block is logged at SEVERE and rethrown as RTSSRuntimeException
			// with the original cause.
			String msg = MsgUtil
					.getString(
							"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
							"unable_to_add_policy_for_service",
							new Object[] { identifier, dialect, serviceName });
			_logger.logp(Level.SEVERE, this.getClass().getName(), "addPolicy",
					msg, e);
			throw new RTSSRuntimeException(msg, e);
		} finally
		{
			_lock.writeLock().unlock();
		}
	}

	/**
	 * Returns the dialect names stored as keys of the service's dialect index, in no fixed order,
	 * or an empty list for an unregistered service.
	 */
	public List<String> getDialects(String serviceName)
	{
		_lock.readLock().lock();
		try
		{
			// With create false no index is written; an unknown service yields a computed path
			// that normally does not exist, and the exists check turns it into an empty list.
			File serviceDir = getServiceDirectory(serviceName, false);

			if (serviceDir.exists())
			{
				List<String> retVal = getUnhashedDirectoryNames(serviceDir,
						"dialect");
				return retVal;
			}
			else
			{
				return Collections.emptyList();
			}
		} finally
		{
			_lock.readLock().unlock();
		}
	}

	public List<String> getIdentifiers(String serviceName, String dialect)
	{
		_lock.readLock().lock();
		try
		{
			// Same lookup one level down: the keys of the dialect's identifier index, or an empty
			// list.
			File dialectDir = getDialectDirectory(serviceName, dialect, false);

			if (dialectDir.exists())
			{
				List<String> retVal = getUnhashedDirectoryNames(dialectDir,
						"id");
				return retVal;
			}
			else
			{
				return Collections.emptyList();
			}
		} finally
		{
			_lock.readLock().unlock();
		}
	}

	/**
	 * Remove a service who has no children (records)
	 * 
	 * @param serviceName
	 */
	private void removeEmptyService(String serviceName)
	{
		// The directory lookup runs before the index entry is removed, because the lookup reads
		// that entry to find the directory name.
		File serviceDir = getServiceDirectory(serviceName, false);

		// delete dir
		serviceDir.delete();

		// update index in storage directory
		Properties index = readIndex(_baseDirectory,
				"service");

		// The service index is keyed by the original service name, so dropping the key removes the
		// service from getServices.
		index.remove(serviceName);

		// remove index, if empty
		if (index.isEmpty())
		{
			// With no services left, the index file itself is deleted; readIndex treats an absent
			// file as an empty index.
			removeIndex(_baseDirectory, "service");
		} else
		{
			saveIndex(index, _baseDirectory, "service");
		}
	}

	/**
	 * Remove a dialect who has no children (records)
	 * 
	 * @param serviceName
	 * @param dialect
	 */
	private void removeEmptyDialect(String serviceName, String dialect)
	{
		// The result of delete is not checked, so the index entry below is removed whether or not
		// the directory went.
		File dialectDir = getDialectDirectory(serviceName, dialect, false);

		// delete dir
		dialectDir.delete();

		// update index file in service
		File serviceDir = getServiceDirectory(serviceName, false);

		Properties index = readIndex(serviceDir,
				"dialect");

		index.remove(dialect);

		// if the index is empty, then delete it and the service dir
		if (index.isEmpty())
		{
			// An emptied dialect index removes the service in turn, so the pruning climbs one more
			// level.
			removeIndex(serviceDir, "dialect");

			// delete service if it is empty
			removeEmptyService(serviceName);
		} else
		{
			saveIndex(index, serviceDir, "dialect");
		}
	}

	/**
	 * Remove an identifier that has no children (records)
	 * 
	 * @param serviceName
	 * @param dialect
	 * @param identifier
	 */
	private void removeEmptyIdentifier(String serviceName, String dialect,
			String identifier)
	{
		File identifierDir = getIdentifierDirectory(serviceName, dialect,
				identifier, false);

		// delete dir
		identifierDir.delete();

		// update index file in dialect
		File dialectDir = getDialectDirectory(serviceName, dialect, false);

		// The dialect's identifier index maps original identifiers to their directory names.
		Properties index = readIndex(dialectDir,
				"id");

		// The index keys a null, "" or service-name identifier as getIdentifierDirectory files it.
		if (identifier == null || "".equals(identifier)
				|| identifier.equals(serviceName))
		{
			identifier = "_DEFAULT_";
		}
		index.remove(identifier);

		// An emptied identifier index starts the climb: the dialect and possibly the service are
		// removed next.
		if (index.isEmpty())
		{
			removeIndex(dialectDir, "id");

			// remove dialect directory if it is empty
			removeEmptyDialect(serviceName, dialect);
		} else
		{
			saveIndex(index, dialectDir, "id");
		}
	}

	public Element getPolicy(String serviceName, String dialect,
			String identifier)
	{
		// A null version asks for the latest one.
		return getPolicy(serviceName, dialect, identifier, null);
	}

	public Element getPolicy(String serviceName, String dialect,
			String identifier, String version)
	{
		Element retVal = null;
		File storageFile = null;
		_lock.readLock().lock();
		try
		{
			// Without a version, the highest sorted version is used; if there is none, null is
			// returned before any file is touched.
			if (version == null)
			{
				String latestVersion = getLatestVersion(serviceName, dialect,
						identifier);
				if (latestVersion == null)
				{
					if (_logger.isLoggable(Level.FINEST))
					{
						_logger.log(Level.FINEST, "No Policy for '"
								+ identifier + "' is available");
					}
					return null;
				} else
				{
					version = latestVersion;
					if (_logger.isLoggable(Level.FINEST))
					{
						_logger.log(Level.FINEST,
								"Selecting latest version of '" + identifier
										+ "' : '" + version + "'");
					}
				}
			}

			if (_logger.isLoggable(Level.FINEST))
			{
				_logger.log(Level.FINEST, "Version of '" + identifier + "' is '"
						+ version + "'");
			}

			// With create false the path is only computed, so an explicit version with no file
			// also leads to null.
			storageFile = getFile(serviceName, dialect, identifier, version,
					false);

			if (storageFile != null && storageFile.exists())
			{
				DocumentBuilder db;
				// Guards the shared DocumentBuilderFactory; each call gets its own DocumentBuilder.
				synchronized (dbf)
				{
					db = dbf.newDocumentBuilder();
				}
				// Each call parses with its own builder, so parsing runs outside the factory lock,
				// under only the read lock.
				Document d = db.parse(storageFile);
				retVal = d.getDocumentElement();
			}
		} catch (ParserConfigurationException e)
		{
			// Parser, XML and I/O failures are each logged at SEVERE, and the method returns null
			// instead of throwing.
			String warning = MsgUtil
					.getString(
							"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
							"fs_error_reading_policy",
							new Object[] { storageFile.getAbsolutePath() });
			_logger.log(Level.SEVERE, warning, e);
		} catch (SAXException e)
		{
			String warning = MsgUtil
					.getString(
							"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
							"fs_error_reading_policy",
							new Object[] { storageFile.getAbsolutePath() });
			_logger.log(Level.SEVERE, warning, e);
		} catch (IOException e)
		{
			String warning = MsgUtil
					.getString(
							"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
							"fs_error_reading_policy",
							new Object[] { storageFile.getAbsolutePath() });
			_logger.log(Level.SEVERE, warning, e);
		} finally
		{
			_lock.readLock().unlock();
		}

		return retVal;
	}

	public List<String> getVersions(String serviceName, String dialect,
			String identifier)
	{
		List<String> retVal = new ArrayList<String>();
		_lock.readLock().lock();
		try
		{

			// An identifier of null, empty or equal to the service name resolves to the shared
			// _DEFAULT_ directory here.
			File identifierDir = getIdentifierDirectory(serviceName, dialect,
					identifier, false);

			if (identifierDir.exists())
			{
				// listFiles returns null on an I/O error, which is treated the same as no
				// versions.
				File[] allVersions = identifierDir.listFiles(XML_FILTER);
				if (allVersions != null)
				{
					for (File thisFile : allVersions)
					{
						String thisName = thisFile.getName();
						// Strips the extension, so a file named 12.xml yields version 12.
						retVal.add(
								thisName.substring(
										0, thisName.lastIndexOf(".xml")));
					}
				}

			}

			// Sorting uses String order, so 10 sorts before 9, and the latest version is the
			// greatest name in that order.
			Collections.sort(retVal);

		} finally
		{
			_lock.readLock().unlock();
		}

		return retVal;

	}

	/**
	 * Returns the highest sorted version of the given identifier, or
	 * <code>null</code> if there is none.
	 */
	protected String getLatestVersion(String serviceName, String dialect,
			String identifier)
	{
		List<String> allVersions = getVersions(serviceName, dialect, identifier);
		if (!allVersions.isEmpty())
		{
			// Example: versions 1, 10 and 2 sort as 1, 10, 2, so 2 is returned.
			return allVersions.get(allVersions.size() - 1);
		} else
		{
			return null;
		}
	}

	public List<String> getServices()
	{
		List<String> retVal = Collections.emptyList();
		_lock.readLock().lock();
		try
		{
			// Lists the keys of the service index in the base directory, so an empty or absent
			// index gives an empty list.
			retVal = getUnhashedDirectoryNames(_baseDirectory,
					"service");
		} finally
		{
			_lock.readLock().unlock();
		}
		return retVal;
	}

	@Override
	public void doRemovePolicy(String serviceName, String dialect,
			String identifier, String version)
	{
		_lock.writeLock().lock();
		try
		{
			// With create false the path is only computed; deleting a version that has no file
			// leaves the disk unchanged.
			File storageFile = getFile(serviceName, dialect, identifier,
					version, false);

			if (storageFile != null)
			{
				storageFile.delete();
				// Counting what remains after the delete decides whether to prune; pruning
				// rewrites indexes through saveIndex, whose write lock nests inside this one.
				if (getVersions(serviceName, dialect, identifier).size() == 0)
				{
					removeEmptyIdentifier(serviceName, dialect, identifier);
				}
			}

		} finally
		{
			_lock.writeLock().unlock();
		}
		return;
	}

	// //////////////////////////////////////////
	// Private Methods
	// Must be called under lock
	// //////////////////////////////////////////

	private File getIdentifierDirectory(String serviceName, String dialect,
			String identifier, boolean create)
	{
		// The service and dialect levels are resolved first with the same create flag, so creation
		// proceeds from the top down.
		File dialectDir = getDialectDirectory(serviceName, dialect, create);
		// Any request with null or '' will go into the _DEFAULT_ directory
		if (identifier == null || "".equals(identifier)
				|| identifier.equals(serviceName))
		{
			identifier = "_DEFAULT_";
		}
		// Example: for service s, an identifier of s, null or the empty string all map to
		// _DEFAULT_, sharing one directory and one index entry.
		File identifierDir = new File(dialectDir, getHashedDirectoryName(
				dialectDir, "id",
				identifier, create));
		return identifierDir;
	}

	/**
	 * Returns the XML file holding the given policy version, creating it
	 * (and its directory) if requested and not yet present.
	 */
	private File getFile(String serviceName, String dialect,
			String identifier, String version, boolean create)
	{
		if (_logger.isLoggable(Level.FINEST))
		{
			_logger.log(Level.FINEST, "Getting file for version " + version
					+ " of policy with identifier '" + identifier
					+ "' of dialect '" + dialect + "' in service '"
					+ serviceName + "'");
		}

		File identifierDir = getIdentifierDirectory(serviceName, dialect,
				identifier, create);

		// The version string is used directly as the file name, with .xml added.
		File retVal = new File(identifierDir, version
				+ ".xml");
		if (_logger.isLoggable(Level.FINEST))
		{
			_logger.log(Level.FINEST, "File is '" + retVal.getAbsolutePath()
					+ "'");
		}

		// An existing file is returned as it is, so adding a version that already exists
		// overwrites its content.
		if (!retVal.exists())
		{
			if (create)
			{
				try
				{
					_logger.log(Level.FINEST, "Creating file '"
							+ retVal.getAbsolutePath() + "'");
					if (!identifierDir.exists())
					{
						// A failed mkdirs or createNewFile is only logged, and the path is still
						// returned to the caller.
						if (!identifierDir.mkdirs())
						{
							String msg = MsgUtil
									.getString(
											"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
											"unable_to_create_directory",
											new Object[] { identifierDir
													.getAbsolutePath() });
							_logger.logp(Level.SEVERE, this.getClass()
									.getName(), "getFile", msg);
						}
					}

					if (!retVal.createNewFile())
					{
						String msg = MsgUtil
								.getString(
										"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
										"unable_to_create_file",
										new Object[] { retVal
												.getAbsolutePath() });
						_logger.logp(Level.SEVERE, this.getClass().getName(),
								"getFile", msg);
					}
				} catch (IOException e)
				{
					String msg = MsgUtil
							.getString(
									"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
									"unable_to_create_file",
									new Object[] { retVal.getAbsolutePath() });
					_logger.logp(Level.SEVERE, this.getClass().getName(),
							"getFile", msg, e);
				}
			}
		}

		return retVal;
	}

	// @GuardedBy: read lock
	private final File getDialectDirectory(String serviceName, String dialect,
			boolean create)
	{
		// Each level's index lives in its parent directory, so the service directory must be
		// resolved before the dialect name can be looked up.
		File serviceDir = getServiceDirectory(serviceName, create);

		File dialectDir = new File(serviceDir, getHashedDirectoryName(
				serviceDir, "dialect", dialect,
				create));
		return dialectDir;
	}

	// @GuardedBy: read lock
	private final File getServiceDirectory(String serviceName, boolean create)
	{
		// Service names are indexed in the base directory itself under the service prefix.
		String directoryName = getHashedDirectoryName(_baseDirectory,
				"service", serviceName, create);

		File serviceDir = new File(_baseDirectory, directoryName);

		return serviceDir;
	}

	private String getHashedDirectoryName(File baseDirectory, String prefix,
			String value, boolean create)
	{
		// A known value returns its recorded directory name directly.
		Properties index = readIndex(baseDirectory, prefix);

		String hashedValue = index.getProperty(value);

		if (hashedValue == null)
		{
			// For an unknown value a new name is computed; only with create is it recorded, the
			// directory made and the index saved, otherwise it is returned unrecorded and nothing
			// on disk changes.
			hashedValue = createHashValue(value, prefix, index);

			if (create)
			{
				index.setProperty(value, hashedValue);

				// create the new directory
				File newDirectory = new File(baseDirectory, hashedValue);
				newDirectory.mkdirs();

				saveIndex(index, baseDirectory, prefix);
			}
		}

		return hashedValue;
	}

	// @GuardedBy: read lock
	private synchronized Properties readIndex(File baseDirectory, String prefix)
	{
		// Synchronised on this instance; a missing index file yields an empty Properties, which
		// callers treat as a level with no entries.
		Properties index = new Properties();
		File indexFile = new File(baseDirectory, prefix
				+ "-index.dat");
		if (indexFile.exists())
		{
			InputStream inStream = null;
			try
			{
				inStream = new FileInputStream(indexFile);
				// On an I/O error the failure is logged and whatever was loaded, possibly nothing,
				// is returned.
				index.load(inStream);
			} catch (IOException e)
			{
				String msg = MsgUtil
						.getString(
								"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
								"unable_to_read_index",
								new Object[] { baseDirectory.getAbsolutePath() });
				_logger.logp(Level.SEVERE, this.getClass().getName(),
						"readIndex", msg, e);
			} finally
			{
				try
				{
					if (inStream != null)
					{
						inStream.close();
					}
				} catch (IOException e)
				{
					if (_logger.isLoggable(Level.FINEST))
					{
						_logger.log(Level.FINEST,
								"Unable to close input stream for  "
										+ indexFile);
						_logger.log(Level.FINEST,
								"Input stream exception is "
										+ e.getLocalizedMessage());
					}
				}
			}
		}
		return index;
	}

	private void saveIndex(Properties props, File baseDirectory, String prefix)
	{
		// Takes the write lock itself, so callers that already hold it during an add or remove
		// nest reentrantly.
		_lock.writeLock().lock();
		try
		{
			File indexFile = new File(baseDirectory, prefix
					+ "-index.dat");

			// The file is rewritten in full from props each time; an I/O failure is logged and
			// thrown as RTSSRuntimeException.
			if (indexFile.exists() || indexFile.createNewFile())
			{
				try (OutputStream outStream = new FileOutputStream(indexFile))
				{
					props.store(
							outStream,
							//This is the comment in the file.
							"RTSS Index File");
				}
			}
		} catch (IOException e)
		{
			String msg = MsgUtil
					.getString(
							"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
							"unable_to_save_index",
							new Object[] { baseDirectory.getAbsolutePath() });
			_logger.logp(Level.SEVERE, this.getClass().getName(), "saveIndex",
					msg, e);
			throw new RTSSRuntimeException(msg, e);
		} finally
		{
			_lock.writeLock().unlock();
		}
	}

	private void removeIndex(File baseDirectory, String prefix)
	{
		File indexFile = new File(baseDirectory, prefix
				+ "-index.dat");
		// The result of delete is ignored; a missing file leaves nothing to do.
		indexFile.delete();
	}

	// @GuardedBy: read lock
	private List<String> getUnhashedDirectoryNames(File baseDirectory,
			String prefix)
	{
		// Returns the original names, which are the index keys, rather than the directory names,
		// in the key order of the Properties.
		List<String> retVal = new ArrayList<String>();
		Properties index = readIndex(baseDirectory, prefix);

		for (Object thisObj : index.keySet())
		{
			retVal.add((String) thisObj);
		}

		return retVal;
	}

	private String createHashValue(String value, String prefix,
			Properties existingMap)
	{
		// Example: a value whose hashCode is 42 with prefix id gives id-42; if that name is taken,
		// id-43 and then id-44 are tried, and a hashCode of -7 gives id--7.
		String hashedValue = prefix + "-" + value.hashCode();
		int increment = 1;
		while (checkForValueCollision(hashedValue, existingMap))
		{
			if (_logger.isLoggable(Level.FINEST))
			{
				_logger
						.log(
								Level.FINEST,
								"Hashed directory name collision detected, incrementing hash number.");
			}
			hashedValue = prefix + "-" + (value.hashCode() + increment);
			increment++;
		}

		return hashedValue;
	}

	private boolean checkForValueCollision(String value, Properties existingMap)
	{
		// Collisions are checked against the directory names already recorded as index values, not
		// against files on disk, using a linear scan.
		Object thisValue = null;
		for (Iterator iterator = existingMap.values().iterator();
			 iterator.hasNext();)
		{
			thisValue = iterator.next();
			if (thisValue.equals(value))
			{
				return true;
			}
		}
		return false;

	}

	private static class XMLFilter
			implements FileFilter
	{

		/**
		 * Matches the .xml suffix case-sensitively, so a name ending in .XML is not listed as a
		 * version.
		 */
		public boolean accept(File pathname)
		{
			if (pathname.getName().endsWith(
					".xml"))
			{
				return true;
			}
			return false;
		}

	}

}
