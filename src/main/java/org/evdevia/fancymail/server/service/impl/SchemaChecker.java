/*
 * Brings the FancyMail database schema up to the version this code expects, tracking applied
 * versions in the FANCYMAIL_SCHEMA_VERSION history table. provideDatasource opens a connection,
 * hands it to the schema engine and runs checkSchema. checkSchema finds or creates the history
 * table and reads the version in its highest-ID row. It then either builds the whole current
 * schema in one step or applies each later migration in order. Each step records a history row and
 * commits on its own, and a failure rolls back only the step that was running. The schema engine's
 * connection and the detected comment column name are state shared by all steps, so both must be
 * set before any step runs.
 */
package org.evdevia.fancymail.server.service.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import javax.sql.DataSource;

import org.evdevia.jdbc2xml.schema.ColumnInfo;
import org.evdevia.jdbc2xml.schema.ForeignKeyInfo;
import org.evdevia.jdbc2xml.schema.ISchemaEngine;
import org.evdevia.jdbc2xml.schema.IndexInfo;
import org.evdevia.jdbc2xml.schema.PrimaryKeyInfo;
import org.evdevia.jdbc2xml.schema.TableInfo;
import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.jdbc.JdbcDAOSupport;
import org.evdevia.util.aop.jdbc.JdbcPreparedStatementAction;
import org.evdevia.util.aop.jdbc.JdbcStatementAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schema definitions go through the ISchemaEngine, while plain SQL reads and inserts use the
 * JdbcDAOSupport helpers.
 */
public class SchemaChecker extends JdbcDAOSupport {
    /**
     * The fresh-install path records this value, and checkSchema accepts only this value once the
     * migration chain has finished.
     */
    private static final String CURRENT_VERSION = "1.2"; // Always increment on schema change
    private static final Logger log = LoggerFactory.getLogger(SchemaChecker.class);
    private static final String SCHEMA_VERSION_TABLE = "FANCYMAIL_SCHEMA_VERSION";

    private final ISchemaEngine schemaEngine;
    /**
     * Name of the history table's free-text column, written by saveVersion. checkSchema switches
     * it to COMMENT for older history tables, and that detection must happen before the first
     * saveVersion call.
     */
    private String commentColumnName = "DESCRIPTION";

    public SchemaChecker(ISchemaEngine schemaEngine) {
        super();
        this.schemaEngine = schemaEngine;
    }

    /**
     * Returns whatever connection provideDatasource last gave the schema engine, so nothing here
     * works before that call.
     */
    @Override
    protected Connection getConnection() {
        return schemaEngine.getConnection();
    }

    /**
     * Builds the four-column history table with ID as primary key. It commits at once, so the
     * table survives even if a later step in checkSchema rolls back.
     */
    private TableInfo createSchemaVersionTable() throws SQLException {
        log.info("Creating table [" + SCHEMA_VERSION_TABLE + "].");
        final TableInfo schemaVersion = new TableInfo(SCHEMA_VERSION_TABLE);
        schemaVersion.addColumn(new ColumnInfo("ID", Types.INTEGER, 6, null, false, null));
        schemaVersion.addColumn(new ColumnInfo("VERSION", Types.VARCHAR, 20, null, false, null));
        schemaVersion.addColumn(new ColumnInfo("UPDATED", Types.TIMESTAMP, null, null, false, null));
        schemaVersion.addColumn(new ColumnInfo("DESCRIPTION", Types.VARCHAR, 256, null, false, null));
        schemaVersion.setPrimaryKey(new PrimaryKeyInfo(SCHEMA_VERSION_TABLE + "_PK", "ID"));
        schemaEngine.createTable(schemaVersion, true);
        schemaEngine.commit();
        if (log.isDebugEnabled())
            log.debug("Successfully created table [" + SCHEMA_VERSION_TABLE + "].");
        return schemaVersion;
    }

    /**
     * Returns null both when the query yields no row and when MAX(ID) is SQL NULL, as it is for an
     * empty table. getInt reports SQL NULL as 0, so wasNull is what tells an empty table apart
     * from a real maximum of 0.
     */
    private Integer getMaxIdFromTable(String table) {
        return performWithStatement(new JdbcStatementAction<Integer>() {
            @Override
            public Integer perform(Statement statement) throws Exception {
                final ResultSet rs = statement.executeQuery("select MAX(ID) from " + table);
                if (rs.next()) {
                    int v = rs.getInt(1);
                    if (rs.wasNull())
                        return null;
                    return v;
                }
                return null;
            }
        });
    }

    /**
     * A null result means the history table has no rows, which checkSchema treats as a fresh
     * install.
     */
    private Integer getLastId() {
        if (log.isDebugEnabled())
            log.debug("Fetching last schema version Id from [" + SCHEMA_VERSION_TABLE + "]...");
        final Integer ret = getMaxIdFromTable(SCHEMA_VERSION_TABLE);
        if (log.isDebugEnabled())
            log.debug("Last schema version Id from [" + SCHEMA_VERSION_TABLE + "] is [" + ret + "].");
        return ret;
    }

    /**
     * Returns null if no history row has the given ID. The ID normally comes from getLastId, so
     * such a row exists.
     */
    private String getLastVersion(final int lastId) {
        if (log.isDebugEnabled())
            log.debug("Fetching last schema version from [" + SCHEMA_VERSION_TABLE + "]...");
        final String ret = performWithPreparedStatement("select VERSION from " + SCHEMA_VERSION_TABLE + " where ID=?",
                new JdbcPreparedStatementAction<String>() {
                    @Override
                    public String perform(PreparedStatement statement) throws Exception {
                        statement.setInt(1, lastId);
                        ResultSet rs = statement.executeQuery();
                        if (!rs.next())
                            return null;
                        return rs.getString(1);
                    }
                });
        log.info("Last schema version from [" + SCHEMA_VERSION_TABLE + "] is [" + ret + "].");
        return ret;
    }

    /**
     * Stamps the row with the JVM clock at call time. The insert is not committed here, because
     * each caller commits after it.
     */
    private void saveVersion(final int id, final String version, final String comment) {
        final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        performWithPreparedStatement("insert into " + SCHEMA_VERSION_TABLE + "(ID,VERSION,UPDATED," + commentColumnName
                + ") values (?,?,?,?)", new JdbcPreparedStatementAction<Void>() {
            @Override
            public Void perform(PreparedStatement statement) throws Exception {
                statement.setInt(1, id);
                statement.setString(2, version);
                statement.setTimestamp(3, timestamp);
                statement.setString(4, comment);
                statement.executeUpdate();
                return null;
            }
        });
    }

    /**
     * Creates the one-column ID_GENERATOR table with NEXT_ID as its primary key but inserts no
     * row. Only update_0_2 seeds it, and only when existing data is found.
     */
    private void createIdGenerator() throws SQLException {
        final TableInfo idGenerator = new TableInfo("ID_GENERATOR");
        idGenerator.setColumns(Arrays.asList(new ColumnInfo("NEXT_ID", Types.BIGINT, 20, null, false, null)));
        idGenerator.setPrimaryKey(new PrimaryKeyInfo("ID_GENERATOR_PK", "NEXT_ID"));
        schemaEngine.createTable(idGenerator, true);
    }

    /**
     * Used when the history is empty. It creates the email tables directly in their post-0.2
     * layout, then calls the same helpers the 1.0, 1.1 and 1.2 updates use, so a fresh database
     * ends up the same shape as a migrated one. The order matters: EMAIL must exist before
     * createAttachmentTable_1_1 and addSendDiagnostics_1_2 read it back, and SMS must exist before
     * addSendDiagnostics_1_2 alters it.
     */
    private String initialize_current_1_2(int id) throws SQLException {
        log.info("Creating schema version [{}]...", CURRENT_VERSION);

        createIdGenerator();

        {
            final TableInfo emailSender = new TableInfo("EMAIL_SENDER");
            emailSender.addColumn(new ColumnInfo("ID", Types.INTEGER, 18, null, false, null));
            emailSender.addColumn(new ColumnInfo("ADDRESS", Types.VARCHAR, 80, null, false, null));
            emailSender.addColumn(new ColumnInfo("PERSONAL_NAME", Types.VARCHAR, 80, null, true, null));
            emailSender.addColumn(new ColumnInfo("REPLY_TO", Types.VARCHAR, 80, null, true, null));
            emailSender.setPrimaryKey(new PrimaryKeyInfo("EMAIL_SENDER_PK", "ID"));
            // The unique index allows only one sender row per address.
            emailSender.addIndex(new IndexInfo("EMAIL_SENDER_ADDRESS_IDX", "ADDRESS", true, null));

            schemaEngine.createTable(emailSender, true);
        }

        {
            final TableInfo email = new TableInfo("EMAIL");
            email.addColumn(new ColumnInfo("ID", Types.INTEGER, 20, null, false, null));
            email.addColumn(new ColumnInfo("SENDER_ID", Types.INTEGER, 18, null, false, null));
            email.addColumn(new ColumnInfo("CREATED", Types.TIMESTAMP, null, null, false, null));
            email.addColumn(new ColumnInfo("SENT", Types.TIMESTAMP, null, null, true, null));
            email.addColumn(new ColumnInfo("SUBJECT", Types.VARCHAR, 200, null, false, null));
            email.addColumn(new ColumnInfo("BODY", Types.LONGVARCHAR, 65535, null, false, null));
            email.addColumn(new ColumnInfo("STATUS", Types.INTEGER, 6, null, false, null));
            email.addColumn(new ColumnInfo("ERROR_COUNT", Types.INTEGER, 6, null, false, null));
            email.addColumn(new ColumnInfo("LAST_ERROR_TEXT", Types.VARCHAR, 200, null, true, null));
            email.setPrimaryKey(new PrimaryKeyInfo("EMAIL_PK", "ID"));
            email.addIndex(new IndexInfo("EMAIL_CREATED_IDX", "CREATED", false, null));
            email.addIndex(new IndexInfo("EMAIL_SENT_IDX", "SENT", false, null));
            email.addIndex(new IndexInfo("EMAIL_STATUS_IDX", "STATUS", false, null));
            // The composite index is given as one comma-separated column string, SENDER_ID
            // followed by CREATED.
            email.addIndex(new IndexInfo("EMAIL_SENDER_IDX", "SENDER_ID,CREATED", false, null));
            // This foreign key needs EMAIL_SENDER, which is why that table is created in the block
            // above.
            email.addForeignKey(new ForeignKeyInfo("EMAIL_EMAIL_SENDER_FK", "SENDER_ID", "EMAIL_SENDER", "ID"));

            schemaEngine.createTable(email, true);
        }

        {
            final TableInfo emailRecipient = new TableInfo("EMAIL_RECIPIENT");
            emailRecipient.addColumn(new ColumnInfo("ID", Types.INTEGER, 18, null, false, null));
            emailRecipient.addColumn(new ColumnInfo("EMAIL_ID", Types.INTEGER, 18, null, false, null));
            emailRecipient.addColumn(new ColumnInfo("ENTITLEMENT", Types.INTEGER, 2, null, false, null));
            emailRecipient.addColumn(new ColumnInfo("ADDRESS", Types.VARCHAR, 80, null, false, null));
            emailRecipient.addColumn(new ColumnInfo("PERSONAL_NAME", Types.VARCHAR, 80, null, true, null));
            emailRecipient.setPrimaryKey(new PrimaryKeyInfo("EMAIL_RECIPIENT_PK", "ID"));
            emailRecipient
                    .addIndex(new IndexInfo("EMAIL_RECIPIENT_ADDRESS_IDX", "ADDRESS", false, null));
            // This foreign key needs EMAIL, so this block must run after the EMAIL block.
            emailRecipient.addForeignKey(new ForeignKeyInfo("EMAIL_RECIPIENT_EMAIL_FK", "EMAIL_ID", "EMAIL", "ID"));

            schemaEngine.createTable(emailRecipient, true);
        }

        {
            // SMS feature
            createSmsTables_1_0();
        }

        {
            // Attachments
            createAttachmentTable_1_1();
        }

        {
            // Send diagnostics
            addSendDiagnostics_1_2();
        }

        // A fresh install writes a single history row, with ID 1 when called from checkSchema,
        // since id starts at 0 and is incremented once. It stamps CURRENT_VERSION rather than the
        // versions of the individual steps.
        saveVersion(
                id,
                CURRENT_VERSION,
                "Initially create tables EMAIL_SENDER, EMAIL, EMAIL_RECIPIENT, EMAIL_ATTACHMENT, SMS_SENDER, SMS, SMS_RECIPIENT and ID_GENERATOR.");
        schemaEngine.commit();
        log.info("Successfully created schema version [{}].", CURRENT_VERSION);
        return CURRENT_VERSION;
    }

    /**
     * Mirrors the email tables for SMS. Creation order follows the foreign keys: SMS_SENDER, then
     * SMS, then SMS_RECIPIENT. It does not commit, leaving that to its callers.
     */
    private void createSmsTables_1_0() throws SQLException {
        {
            final TableInfo smsSender = new TableInfo("SMS_SENDER");
            smsSender.addColumn(new ColumnInfo("ID", Types.INTEGER, 18, null, false, null));
            smsSender.addColumn(new ColumnInfo("SOURCE_NUMBER", Types.VARCHAR, 20, null, false, null));
            smsSender.addColumn(new ColumnInfo("PERSONAL_NAME", Types.VARCHAR, 80, null, true, null));
            smsSender.setPrimaryKey(new PrimaryKeyInfo("SMS_SENDER_PK", "ID"));
            smsSender.addIndex(new IndexInfo("SMS_SENDER_SOURCE_NUMBER_IDX", "SOURCE_NUMBER", true, null));

            schemaEngine.createTable(smsSender, true);
        }

        {
            final TableInfo sms = new TableInfo("SMS");
            sms.addColumn(new ColumnInfo("ID", Types.INTEGER, 20, null, false, null));
            sms.addColumn(new ColumnInfo("SENDER_ID", Types.INTEGER, 18, null, false, null));
            sms.addColumn(new ColumnInfo("CREATED", Types.TIMESTAMP, null, null, false, null));
            sms.addColumn(new ColumnInfo("SENT", Types.TIMESTAMP, null, null, true, null));
            sms.addColumn(new ColumnInfo("TEXT", Types.VARCHAR, 255, null, false, null));
            sms.addColumn(new ColumnInfo("STATUS", Types.INTEGER, 6, null, false, null));
            sms.addColumn(new ColumnInfo("ERROR_COUNT", Types.INTEGER, 6, null, false, null));
            sms.addColumn(new ColumnInfo("LAST_ERROR_TEXT", Types.VARCHAR, 200, null, true, null));
            sms.setPrimaryKey(new PrimaryKeyInfo("SMS_PK", "ID"));
            sms.addIndex(new IndexInfo("SMS_CREATED_IDX", "CREATED", false, null));
            sms.addIndex(new IndexInfo("SMS_SENT_IDX", "SENT", false, null));
            sms.addIndex(new IndexInfo("SMS_STATUS_IDX", "STATUS", false, null));
            sms.addIndex(new IndexInfo("SMS_SENDER_IDX", "SENDER_ID,CREATED", false, null));
            sms.addForeignKey(new ForeignKeyInfo("SMS_SMS_SENDER_FK", "SENDER_ID", "SMS_SENDER", "ID"));

            schemaEngine.createTable(sms, true);
        }

        {
            final TableInfo smsRecipient = new TableInfo("SMS_RECIPIENT");
            smsRecipient.addColumn(new ColumnInfo("ID", Types.INTEGER, 18, null, false, null));
            smsRecipient.addColumn(new ColumnInfo("SMS_ID", Types.INTEGER, 18, null, false, null));
            smsRecipient.addColumn(new ColumnInfo("DEST_NUMBER", Types.VARCHAR, 20, null, false, null));
            smsRecipient.addColumn(new ColumnInfo("PERSONAL_NAME", Types.VARCHAR, 80, null, true, null));
            smsRecipient.setPrimaryKey(new PrimaryKeyInfo("SMS_RECIPIENT_PK", "ID"));
            smsRecipient.addIndex(new IndexInfo("SMS_RECIPIENT_DEST_NUMBER_IDX", "DEST_NUMBER", false, null));
            smsRecipient.addForeignKey(new ForeignKeyInfo("SMS_RECIPIENT_EMAIL_FK", "SMS_ID", "SMS", "ID"));

            schemaEngine.createTable(smsRecipient, true);
        }

    }

    /**
     * Reads EMAIL's live ID column back from the database and copies its type and precision into
     * EMAIL_ID. This keeps the foreign-key column matching whatever ID became, for example INTEGER
     * 20 after update_0_2. EMAIL must already exist.
     */
    private void createAttachmentTable_1_1() throws SQLException {
        final TableInfo email = schemaEngine.fetchTableInfo("EMAIL", null);
        final ColumnInfo idColumn = email.getColumnInfo("ID");

        final TableInfo attachment = new TableInfo("EMAIL_ATTACHMENT");
        attachment.addColumn(new ColumnInfo("ID", Types.INTEGER, 20, null, false, null));
        attachment.addColumn(new ColumnInfo("EMAIL_ID", idColumn.getType(), idColumn.getPrecision(), null, false, null));
        attachment.addColumn(new ColumnInfo("MIME_TYPE", Types.VARCHAR, 40, null, false, null));
        attachment.addColumn(new ColumnInfo("PRETTY_NAME", Types.VARCHAR, 255, null, false, null));
        // CONTENT is a non-nullable BLOB, so every attachment row must carry content.
        attachment.addColumn(new ColumnInfo("CONTENT", Types.BLOB, null, null, false, null));
        attachment.setPrimaryKey(new PrimaryKeyInfo("EMAIL_ATT_PK", "ID"));
        attachment.addForeignKey(new ForeignKeyInfo("EMAIL_ATT_EMAIL_FK", "EMAIL_ID", "EMAIL", "ID"));
        schemaEngine.createTable(attachment, true);
    }

    /**
     * Alters EMAIL and SMS in place rather than recreating them. Both new columns are nullable, so
     * existing rows stay valid without a default. SMS must already exist, so this runs after
     * createSmsTables_1_0.
     */
    private void addSendDiagnostics_1_2() throws SQLException {
        final TableInfo email = schemaEngine.fetchTableInfo("EMAIL", null);
        schemaEngine.addColumn(email, new ColumnInfo("SENDING", Types.TIMESTAMP, null, null, true, null));
        schemaEngine.addColumn(email, new ColumnInfo("LAST_ERROR_EXCEPTION", Types.VARCHAR, 256, null, true, null));
        schemaEngine.addIndex(email, new IndexInfo("EMAIL_SENDING_IDX", "SENDING", false, null));

        final TableInfo sms = schemaEngine.fetchTableInfo("SMS", null);
        schemaEngine.addColumn(sms, new ColumnInfo("SENDING", Types.TIMESTAMP, null, null, true, null));
        schemaEngine.addColumn(sms, new ColumnInfo("LAST_ERROR_EXCEPTION", Types.VARCHAR, 256, null, true, null));
        schemaEngine.addIndex(sms, new IndexInfo("SMS_SENDING_IDX", "SENDING", false, null));
    }

    /**
     * Migrates the email tables off their own ID generation and onto ID_GENERATOR. It seeds the
     * generator above the largest ID found in any of the three tables, so new IDs do not collide
     * with existing rows.
     */
    private String update_0_2(int id) throws SQLException {
        log.info("Updating schema to version [0.2]...");

        // Determine current MAX(ID) to seed ID_GENERATOR
        Integer maxId = getMaxIdFromTable("EMAIL");
        final Integer maxRecipientId = getMaxIdFromTable("EMAIL_RECIPIENT");
        final Integer maxSenderId = getMaxIdFromTable("EMAIL_SENDER");
        // Takes the largest of the three maxima, treating null as an empty table. For example,
        // EMAIL empty (null), EMAIL_RECIPIENT 40 and EMAIL_SENDER 7 give 40: first null is
        // replaced by 40, then 7 is not larger.
        if (maxId == null || ((maxRecipientId != null) && maxRecipientId > maxId))
            maxId = maxRecipientId;
        if (maxId == null || ((maxSenderId != null) && maxSenderId > maxId))
            maxId = maxSenderId;

        // Redefine ID columns of EMAIL_SENDER, EMAIL, EMAIL_RECIPIENT as plain NOT NULL integers
        final TableInfo emailSender = schemaEngine.fetchTableInfo("EMAIL_SENDER", null);
        // Each ID column is redefined as a NOT NULL INTEGER of precision 20, which the history
        // comment describes as removing auto_increment.
        schemaEngine.changeColumn(emailSender, "ID", new ColumnInfo("ID", Types.INTEGER, 20, null, false, null));

        final TableInfo email = schemaEngine.fetchTableInfo("EMAIL", null);
        schemaEngine.changeColumn(email, "ID", new ColumnInfo("ID", Types.INTEGER, 20, null, false, null));

        final TableInfo emailRecipient = schemaEngine.fetchTableInfo("EMAIL_RECIPIENT", null);
        schemaEngine.changeColumn(emailRecipient, "ID", new ColumnInfo("ID", Types.INTEGER, 20, null, false, null));

        createIdGenerator();

        // If all three tables are empty, ID_GENERATOR is left without a row.
        if (maxId != null) {
            // Integer division rounds up to the next multiple of 100 strictly above the maximum:
            // 1234 gives 1300, 1300 gives 1400, and 0 gives 100.
            final int maxIdFinal = ((maxId + 100) / 100) * 100;
            log.info("Setting next ID of ID_GENARATOR to [" + maxIdFinal + "].");
            performWithPreparedStatement("insert into ID_GENERATOR (NEXT_ID) values(?)",
                    new JdbcPreparedStatementAction<Void>() {
                        @Override
                        public Void perform(PreparedStatement statement) throws Exception {
                            statement.setInt(1, maxIdFinal);
                            statement.executeUpdate();
                            return null;
                        }
                    });
        }
        saveVersion(
                id,
                "0.2",
                "Remove auto_increment from EMAIL_SENDER, EMAIL and EMAIL_RECIPIENT, add table ID_GENERATOR.");
        schemaEngine.commit();
        log.info("Successfully updated schema to version [0.2].");
        return "0.2";
    }

    // SMS feature
    private String update_1_0(int id) throws SQLException {
        // Each update_X method runs its step, records its history row, commits, and returns the
        // new version string, which is the value the next check in checkSchema's chain compares
        // against.
        log.info("Updating schema to version [1.0]...");

        createSmsTables_1_0();

        saveVersion(id, "1.0", "Adding tables SMS, SMS_SENDER, SMS_RECIPIENT");
        schemaEngine.commit();
        log.info("Successfully updated schema to version [1.0].");
        return "1.0";
    }

    /**
     * Requires EMAIL to exist, because createAttachmentTable_1_1 copies its ID column definition.
     */
    private String update_1_1(int id) throws SQLException {
        log.info("Updating schema to version [1.1]...");

        createAttachmentTable_1_1();

        saveVersion(id, "1.1", "Adding tables EMAIL_ATTACHMENT");
        schemaEngine.commit();
        log.info("Successfully updated schema to version [1.1].");
        return "1.1";
    }

    /**
     * Requires both EMAIL and SMS, so a database can only reach this step after 1.0 has created
     * the SMS tables.
     */
    private String update_1_2(int id) throws SQLException {
        log.info("Updating schema to version [1.2]...");

        addSendDiagnostics_1_2();

        saveVersion(id, "1.2", "Adding columns SENDING and LAST_ERROR_EXCEPTION to EMAIL and SMS");
        schemaEngine.commit();
        log.info("Successfully updated schema to version [1.2].");
        return "1.2";
    }

    /**
     * Decides between a fresh install and an upgrade, then runs the matching steps. The local id
     * tracks the next history row ID across every step applied in this call.
     */
    private void checkSchema() throws SQLException {
        // Check that schema history table exists
        TableInfo schemaVersion = null;
        try {
            if (log.isDebugEnabled())
                log.debug("Checking for table [" + SCHEMA_VERSION_TABLE + "]...");
            // Any SQLException here, not only a missing table, is taken to mean the table is
            // absent and leads to an attempt to create it.
            schemaVersion = schemaEngine.fetchTableInfo(SCHEMA_VERSION_TABLE, null);
            if (log.isDebugEnabled())
                log.debug("Table [" + SCHEMA_VERSION_TABLE + "] exists.");
        } catch (SQLException e) {
            if (log.isDebugEnabled())
                log.debug("Table [" + SCHEMA_VERSION_TABLE + "] has not been found", e);
        }
        Integer lastId;
        if (schemaVersion == null) {
            schemaVersion = createSchemaVersionTable();
            lastId = null;
        } else {
            // Older history tables have a COMMENT column instead of DESCRIPTION, so later inserts
            // are redirected to that column.
            if (schemaVersion.getColumnInfo("COMMENT") != null) {
                log.info("Detected pre 1.0.0 database history table, using COMMENT as DESCRIPTION column.");
                commentColumnName = "COMMENT";
            }
            // Get last ID from SCHEMA_VERSION_TABLE
            lastId = getLastId();
        }

        // Get last saved version
        String lastVersion = null;
        int id;
        // New rows continue from the highest existing ID, so the history stays ordered by ID.
        if (lastId != null) {
            lastVersion = getLastVersion(lastId);
            id = lastId;
        } else {
            id = 0;
        }

        // Ok - now lets see, what we can update
        try {
            // A null version means either a newly created history table or an empty one, and both
            // trigger a full install.
            if (lastVersion == null) {
                id++;
                lastVersion = initialize_current_1_2(id);
            } else {
                // The checks are separate ifs, not else-ifs, so one call climbs the whole chain.
                // For example, a 0.1 database with last ID 3 passes through 0.2, 1.0, 1.1 and 1.2,
                // writing rows 4 to 7 and committing after each.
                if (lastVersion.equals("0.1")) {
                    id++;
                    lastVersion = update_0_2(id);
                }
                if (lastVersion.equals("0.2")) {
                    id++;
                    lastVersion = update_1_0(id);
                }
                if (lastVersion.equals("1.0")) {
                    id++;
                    lastVersion = update_1_1(id);
                }
                if (lastVersion.equals("1.1")) {
                    id++;
                    lastVersion = update_1_2(id);
                }
            }
            // A version the chain does not handle, such as one newer than CURRENT_VERSION, stays
            // unchanged and fails here.
            if (!CURRENT_VERSION.equals(lastVersion))
                throw new DAOException("fancymail schema has unknown version [" + lastVersion + "]");
            log.info("Schema version is now [" + lastVersion + "] and up to date.");
        } catch (Throwable e) {
            // Only uncommitted work from the step that failed is undone. Earlier steps have
            // already committed, so a rerun resumes from the last recorded version.
            schemaEngine.rollback();
            throw e;
        }
    }

    /**
     * Opens a connection and gives it to the engine for the duration of the check, closing it
     * afterwards. SQLExceptions are wrapped in DAOException, while the DAOException thrown for an
     * unknown version passes through unchanged.
     */
    public void provideDatasource(DataSource dataSource) {
        try {
            try (final Connection conn = dataSource.getConnection()) {
                this.schemaEngine.setConnection(conn);
                checkSchema();
            }
        } catch (SQLException e) {
            throw new DAOException("Error checking fancymail DB schema", e);
        }
    }
}
