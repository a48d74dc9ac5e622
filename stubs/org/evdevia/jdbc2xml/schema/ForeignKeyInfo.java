/*
 * Stand-in for the maker's schema library class ForeignKeyInfo: a named foreign key from
 * comma-separated columns to those of another table.
 */
package org.evdevia.jdbc2xml.schema;

public class ForeignKeyInfo {
    private final String name;
    private final String columns;
    private final String foreignTable;
    private final String foreignColumns;

    public ForeignKeyInfo(String name, String columns, String foreignTable, String foreignColumns) {
        this.name = name;
        this.columns = columns;
        this.foreignTable = foreignTable;
        this.foreignColumns = foreignColumns;
    }

    public String getName() {
        return name;
    }

    public String getColumns() {
        return columns;
    }

    public String getForeignTable() {
        return foreignTable;
    }

    public String getForeignColumns() {
        return foreignColumns;
    }
}
