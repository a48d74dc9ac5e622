/*
 * Stand-in for the maker's JdbcDAOSupport library class. Statements run on the connection of the
 * running Spring transaction (spring-jdbc's DataSourceUtils), so all DAO calls inside one service
 * call share it. A subclass that overrides getConnection and sets no data source keeps its
 * connection open.
 */
package org.evdevia.util.aop.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.sql.DataSource;

import org.evdevia.util.aop.DAOException;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class JdbcDAOSupport {

    private DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected Connection getConnection() {
        return DataSourceUtils.getConnection(dataSource);
    }

    private void release(Connection connection) {
        if (dataSource != null)
            DataSourceUtils.releaseConnection(connection, dataSource);
    }

    protected <T> T performWithStatement(JdbcStatementAction<T> action) {
        Connection connection = getConnection();
        try (Statement statement = connection.createStatement()) {
            return action.perform(statement);
        } catch (DAOException e) {
            throw e;
        } catch (Exception e) {
            throw new DAOException("Error performing JDBC statement", e);
        } finally {
            release(connection);
        }
    }

    protected <T> T performWithPreparedStatement(String sql, JdbcPreparedStatementAction<T> action) {
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            return action.perform(statement);
        } catch (DAOException e) {
            throw e;
        } catch (Exception e) {
            throw new DAOException("Error performing JDBC statement [" + sql + "]", e);
        } finally {
            release(connection);
        }
    }
}
