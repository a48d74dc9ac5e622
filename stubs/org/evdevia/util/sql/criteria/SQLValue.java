/*
 * Stand-in for the maker's SQLValue library class: a column, a placeholder or a literal in a
 * generated statement.
 */
package org.evdevia.util.sql.criteria;

import org.evdevia.util.sql.SQLFragment;

public final class SQLValue implements SQLFragment {

    public static final SQLValue INSERT_VALUE = new SQLValue("?");

    private final String sql;

    private SQLValue(String sql) {
        this.sql = sql;
    }

    public static SQLValue tableColumn(String table, String column) {
        return new SQLValue(table + "." + column);
    }

    public static SQLValue integerValue(long value) {
        return new SQLValue(Long.toString(value));
    }

    public static SQLValue[] columnList(String table, String[] columns) {
        SQLValue[] ret = new SQLValue[columns.length];
        for (int i = 0; i < columns.length; i++)
            ret[i] = tableColumn(table, columns[i]);
        return ret;
    }

    @Override
    public String toSQL() {
        return sql;
    }
}
