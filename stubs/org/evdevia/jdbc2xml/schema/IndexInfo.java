/*
 * Stand-in for the maker's schema library class IndexInfo: a named index over comma-separated
 * columns. The tablespace, for engines that place indexes, is ignored: MariaDB has none.
 */
package org.evdevia.jdbc2xml.schema;

public class IndexInfo {
    private final String name;
    private final String columns;
    private final boolean unique;

    public IndexInfo(String name, String columns, boolean unique, String tablespace) {
        this.name = name;
        this.columns = columns;
        this.unique = unique;
    }

    public String getName() {
        return name;
    }

    public String getColumns() {
        return columns;
    }

    public boolean isUnique() {
        return unique;
    }
}
