/*
 * Stand-in for the maker's JDBCHelper library class: nullable Long columns and parameters.
 */
package org.evdevia.util.sql.helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public final class JDBCHelper {

    private JDBCHelper() {
    }

    public static Long getLong(ResultSet rs, int index) throws SQLException {
        long value = rs.getLong(index);
        return rs.wasNull() ? null : value;
    }

    public static void setLong(PreparedStatement statement, int index, Long value) throws SQLException {
        if (value == null)
            statement.setNull(index, Types.BIGINT);
        else
            statement.setLong(index, value);
    }
}
