/*
 * Maps SMS_SENDER rows to SMSSender objects. get shares one instance per id while a map is bound
 * to the thread under SMSSenderCacheInterceptor.SENDER_CACHE_KEY, and reads the row afresh when
 * none is bound. getBySourceNumber finds a sender by its number.
 */
package org.evdevia.fancymail.server.dao.jdbc;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.evdevia.fancymail.server.dao.SMSSenderDAO;
import org.evdevia.fancymail.server.entities.SMSSender;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLValue;
import org.evdevia.util.sql.dao.AbstrIdDAO;
import org.evdevia.util.sql.helper.JDBCHelper;

/**
 * DAO for the SMS_SENDER table; get(id) shares one instance per id within a call wrapped by
 * SMSSenderCacheInterceptor.
 */
public class JdbcSMSSenderDAO extends AbstrIdDAO<SMSSender> implements SMSSenderDAO {

	public JdbcSMSSenderDAO() {
		// Three columns, so the fill methods use indexes 1 to 3 in this order.
		super(SMSSender.class, "id", "SMS_SENDER", new String[] { "ID", "SOURCE_NUMBER", "PERSONAL_NAME" });
	}

	@Override
	public SMSSender get(Serializable id) {
		Map<Serializable, SMSSender> cache = (Map<Serializable, SMSSender>) ThreadLocalManager
				.getBoundResource(SMSSenderCacheInterceptor.SENDER_CACHE_KEY);
		if (cache == null)
			return super.get(id);
		// A null result from super.get is not stored in the map, so a missing id is queried on
		// every call.
		return cache.computeIfAbsent(id, super::get);
	}

	/**
	 * Returns null when no sender has this source number.
	 */
	@Override
	public SMSSender getBySourceNumber(final String sourceNumber) {
		List<SMSSender> ret = getListWithCondition(SQLCondition.eq(SQLValue.tableColumn(getTableName(), "SOURCE_NUMBER"), SQLValue.INSERT_VALUE),
				statement -> statement.setString(1, sourceNumber));
		// When several senders share the number, the first row returned wins.
		return ret.isEmpty() ? null : ret.get(0);
	}

	@Override
	protected SMSSender fillDtoFromResultSet(ResultSet rs) throws SQLException {
		SMSSender ret = new SMSSender();
		ret.setId(JDBCHelper.getLong(rs, 1));
		ret.setSourceNumber(rs.getString(2));
		ret.setPersonalName(rs.getString(3));
		return ret;
	}

	@Override
	protected void fillPreparedStatementFromDto(PreparedStatement statement, SMSSender dto) throws SQLException {
		JDBCHelper.setLong(statement, 1, dto.getId());
		statement.setString(2, dto.getSourceNumber());
		statement.setString(3, dto.getPersonalName());
	}

}
