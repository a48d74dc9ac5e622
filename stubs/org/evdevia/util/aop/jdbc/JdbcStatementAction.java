/*
 * Stand-in for the maker's JdbcStatementAction library interface: work done on a plain statement.
 */
package org.evdevia.util.aop.jdbc;

import java.sql.Statement;

public interface JdbcStatementAction<T> {
    T perform(Statement statement) throws Exception;
}
