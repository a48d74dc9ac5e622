/*
 * Stand-in for the maker's schema library: the MariaDB implementation of ISchemaEngine. Tables are
 * read through DatabaseMetaData and changed with DDL on the connection it is given.
 */
package org.evdevia.jdbc2xml.schema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class MariaDBSchemaEngine implements ISchemaEngine {

    private Connection connection;

    @Override
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    private void execute(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static String typeOf(ColumnInfo column) throws SQLException {
        switch (column.getType()) {
        case Types.INTEGER:
            return column.getPrecision() == null ? "INT" : "INT(" + column.getPrecision() + ")";
        case Types.BIGINT:
            return "BIGINT";
        case Types.VARCHAR:
            return "VARCHAR(" + column.getPrecision() + ")";
        case Types.TIMESTAMP:
            return "DATETIME";
        case Types.LONGVARCHAR:
            return "TEXT";
        case Types.BLOB:
            return "LONGBLOB";
        default:
            throw new SQLException("Unsupported column type [" + column.getType() + "] of column [" + column.getName() + "]");
        }
    }

    private static String definition(ColumnInfo column) throws SQLException {
        return column.getName() + " " + typeOf(column) + (column.isNullable() ? " NULL" : " NOT NULL")
                + (column.getDefaultValue() == null ? "" : " DEFAULT " + column.getDefaultValue());
    }

    @Override
    public void createTable(TableInfo table, boolean createConstraints) throws SQLException {
        List<String> parts = new ArrayList<String>();
        for (ColumnInfo column : table.getColumns())
            parts.add(definition(column));
        if (table.getPrimaryKey() != null)
            parts.add("CONSTRAINT " + table.getPrimaryKey().getName() + " PRIMARY KEY (" + table.getPrimaryKey().getColumns() + ")");
        if (createConstraints) {
            for (IndexInfo index : table.getIndexes())
                parts.add((index.isUnique() ? "UNIQUE INDEX " : "INDEX ") + index.getName() + " (" + index.getColumns() + ")");
            for (ForeignKeyInfo fk : table.getForeignKeys())
                parts.add("CONSTRAINT " + fk.getName() + " FOREIGN KEY (" + fk.getColumns() + ") REFERENCES " + fk.getForeignTable() + " ("
                        + fk.getForeignColumns() + ")");
        }
        execute("CREATE TABLE " + table.getName() + " (" + String.join(", ", parts) + ")");
    }

    @Override
    public TableInfo fetchTableInfo(String tableName, String schema) throws SQLException {
        TableInfo ret = new TableInfo(tableName);
        try (ResultSet rs = connection.getMetaData().getColumns(schema == null ? connection.getCatalog() : schema, null, tableName, null)) {
            while (rs.next()) {
                ret.addColumn(new ColumnInfo(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
                        null, rs.getInt("NULLABLE") == java.sql.DatabaseMetaData.columnNullable,
                        rs.getString("COLUMN_DEF")));
            }
        }
        if (ret.getColumns().isEmpty())
            throw new SQLException("Table [" + tableName + "] does not exist");
        return ret;
    }

    @Override
    public void addColumn(TableInfo table, ColumnInfo column) throws SQLException {
        execute("ALTER TABLE " + table.getName() + " ADD COLUMN " + definition(column));
        table.addColumn(column);
    }

    @Override
    public void addIndex(TableInfo table, IndexInfo index) throws SQLException {
        execute("CREATE " + (index.isUnique() ? "UNIQUE INDEX " : "INDEX ") + index.getName() + " ON " + table.getName() + " ("
                + index.getColumns() + ")");
        table.addIndex(index);
    }

    @Override
    public void changeColumn(TableInfo table, String columnName, ColumnInfo column) throws SQLException {
        execute("ALTER TABLE " + table.getName() + " CHANGE COLUMN " + columnName + " " + definition(column));
    }

    @Override
    public void commit() throws SQLException {
        if (!connection.getAutoCommit())
            connection.commit();
    }

    @Override
    public void rollback() throws SQLException {
        if (!connection.getAutoCommit())
            connection.rollback();
    }
}
