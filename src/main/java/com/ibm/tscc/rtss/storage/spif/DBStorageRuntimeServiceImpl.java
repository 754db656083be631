/*
 * Stores XML policy elements as rows of a relational table, keyed by service name, dialect,
 * identifier and version, and reaches the database through a DataSource found by JNDI. doStartup
 * must run before any other method, because it sets the DataSource and the table name that every
 * query uses, and it checks for the table or creates it. Adds turn the element into bytes with a
 * Transformer, and reads parse those bytes back into a DOM element. An identifier that is null,
 * empty or equal to the service name becomes "_DEFAULT_" in adds, versioned removes, reads and
 * version lookups. A failed add is thrown, while failed removes and reads are only logged and give
 * back empty lists or null.
 */
package com.ibm.tscc.rtss.storage.spif;

import java.io.ByteArrayOutputStream;
import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.exception.RTSSRuntimeException;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.ISecurityServiceContext;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Storage implementation that uses a RDBMS to store policy files.
 * 
 */
public class DBStorageRuntimeServiceImpl extends AbstractStorageRuntimeServiceImpl {
    
    public static final String DBStorageRuntimeServiceImpl_java_sourceCodeID = "$Id: %Z%%M%  %I% %W% %E% %U% %Z% $";
    public static final String DBStorageRuntimeServiceImpl_java_copyright = "Licensed Materials - Property of Example Corp\n5724-S24\n(C) Copyright Example Corp 2008. All Rights Reserved.\nU.S. Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n";
    
    private static final Logger _logger = Logger
    .getLogger(DBStorageRuntimeServiceImpl.class.getName());
    
    /**
     * Names the preference set that holds this storage's connection settings, read once in
     * doStartup.
     */
    private static final ComponentInfo CONNECTION_INFO = new ComponentInfo(
    "Storage", "Database", "Connection");
    
    /**
     * Required key in that preference set: the JNDI name of the DataSource.
     */
    private static final String PROP_DATA_SOURCE = "dataSource";
    /**
     * Optional key in that preference set: replaces the default table name.
     */
    private static final String PROP_TABLE = "table";
    
    /**
     * Set only by doStartup; until then every query method would throw a NullPointerException.
     */
    private DataSource _dataSource;
    /**
     * Shared by all adds; each add makes its own Transformer from it.
     */
    private TransformerFactory xformFactory = TransformerFactory.newInstance();
    /**
     * Default table name, used when the "table" preference is absent, and built straight into
     * every SQL string.
     */
    private String _databaseTable = "RTSS_POLICY";

    /**
     * Reads the connection preferences, looks up the DataSource, picks the table, checks for the
     * table, and only then runs the whenWritable callback, so that callback's writes go to the
     * configured table.
     */
    @Override
    protected void doStartup(WhenWritable whenWritable) {
        // Gets the preferences service by its id; the cast assumes the registered service
        // implements IPreferencesRuntimeService.
        IPreferencesRuntimeService prefService = (IPreferencesRuntimeService) SecurityServiceFactory
        .getRuntimeService("com.ibm.tscc.rtss.prefs.Prefs");
        Properties connectionProps = prefService.getProperties(CONNECTION_INFO);
        
        String dataSourceName = connectionProps.getProperty(PROP_DATA_SOURCE);
        // A missing DataSource name is fatal, and startup stops before any JNDI lookup.
        if (dataSourceName == null) {
            String error = MsgUtil.getString(
            		"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
            		"no_datasource_configured");
            _logger.log(Level.SEVERE, error);
            throw new RTSSRuntimeException(error);
        }
        // Any lookup failure, including a bound object that is not a DataSource (a
        // ClassCastException), is wrapped and thrown with the name that failed.
        try {
            InitialContext context = new InitialContext();
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.log(Level.FINEST, "Getting connection to JNDI DataSource name '" + dataSourceName + "'");
            }
            _dataSource = (DataSource) context.lookup(dataSourceName);
        } catch (Exception e) {
            String error = MsgUtil.getString(
            		"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
            		"unable_to_lookup_datasource",
            		new Object[] { dataSourceName });
            _logger.log(Level.SEVERE, error);
            throw new RTSSRuntimeException(error, e);
        }
        
        // Without a "table" property the default table name stays in place.
        String table = connectionProps.getProperty(PROP_TABLE);
        if (table != null) {
            _databaseTable = table;
        }
        
        // verifyTable logs its failures rather than throwing them; if the table could be neither
        // found nor created, the default policy adds of whenWritable fail instead.
        verifyTable();
        
        whenWritable.run();
    }
    
    /**
     * Works in two phases, each with its own connection closed in a finally block: first it looks
     * for the table name in the SYSIBM.SYSTABLES catalog, then it tries a CREATE TABLE if no
     * matching row came back.
     */
    private void verifyTable() {
        Connection conn = null;
        boolean hasTable = false;
        try {
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.log(Level.FINEST, "Verifying existance of table '" + _databaseTable + "'");
            }
            conn = _dataSource.getConnection();
            PreparedStatement st = conn.prepareStatement("SELECT NAME FROM SYSIBM.SYSTABLES WHERE NAME=?");
            st.setString(1, _databaseTable);
            ResultSet results = st.executeQuery();
            // One matching row is enough; hasTable stays false when there is none and also when
            // the check query fails, so a failed check still leads to a create attempt.
            if (results.next()) {
                hasTable = true;
            }
        } catch (SQLException e) {
            String error = MsgUtil.getString(
            		"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
            		"failure_to_verify_table",
            		new Object[] { _databaseTable });
            _logger.log(Level.SEVERE, error, e);
        } finally {
            if (conn != null) {
                try {
                conn.close();
                } catch (SQLException e) {
                    // don't care
                }
            }
        }
        // A failed create is only logged, so startup goes on and later statements fail against the
        // missing table.
        if (!hasTable) {
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.log(Level.FINEST, "Table '" + _databaseTable + "' does not exist, attempting to create it.");
            }
            try {
                conn = _dataSource.getConnection();
                // The four-column primary key matches the key of every query here, and the column
                // order is the order that doAddPolicy's positional INSERT relies on.
                String sql = "CREATE TABLE " + _databaseTable + " ( " +
                "SERVICENAME VARCHAR(255) NOT NULL, " +
                "DIALECT VARCHAR(255) NOT NULL, " +
                "IDENTIFIER VARCHAR(255) NOT NULL, " +
                "VERSION VARCHAR(20) NOT NULL, " +
                "POLICY XML NOT NULL, " +
                "PRIMARY KEY( SERVICENAME, DIALECT, IDENTIFIER, VERSION ) )";
                Statement st = conn.createStatement();
                st.execute(sql);
                if (_logger.isLoggable(Level.FINEST)) {
                    _logger.log(Level.FINEST, "Table creation succeeded.");
                }
            } catch (SQLException e) {
                String error = MsgUtil.getString(
                		"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
                		"failure_to_create_table",
                		new Object[] { _databaseTable });
                _logger.log(Level.SEVERE, error, e);
            } finally {
                if (conn != null) {
                    try {
                    conn.close();
                    } catch (SQLException e) {
                        // don't care
                    }
                }
            }
        }
    }

    /**
     * Writes one new row holding a fresh version of the policy; every failure is logged and thrown
     * as an RTSSRuntimeException.
     */
    @Override
    public void doAddPolicy(String serviceName, String dialect,
	    String identifier, Element policy) {
	// No column list is given, so the five values must follow the table's column order: service,
	// dialect, identifier, version, policy.
	String insert = "INSERT INTO " + _databaseTable + " VALUES( ?, ?, ?, ?, ? )";
	
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "Adding policy with identifier '" + identifier + "' for service '" + serviceName + "' of dialect '" + dialect + "'");
        }
        
	// For example, identifier "svcA" with serviceName "svcA" is stored as "_DEFAULT_", and so is a
	// null or "" identifier.
	if (identifier == null || "".equals(identifier) || identifier.equals(serviceName)) identifier = "_DEFAULT_";
	
	try (Connection conn = _dataSource.getConnection()) {
	    PreparedStatement prepStatement = conn.prepareStatement(insert);
	    prepStatement.setString(1, serviceName);
	    prepStatement.setString(2, dialect);
	    prepStatement.setString(3, identifier);
	    // Every add gets a fresh version, so older versions of the same identifier stay in the
	    // table. If a row already has the same four key columns, the insert fails, and that
	    // failure is thrown like any other.
	    prepStatement.setString(4, getNewVersion());
	    // Serializes the element into an in-memory byte array and binds it as a binary stream of
	    // exactly that length.
	    Transformer outTransform = xformFactory.newTransformer();
	    Source input = new DOMSource(policy);
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    Result output = new StreamResult(outStream);
	    outTransform.transform(input, output);
	    InputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
	    prepStatement.setBinaryStream(5, inStream, outStream.size());
	    prepStatement.execute();
	    // These calls run only after the insert succeeds; on ByteArrayOutputStream they do
	    // nothing, so the IOException handler is reached only if they were to fail.
	    outStream.flush();
	    outStream.close();
	} catch (SQLException e) {
	    String error = MsgUtil.getString(
	    		"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
	    		"error_adding_policy",
	    		new Object[] { identifier, serviceName, dialect });
	    _logger.log(Level.SEVERE, error, e);
	    throw new RTSSRuntimeException(error, e);
	} catch (TransformerConfigurationException e) {
	    String error = MsgUtil.getString(
	    		"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
	    		"error_adding_policy",
	    		new Object[] { identifier, serviceName, dialect });
	    _logger.log(Level.SEVERE, error, e);
	    throw new RTSSRuntimeException(error, e);
	} catch (TransformerException e) {
	    String error = MsgUtil.getString(
	    		"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
	    		"error_adding_policy",
	    		new Object[] { identifier, serviceName, dialect });
	    _logger.log(Level.SEVERE, error, e);
	    throw new RTSSRuntimeException(error, e);
	} catch (IOException e) {
	    String error = MsgUtil.getString(
	    		"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
	    		"error_adding_policy",
	    		new Object[] { identifier, serviceName, dialect });
	    _logger.log(Level.SEVERE, error, e);
	    throw new RTSSRuntimeException(error, e);
	}
    }

    /**
     * Deletes at one of three scopes, chosen by which arguments are filled: one version, every
     * version of one identifier, or every row of a service and dialect.
     */
    @Override
    public void doRemovePolicy(String serviceName, String dialect,
	    String identifier, String version) {
	// A non-empty version deletes at most one row, because all four key columns are matched.
	if (version != null && !"".equals(version)) {
		String query = "DELETE FROM " + _databaseTable + " WHERE SERVICENAME=? AND DIALECT=? AND IDENTIFIER=? AND VERSION=?";
		// Only this branch maps the identifier to "_DEFAULT_".
		if (identifier == null || "".equals(identifier) || identifier.equals(serviceName)) identifier = "_DEFAULT_";
		try (Connection conn = _dataSource.getConnection()) {
			PreparedStatement st = conn.prepareStatement(query);
			st.setString(1, serviceName);
			st.setString(2, dialect);
			st.setString(3, identifier);
			st.setString(4, version);
			st.execute();
		} catch (SQLException e) {
			String error = MsgUtil.getString(
					"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
					"error_removing_policy",
					new Object[] { version, identifier, serviceName, dialect });
			// Removal failures are logged but not thrown, so the caller gets no signal that
			// nothing was deleted.
			_logger.log(Level.SEVERE, error, e);
		}
	} else {
		// Without a version, the identifier is used as given, so rows stored as "_DEFAULT_" are
		// removed here only when the caller passes "_DEFAULT_" itself.
		if (identifier != null && !"".equals(identifier)) {
			String query = "DELETE FROM " + _databaseTable + " WHERE SERVICENAME=? AND DIALECT=? AND IDENTIFIER=?";
			try (Connection conn = _dataSource.getConnection()) {
				PreparedStatement st = conn.prepareStatement(query);
				st.setString(1, serviceName);
				st.setString(2, dialect);
				st.setString(3, identifier);
				st.execute();
			} catch (SQLException e) {
				String error = MsgUtil.getString(
						"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
						"error_removing_policy_2",
						new Object[] { identifier, serviceName, dialect });
				_logger.log(Level.SEVERE, error, e);
			}
		} else {
			// A null or empty identifier with no version deletes every policy of the service in
			// that dialect.
			String query = "DELETE FROM " + _databaseTable + " WHERE SERVICENAME=? AND DIALECT=?";
			try (Connection conn = _dataSource.getConnection()) {
				PreparedStatement st = conn.prepareStatement(query);
				st.setString(1, serviceName);
				st.setString(2, dialect);
				st.execute();
			} catch (SQLException e) {
				String error = MsgUtil.getString(
						"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
						"error_removing_policy_3",
						new Object[] { serviceName, dialect });
				_logger.log(Level.SEVERE, error, e);
			}
		}
	}
    }

    /**
     * Goes through getVersions, so the "_DEFAULT_" mapping applies, and a failed query, which
     * gives an empty list, reads as false.
     */
    public boolean containsPolicy(String serviceName, String dialect, String identifier) {
	List<String> versions = getVersions(serviceName, dialect, identifier);
	return !versions.isEmpty();
    }

    
    /**
     * Returns an empty list both when the service has no rows and when the query fails.
     */
    public List<String> getDialects(String serviceName) {
	String query = "SELECT DISTINCT DIALECT FROM " + _databaseTable + " WHERE SERVICENAME=?";
	List<String> retVal = performQuery(query, serviceName);
	if (_logger.isLoggable(Level.FINEST)) {
	    _logger.log(Level.FINEST, "Found dialects " + retVal + " for service '" + serviceName + "'");
	}
	return retVal;
    }

    
    /**
     * Returns the identifiers as stored, so default policies show up as "_DEFAULT_".
     */
    public List<String> getIdentifiers(String serviceName, String dialect) {
	String query = "SELECT DISTINCT IDENTIFIER FROM " + _databaseTable + 
        " WHERE SERVICENAME=? AND DIALECT=?";
	List<String> retVal = performQuery(query, serviceName, dialect);
	if (_logger.isLoggable(Level.FINEST)) {
	    _logger.log(Level.FINEST, "Found identifiers " + retVal + " for service '" + serviceName + "' and dialect '" + dialect + "'");
	}
	return retVal;
    }

    
    /**
     * A null version makes the other overload pick the last entry of getVersions.
     */
    public Element getPolicy(String serviceName, String dialect, String identifier) {
	return getPolicy(serviceName, dialect, identifier, null);
    }

    
    /**
     * Returns the root element of the stored policy, or null when no row matches or any step
     * fails; callers cannot tell those cases apart.
     */
    public Element getPolicy(String serviceName, String dialect,
            String identifier, String version) {
    	
        Element retVal = null;
        
        if (identifier == null || "".equals(identifier) || identifier.equals(serviceName)) identifier = "_DEFAULT_";
            
        // Only null starts the lookup; an empty string is sent to the query as is and matches only
        // a row whose version is empty.
        if (version == null) {
            List<String> versions = getVersions(serviceName, dialect, identifier);
            // no stored versions leaves version null, so nothing is returned
            version = versions.isEmpty() ? null : versions.get(versions.size() - 1);
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.log(Level.FINEST, "Selecting latest version of '" + identifier + "' : '" + version + "'");
            }
        }
        if (version != null) {
            String query = "SELECT POLICY FROM " + _databaseTable +
            		   " WHERE SERVICENAME=?" +
            		   " AND DIALECT=?" + 
            		   " AND IDENTIFIER=?" + 
            		   " AND VERSION=?";
            try (Connection conn = _dataSource.getConnection()) {
                PreparedStatement st = conn.prepareStatement(query);
                st.setString(1, serviceName);
                st.setString(2, dialect);
                st.setString(3, identifier);
                st.setString(4, version);
                ResultSet results = st.executeQuery();
                // The primary key allows at most one matching row, so only the first is read.
                if (results.next()) {
                	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setNamespaceAware(true);
                    // do not resolve external entities in stored policies
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setXIncludeAware(false);
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // The parsed document belongs to this call alone, and its root element is what
                    // is returned.
                    Document doc = db.parse(results.getBinaryStream(1));
                    retVal = doc.getDocumentElement();
                }
            } catch (SQLException e) {
                String error = MsgUtil.getString(
                		"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
                		"error_retrieving_policy",
                		new Object[] { identifier, serviceName, dialect });
                _logger.log(Level.SEVERE, error, e);
            } catch (ParserConfigurationException e) {
                String error = MsgUtil.getString(
                		"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
                		"error_retrieving_policy",
                		new Object[] { identifier, serviceName, dialect });
                _logger.log(Level.SEVERE, error, e);
            } catch (SAXException e) {
                String error = MsgUtil.getString(
                		"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
                		"error_retrieving_policy",
                		new Object[] { identifier, serviceName, dialect });
                _logger.log(Level.SEVERE, error, e);
            } catch (IOException e) {
                String error = MsgUtil.getString(
                		"com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
                		"error_retrieving_policy",
                		new Object[] { identifier, serviceName, dialect });
                _logger.log(Level.SEVERE, error, e);
            }
        }
        return retVal;
    }


    
    /**
     * Lists every distinct service name in the table, or an empty list if the query fails.
     */
    public List<String> getServices() {
        String query = "SELECT DISTINCT SERVICENAME FROM " + _databaseTable;
        List<String> retVal = performQuery(query);
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "Found services '" + retVal + "'");
        }
        return retVal;
    }
    
    /**
     * Runs a query whose '?' placeholders are bound in order to the given
     * parameters and returns the first column of every row.
     */
    private List<String> performQuery(String query, String... params) {
    	// Rows read before an SQLException stay in the list, so a failure partway through can
    	// return a partial result instead of an empty one.
    	List<String> retVal = new ArrayList<String>();
        try (Connection conn = _dataSource.getConnection()) {
            PreparedStatement st = conn.prepareStatement(query);
            // JDBC parameters start at 1, so params[0] is bound to the first '?'.
            for (int i = 0; i < params.length; i++) {
                st.setString(i + 1, params[i]);
            }
            ResultSet results = st.executeQuery();
            while (results.next()) {
                retVal.add(results.getString(1));
            }
        } catch (SQLException e) {
            String error = MsgUtil.getString(
                    "com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
                    "error_performing_query",
                    new Object[] { query });
            _logger.log(Level.SEVERE, error, e);
        }
        return retVal;
    }

    /**
     * Returns the stored versions of one identifier in ascending string order; getPolicy treats
     * the last one as the latest.
     */
    public List<String> getVersions(String serviceName, String dialect, String identifier) {
	if (identifier == null || "".equals(identifier) || identifier.equals(serviceName)) identifier = "_DEFAULT_";

	String query = "SELECT DISTINCT VERSION FROM " + _databaseTable + 
            " WHERE SERVICENAME=? AND DIALECT=?" + 
            " AND IDENTIFIER=? ORDER BY VERSION";
	List<String> retVal = performQuery(query, serviceName, dialect, identifier);
	if (_logger.isLoggable(Level.FINEST)) {
	    _logger.log(Level.FINEST, "Found versions " + retVal + " of identifier '" + identifier + "' for service '" + serviceName + " of dialect '" + dialect + "'");
	}
	// Sorts by String order, the same as the SQL ORDER BY gives for a VARCHAR column in most
	// collations, so for example "10" comes before "9".
	Collections.sort(retVal);
	return retVal;
    }

    
    /**
     * Does nothing; the shown code reads the connection settings only in doStartup.
     */
    @Override
    public void refresh(ISecurityServiceContext ssContext) {
        // nothing to do
    }

    
    /**
     * Also does nothing, so a changed DataSource or table preference takes effect only on the next
     * startup.
     */
    public void reloadConfiguration() {
        // nothing to do
    }

}
