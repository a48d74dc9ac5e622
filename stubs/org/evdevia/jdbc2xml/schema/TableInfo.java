/*
 * Stand-in for the maker's schema library class TableInfo: a table's columns, primary key, indexes
 * and foreign keys.
 */
package org.evdevia.jdbc2xml.schema;

import java.util.ArrayList;
import java.util.List;

public class TableInfo {
    private final String name;
    private List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    private PrimaryKeyInfo primaryKey;
    private final List<IndexInfo> indexes = new ArrayList<IndexInfo>();
    private final List<ForeignKeyInfo> foreignKeys = new ArrayList<ForeignKeyInfo>();

    public TableInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnInfo> columns) {
        this.columns = new ArrayList<ColumnInfo>(columns);
    }

    public void addColumn(ColumnInfo column) {
        columns.add(column);
    }

    /**
     * Returns null when the table has no column of that name.
     */
    public ColumnInfo getColumnInfo(String columnName) {
        for (ColumnInfo column : columns)
            if (column.getName().equalsIgnoreCase(columnName))
                return column;
        return null;
    }

    public PrimaryKeyInfo getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyInfo primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<IndexInfo> getIndexes() {
        return indexes;
    }

    public void addIndex(IndexInfo index) {
        indexes.add(index);
    }

    public List<ForeignKeyInfo> getForeignKeys() {
        return foreignKeys;
    }

    public void addForeignKey(ForeignKeyInfo foreignKey) {
        foreignKeys.add(foreignKey);
    }
}
