/*
 * Stand-in for the maker's schema library class PrimaryKeyInfo: a named primary key over
 * comma-separated columns.
 */
package org.evdevia.jdbc2xml.schema;

public class PrimaryKeyInfo {
    private final String name;
    private final String columns;

    public PrimaryKeyInfo(String name, String columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public String getColumns() {
        return columns;
    }
}
