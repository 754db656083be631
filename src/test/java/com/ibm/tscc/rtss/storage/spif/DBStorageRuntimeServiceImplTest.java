/*
 * Runs the shared back-end tests against the database back end, which is selected by writing
 * preferences that turn on useDatabase and name a JNDI data source and a table. Before any test,
 * the JNDI properties point lookups at the stubs/jndi folder, and a SQL script adds a sysibm
 * schema to PostgreSQL. That schema is dropped after all tests only if it did not exist before.
 * The table is dropped after each test, so the next startup creates it again. Extra tests check
 * table creation, the release of connections after failing statements, and startup failure on a
 * missing or unknown data source.
 */
package com.ibm.tscc.rtss.storage.spif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tscc.rtss.exception.RTSSRuntimeException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The database back end on PostgreSQL, through the JNDI DataSource of stubs/jndi.
 */
class DBStorageRuntimeServiceImplTest extends StorageBackendTests {

	/**
	 * The table name is written to the preferences and also used in raw SQL here, so the catalog
	 * lookup and the drops address the same table the back end uses.
	 */
	private static final String TABLE = "RTSS_POLICY_TEST";

	/**
	 * True when the sysibm schema was absent before applyCatalog, so dropCatalog removes only a
	 * schema this class created.
	 */
	private static boolean _catalogCreated;

	private static Connection connect() throws Exception {
		return ((DataSource) new InitialContext().lookup("jdbc.RTSS")).getConnection();
	}

	@BeforeAll
	static void applyCatalog() throws Exception {
		// These properties are set before the first InitialContext is built, because the context
		// factory and its root are read from them when a context is constructed.
		System.setProperty("java.naming.factory.initial", "org.osjava.sj.SimpleContextFactory");
		System.setProperty("org.osjava.sj.root", "stubs/jndi");
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			// The schema is checked before the script runs, since afterwards it always exists.
			_catalogCreated = !st.executeQuery("SELECT 1 FROM information_schema.schemata WHERE schema_name = 'sysibm'").next();
			st.execute(Files.readString(Path.of("stubs/sysibm-on-postgresql.sql")));
		}
	}

	@AfterAll
	static void dropCatalog() throws Exception {
		if (_catalogCreated) {
			try (Connection conn = connect(); Statement st = conn.createStatement()) {
				st.execute("DROP SCHEMA sysibm CASCADE");
			}
		}
		System.clearProperty("java.naming.factory.initial");
		System.clearProperty("org.osjava.sj.root");
	}

	@Override
	void configure() throws Exception {
		writePreferences("Storage.Configuration.Backend", "useDatabase=true");
		writePreferences("Storage.Database.Connection", "dataSource=jdbc.RTSS\ntable=" + TABLE);
	}

	@AfterEach
	void dropTable() throws Exception {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			// IF EXISTS keeps this from failing after a test that has already dropped the table
			// itself.
			st.execute("DROP TABLE IF EXISTS " + TABLE);
		}
	}

	@Test
	void firstStartupCreatesTheTableAndASecondFindsIt() throws Exception {
		// The @BeforeEach startup has already run, so the table must already be listed in
		// SYSIBM.SYSTABLES.
		try (Connection conn = connect();
				PreparedStatement st = conn.prepareStatement("SELECT NAME FROM SYSIBM.SYSTABLES WHERE NAME=?")) {
			st.setString(1, TABLE);
			assertTrue(st.executeQuery().next());
		}

		final List<String> failures = new ArrayList<String>();
		// Collects the message of every SEVERE record that the back end's logger publishes during
		// a second startup, which finds the table already present. Any such message makes the
		// final assertion fail.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.SEVERE) {
					failures.add(record.getMessage());
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger(DBStorageRuntimeServiceImpl.class.getName());
		logger.addHandler(handler);
		try {
			start();
		} finally {
			// The handler is removed in finally, so a throwing start does not leave it on a logger
			// that other tests share.
			logger.removeHandler(handler);
		}
		assertEquals(List.of(), failures);
	}

	private static long backends(Statement st) throws Exception {
		// Counts the server connections to the current database, including the one this statement
		// uses.
		ResultSet results = st.executeQuery("SELECT count(*) FROM pg_stat_activity WHERE datname = current_database()");
		results.next();
		return results.getLong(1);
	}

	@Test
	void failedStatementsCloseTheirConnectionsAndAFailedAddThrows() throws Exception {
		DBStorageRuntimeServiceImpl db = (DBStorageRuntimeServiceImpl) storage;
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			long before = backends(st);
			// Dropping the table makes every following statement of the back end fail.
			st.execute("DROP TABLE " + TABLE);

			assertThrows(RTSSRuntimeException.class, () -> storage.addPolicy(SERVICE, DIALECT, "a", policy("a1")));
			assertNull(storage.getPolicy(SERVICE, DIALECT, "a", "20080305.090407045"));
			assertEquals(List.of(), storage.getDialects(SERVICE));
			// Removals by version, by identifier and by dialect must each return without throwing,
			// even though the table is gone.
			db.doRemovePolicy(SERVICE, DIALECT, "a", "20080305.090407045");
			db.doRemovePolicy(SERVICE, DIALECT, "a", null);
			db.doRemovePolicy(SERVICE, DIALECT, null, null);

			// A closed connection's server process leaves pg_stat_activity shortly after the close.
			for (int i = 0; i < 50 && backends(st) > before; i++) {
				Thread.sleep(100);
			}
			// Equality shows that each failed call released its connection. The loop above waits
			// at most 50 × 100 ms = 5 s for the count to come back down.
			assertEquals(before, backends(st));
		}
	}

	@Test
	void startupWithoutOrWithAnUnknownDataSourceFails() throws Exception {
		// Start must throw both without a dataSource key and with a name that the JNDI root does
		// not bind. Each failed instance is still terminated after the test, because start records
		// it before initialize.
		writePreferences("Storage.Database.Connection", "table=" + TABLE);
		assertThrows(RTSSRuntimeException.class, this::start);
		writePreferences("Storage.Database.Connection", "dataSource=jdbc.UNKNOWN");
		assertThrows(RTSSRuntimeException.class, this::start);
	}
}
