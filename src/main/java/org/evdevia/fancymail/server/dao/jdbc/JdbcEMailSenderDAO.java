/*
 * Maps EMAIL_SENDER rows to EMailSender objects. get first looks for a map bound to the current
 * thread under EMailSenderCacheInterceptor.SENDER_CACHE_KEY. With a map bound, repeated lookups of
 * an id return the same object; without one, each call reads the row anew. getByAddress finds a
 * sender by its address.
 */
package org.evdevia.fancymail.server.dao.jdbc;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.evdevia.fancymail.server.dao.EMailSenderDAO;
import org.evdevia.fancymail.server.entities.EMailSender;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLValue;
import org.evdevia.util.sql.dao.AbstrIdDAO;
import org.evdevia.util.sql.helper.JDBCHelper;

/**
 * DAO for the EMAIL_SENDER table; get(id) shares one instance per id within a call wrapped by
 * EMailSenderCacheInterceptor.
 */
public class JdbcEMailSenderDAO extends AbstrIdDAO<EMailSender> implements EMailSenderDAO {

	public JdbcEMailSenderDAO() {
		super(EMailSender.class, "id", "EMAIL_SENDER", new String[] { "ID", "ADDRESS", "PERSONAL_NAME", "REPLY_TO" });
	}

	@Override
	public EMailSender get(Serializable id) {
		Map<Serializable, EMailSender> cache = (Map<Serializable, EMailSender>) ThreadLocalManager
				.getBoundResource(EMailSenderCacheInterceptor.SENDER_CACHE_KEY);
		// Outside an intercepted call no map is bound, so two gets of id 7 return two distinct
		// objects.
		if (cache == null)
			return super.get(id);
		return cache.computeIfAbsent(id, super::get);
	}

	/**
	 * Returns null when no sender has this address.
	 */
	@Override
	public EMailSender getByAddress(final String address) {
		List<EMailSender> ret = getListWithCondition(SQLCondition.eq(SQLValue.tableColumn(getTableName(), "ADDRESS"), SQLValue.INSERT_VALUE),
				statement -> statement.setString(1, address));
		// If several rows share the address, the first one the query returns is used.
		return ret.isEmpty() ? null : ret.get(0);
	}

	@Override
	protected EMailSender fillDtoFromResultSet(ResultSet rs) throws SQLException {
		EMailSender ret = new EMailSender();
		ret.setId(JDBCHelper.getLong(rs, 1));
		ret.setAddress(rs.getString(2));
		ret.setPersonalName(rs.getString(3));
		ret.setReplyTo(rs.getString(4));
		return ret;
	}

	@Override
	protected void fillPreparedStatementFromDto(PreparedStatement statement, EMailSender dto) throws SQLException {
		JDBCHelper.setLong(statement, 1, dto.getId());
		statement.setString(2, dto.getAddress());
		statement.setString(3, dto.getPersonalName());
		statement.setString(4, dto.getReplyTo());
	}

}
