/*
 * Stand-in for the maker's JdbcPreparedStatementAction library interface: work done on a prepared
 * statement.
 */
package org.evdevia.util.aop.jdbc;

import java.sql.PreparedStatement;

public interface JdbcPreparedStatementAction<T> {
    T perform(PreparedStatement statement) throws Exception;
}
