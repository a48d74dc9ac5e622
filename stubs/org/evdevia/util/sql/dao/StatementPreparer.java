/*
 * Stand-in for the maker's StatementPreparer library interface: binds the placeholders of a
 * generated statement.
 */
package org.evdevia.util.sql.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface StatementPreparer {
    void fillInsertValues(PreparedStatement statement) throws SQLException;
}
