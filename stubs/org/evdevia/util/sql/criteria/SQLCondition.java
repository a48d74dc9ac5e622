/*
 * Stand-in for the maker's SQLCondition library class: a WHERE condition whose placeholders keep
 * the order in which its parts are given.
 */
package org.evdevia.util.sql.criteria;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.evdevia.util.sql.SQLFragment;

public final class SQLCondition implements SQLFragment {

    private final String sql;

    private SQLCondition(String sql) {
        this.sql = sql;
    }

    private static SQLCondition compare(SQLValue left, String operator, SQLValue right) {
        return new SQLCondition(left.toSQL() + " " + operator + " " + right.toSQL());
    }

    public static SQLCondition eq(SQLValue left, SQLValue right) {
        return compare(left, "=", right);
    }

    public static SQLCondition gtEquals(SQLValue left, SQLValue right) {
        return compare(left, ">=", right);
    }

    public static SQLCondition ltEquals(SQLValue left, SQLValue right) {
        return compare(left, "<=", right);
    }

    public static SQLCondition and(SQLCondition... conditions) {
        return new SQLCondition(Arrays.stream(conditions).map(c -> "(" + c.toSQL() + ")").collect(Collectors.joining(" AND ")));
    }

    @Override
    public String toSQL() {
        return sql;
    }
}
