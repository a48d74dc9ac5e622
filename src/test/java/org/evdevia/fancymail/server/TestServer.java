/*
 * Helpers shared by the server tests, all working on the MariaDB database that URL names. clean
 * drops every table, and settings loads server.properties from the working directory and applies
 * key=value overrides. start builds a Server, while sql and number run raw statements and
 * single-value queries, each on its own connection. Tests call clean before start so that the
 * Server meets an empty database.
 */
package org.evdevia.fancymail.server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.evdevia.fancymail.sms.ISMSChannel;
import org.evdevia.fancymail.sms.SMPPChannel;
import org.evdevia.svc.api.ServiceRegistry;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Starts a Server on the test database, which the system property test.db.url names.
 */
final class TestServer {

	/**
	 * This default is used when the system property is unset.
	 */
	static final String URL = System.getProperty("test.db.url",
			"jdbc:mariadb://localhost:3306/mailserver_test?user=mailserver&password=mailserver");

	private TestServer() {
	}

	static DataSource dataSource() throws Exception {
		return new MariaDbDataSource(URL);
	}

	/**
	 * Drops every table of the test database.
	 */
	static void clean() throws Exception {
		try (Connection c = dataSource().getConnection(); Statement s = c.createStatement()) {
			// group_concat joins all table names with commas, so a single DROP TABLE removes them
			// all; with no tables it gives null.
			ResultSet rs = s.executeQuery("select group_concat(table_name) from information_schema.tables where table_schema = database()");
			rs.next();
			// Turns foreign key checks off for this session, so tables referenced by others can be
			// dropped in any order.
			s.execute("set foreign_key_checks = 0");
			if (rs.getString(1) != null)
				s.execute("drop table " + rs.getString(1));
		}
	}

	/**
	 * server.properties with the given key=value overrides.
	 */
	static Properties settings(String... overrides) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("server.properties")) {
			settings.load(in);
		}
		for (String o : overrides)
			settings.setProperty(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
		return settings;
	}

	static Server start(String... overrides) throws Exception {
		// Uses an empty registry and the SMPPChannel class on the classpath.
		return new Server(dataSource(), settings(overrides), new ServiceRegistry(), new SMPPChannel());
	}

	static Server start(ServiceRegistry registry, ISMSChannel smpp, String... overrides) throws Exception {
		return new Server(dataSource(), settings(overrides), registry, smpp);
	}

	static void sql(String... statements) throws Exception {
		try (Connection c = dataSource().getConnection(); Statement s = c.createStatement()) {
			for (String statement : statements)
				s.execute(statement);
		}
	}

	static long number(String query) throws Exception {
		try (Connection c = dataSource().getConnection(); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery(query);
			// Reads column one of the first row; getLong gives 0 for SQL NULL, and a query
			// returning no rows throws.
			rs.next();
			return rs.getLong(1);
		}
	}
}
