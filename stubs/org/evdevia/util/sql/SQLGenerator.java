/*
 * Stand-in for the maker's SQL generator library class: renders the statements that the DAOs run,
 * every value a placeholder or a fragment given by the caller.
 */
package org.evdevia.util.sql;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLValue;

public class SQLGenerator {

    private static String list(SQLFragment[] fragments) {
        return Arrays.stream(fragments).map(SQLFragment::toSQL).collect(Collectors.joining(", "));
    }

    private static String where(SQLCondition condition) {
        return condition == null ? "" : " WHERE " + condition.toSQL();
    }

    public String select(String table, SQLValue[] columns, SQLCondition condition) {
        return "SELECT " + list(columns) + " FROM " + table + where(condition);
    }

    public String innerJoin(String table, String joinedTable, SQLCondition joinCondition, SQLCondition condition, SQLValue[] columns) {
        return "SELECT " + list(columns) + " FROM " + table + " INNER JOIN " + joinedTable + " ON " + joinCondition.toSQL()
                + where(condition);
    }

    public String delete(String table, SQLCondition condition) {
        return "DELETE FROM " + table + where(condition);
    }

    public String insert(String table, String[] columns) {
        return "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.length, "?")) + ")";
    }

    public String update(String table, String[] columns, SQLCondition condition) {
        return "UPDATE " + table + " SET " + Arrays.stream(columns).map(c -> c + " = ?").collect(Collectors.joining(", "))
                + where(condition);
    }
}
