/*
 * Stand-in for the maker's schema library interface ISchemaEngine: reads and changes a database's
 * tables on the connection it is given.
 */
package org.evdevia.jdbc2xml.schema;

import java.sql.Connection;
import java.sql.SQLException;

public interface ISchemaEngine {
    void setConnection(Connection connection);

    Connection getConnection();

    /**
     * With createConstraints the indexes and foreign keys are created along with the table.
     */
    void createTable(TableInfo table, boolean createConstraints) throws SQLException;

    /**
     * Throws SQLException when the table does not exist.
     */
    TableInfo fetchTableInfo(String tableName, String schema) throws SQLException;

    void addColumn(TableInfo table, ColumnInfo column) throws SQLException;

    void addIndex(TableInfo table, IndexInfo index) throws SQLException;

    void changeColumn(TableInfo table, String columnName, ColumnInfo column) throws SQLException;

    void commit() throws SQLException;

    void rollback() throws SQLException;
}
