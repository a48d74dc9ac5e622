/*
 * Checks the schema setup the Server performs when it is constructed. An empty database gets nine
 * tables and one version row 1.2, and a restart adds nothing. A hand-built 0.1 schema with data is
 * upgraded to 1.2, and an unknown version makes startup fail with DAOException. Every test first
 * drops all tables through TestServer.clean.
 */
package org.evdevia.fancymail.server;

import static org.evdevia.fancymail.server.TestServer.number;
import static org.evdevia.fancymail.server.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.evdevia.fancymail.sms.SMPPChannel;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.aop.DAOException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

class SchemaTest {

	private static final String VERSION = "select count(*) from FANCYMAIL_SCHEMA_VERSION";

	@BeforeEach
	void clean() throws Exception {
		TestServer.clean();
	}

	@Test
	void emptyDatabaseGetsCurrentSchemaOnceOnly() throws Exception {
		TestServer.start().stop();
		// Counts the tables of the current database only.
		assertEquals(9, number("select count(*) from information_schema.tables where table_schema = database()"));
		assertEquals(1, number(VERSION + " where VERSION = '1.2'"));
		// A second start on a current schema must not add another version row.
		TestServer.start().stop();
		assertEquals(1, number(VERSION));
	}

	/**
	 * Rebuilds the 0.1 layout with one sender, mail and recipient row, with IDs 7, 180 and 237, so
	 * the upgrade meets existing IDs.
	 */
	private static void version01() throws Exception {
		sql("create table EMAIL_SENDER (ID int auto_increment primary key, ADDRESS varchar(80) not null, PERSONAL_NAME varchar(80), REPLY_TO varchar(80))",
				"create table EMAIL (ID int auto_increment primary key, SENDER_ID int not null, CREATED datetime not null, SENT datetime,"
						+ " SUBJECT varchar(200) not null, BODY text not null, STATUS int not null, ERROR_COUNT int not null, LAST_ERROR_TEXT varchar(200),"
						+ " foreign key (SENDER_ID) references EMAIL_SENDER (ID))",
				"create table EMAIL_RECIPIENT (ID int auto_increment primary key, EMAIL_ID int not null, ENTITLEMENT int not null,"
						+ " ADDRESS varchar(80) not null, PERSONAL_NAME varchar(80), foreign key (EMAIL_ID) references EMAIL (ID))",
				"create table FANCYMAIL_SCHEMA_VERSION (ID int primary key, VERSION varchar(20) not null, UPDATED datetime not null, COMMENT varchar(256) not null)",
				"insert into FANCYMAIL_SCHEMA_VERSION values (1, '0.1', now(), 'initial')",
				"insert into EMAIL_SENDER (ID, ADDRESS) values (7, 'a@example.org')",
				"insert into EMAIL values (180, 7, now(), null, 'old', 'body', 2, 0, null)",
				"insert into EMAIL_RECIPIENT values (237, 180, 1, 'b@example.org', null)");
	}

	@Test
	void version01IsUpgradedAndIdGeneratorSeeded() throws Exception {
		version01();
		TestServer.start().stop();
		// The seeded value, 300, lies above the highest existing ID, 237.
		assertEquals(300, number("select NEXT_ID from ID_GENERATOR"));
		// The initial row plus four more upgrade rows, the last of which (ID 5) names 1.2.
		assertEquals(5, number(VERSION));
		assertEquals(1, number(VERSION + " where ID = 5 and VERSION = '1.2'"));
		// The SENDING column gained in the upgrade stays null for the mail that already existed.
		assertEquals(0, number("select count(*) from EMAIL where SENDING is not null"));
	}

	@Test
	void upgradeStepsAreCommittedWithoutAutoCommit() throws Exception {
		version01();
		// The first server works on connections with autocommit off; a normal start afterwards
		// must find the 1.2 row it wrote.
		new Server(new MariaDbDataSource(TestServer.URL + "&autocommit=false"), TestServer.settings(), new ServiceRegistry(), new SMPPChannel()).stop();
		TestServer.start().stop();
		assertEquals(1, number(VERSION + " where ID = 5 and VERSION = '1.2'"));
	}

	@Test
	void unknownVersionIsRefused() throws Exception {
		// The version table here is shaped differently, with DESCRIPTION in place of COMMENT, and
		// holds version 9.9.
		sql("create table FANCYMAIL_SCHEMA_VERSION (ID int primary key, VERSION varchar(20) not null, UPDATED datetime not null, DESCRIPTION varchar(256) not null)",
				"insert into FANCYMAIL_SCHEMA_VERSION values (1, '9.9', now(), 'future')");
		assertThrows(DAOException.class, TestServer::start);
	}
}
