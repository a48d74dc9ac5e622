/*
 * Stand-in for the maker's AbstrIdDAO library class: a JDBC DAO of one table whose first column
 * is the id. New ids come from the single row of table ID_GENERATOR.
 */
package org.evdevia.util.sql.dao;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.jdbc.JdbcDAOSupport;
import org.evdevia.util.aop.jdbc.JdbcPreparedStatementAction;
import org.evdevia.util.sql.SQLGenerator;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLValue;

public abstract class AbstrIdDAO<T> extends JdbcDAOSupport implements IIdDAO<T> {

    private static final SQLGenerator GENERATOR = new SQLGenerator();

    private final String tableName;
    private final String[] columnNames;
    private final Method idGetter;
    private final Method idSetter;

    protected AbstrIdDAO(Class<T> dtoClass, String idProperty, String tableName, String... columnNames) {
        this.tableName = tableName;
        this.columnNames = columnNames;
        String property = Character.toUpperCase(idProperty.charAt(0)) + idProperty.substring(1);
        try {
            this.idGetter = dtoClass.getMethod("get" + property);
            this.idSetter = dtoClass.getMethod("set" + property, idGetter.getReturnType());
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No id property [" + idProperty + "] in " + dtoClass, e);
        }
    }

    protected abstract T fillDtoFromResultSet(ResultSet rs) throws SQLException;

    protected abstract void fillPreparedStatementFromDto(PreparedStatement statement, T dto) throws SQLException;

    public String getTableName() {
        return tableName;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public SQLGenerator getGenerator() {
        return GENERATOR;
    }

    private SQLCondition idCondition() {
        return SQLCondition.eq(SQLValue.tableColumn(tableName, columnNames[0]), SQLValue.INSERT_VALUE);
    }

    private Object getId(T dto) {
        try {
            return idGetter.invoke(dto);
        } catch (ReflectiveOperationException e) {
            throw new DAOException("Unable to read id of " + dto, e);
        }
    }

    private void assignId(T dto) {
        if (getId(dto) != null)
            return;
        try {
            idSetter.invoke(dto, nextId());
        } catch (ReflectiveOperationException e) {
            throw new DAOException("Unable to set id of " + dto, e);
        }
    }

    /**
     * Hands out NEXT_ID and raises it by one; an empty ID_GENERATOR starts at 1.
     */
    private Long nextId() {
        return performWithPreparedStatement("SELECT NEXT_ID FROM ID_GENERATOR FOR UPDATE", new JdbcPreparedStatementAction<Long>() {
            @Override
            public Long perform(PreparedStatement statement) throws Exception {
                ResultSet rs = statement.executeQuery();
                boolean found = rs.next();
                long id = found ? rs.getLong(1) : 1L;
                String sql = found ? "UPDATE ID_GENERATOR SET NEXT_ID = ?" : "INSERT INTO ID_GENERATOR (NEXT_ID) VALUES (?)";
                try (PreparedStatement raise = statement.getConnection().prepareStatement(sql)) {
                    raise.setLong(1, id + 1);
                    raise.executeUpdate();
                }
                return id;
            }
        });
    }

    protected List<T> getListWithCondition(SQLCondition condition, StatementPreparer preparer) {
        return getList(getGenerator().select(tableName, SQLValue.columnList(tableName, columnNames), condition), preparer);
    }

    protected List<T> getListWithConditionForUpdate(SQLCondition condition, StatementPreparer preparer) {
        return getList(getGenerator().select(tableName, SQLValue.columnList(tableName, columnNames), condition) + " FOR UPDATE", preparer);
    }

    private List<T> getList(String sql, StatementPreparer preparer) {
        return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<List<T>>() {
            @Override
            public List<T> perform(PreparedStatement statement) throws Exception {
                if (preparer != null)
                    preparer.fillInsertValues(statement);
                ResultSet rs = statement.executeQuery();
                List<T> ret = new ArrayList<T>();
                while (rs.next())
                    ret.add(fillDtoFromResultSet(rs));
                return ret;
            }
        });
    }

    @Override
    public T get(Serializable id) {
        List<T> ret = getListWithCondition(idCondition(), statement -> statement.setObject(1, id));
        return ret.isEmpty() ? null : ret.get(0);
    }

    @Override
    public List<T> getAll() {
        return getListWithCondition(null, null);
    }

    @Override
    public T save(T dto) {
        saveBatch(List.of(dto));
        return dto;
    }

    @Override
    public void update(T dto) {
        updateBatch(List.of(dto));
    }

    @Override
    public void saveBatch(List<T> dtos) {
        for (T dto : dtos)
            assignId(dto);
        writeBatch(getGenerator().insert(tableName, columnNames), dtos, false);
    }

    /**
     * Writes every column, the id included, of the row whose id matches.
     */
    @Override
    public void updateBatch(List<T> dtos) {
        writeBatch(getGenerator().update(tableName, columnNames, idCondition()), dtos, true);
    }

    private void writeBatch(String sql, List<T> dtos, boolean bindIdLast) {
        if (dtos.isEmpty())
            return;
        performWithPreparedStatement(sql, new JdbcPreparedStatementAction<int[]>() {
            @Override
            public int[] perform(PreparedStatement statement) throws Exception {
                for (T dto : dtos) {
                    fillPreparedStatementFromDto(statement, dto);
                    if (bindIdLast)
                        statement.setObject(columnNames.length + 1, getId(dto));
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    public void deleteBatch(List<Long> ids) {
        if (ids.isEmpty())
            return;
        performWithPreparedStatement(getGenerator().delete(tableName, idCondition()), new JdbcPreparedStatementAction<int[]>() {
            @Override
            public int[] perform(PreparedStatement statement) throws Exception {
                for (Long id : ids) {
                    statement.setLong(1, id);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }
}
