/*
 * Reads and writes SMS recipients in the SMS_RECIPIENT table for the message DAO. fetchAllForSMS
 * reruns the caller's message query as a join from recipients to messages and attaches each
 * recipient row to the matching message object already in memory, while deleteAllForSMSs removes
 * recipients by message id in one batch.
 */
package org.evdevia.fancymail.server.dao.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.fancymail.server.dao.SMSDestinationDAO;
import org.evdevia.fancymail.server.entities.SMS;
import org.evdevia.fancymail.server.entities.SMSRecipient;
import org.evdevia.util.aop.jdbc.JdbcPreparedStatementAction;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLValue;
import org.evdevia.util.sql.dao.AbstrIdDAO;
import org.evdevia.util.sql.dao.StatementPreparer;
import org.evdevia.util.sql.helper.JDBCHelper;

public class JdbcSMSDestinationDAO extends AbstrIdDAO<SMSRecipient> implements SMSDestinationDAO {

	public JdbcSMSDestinationDAO() {
		super(SMSRecipient.class, "id", "SMS_RECIPIENT", new String[] { "ID", "SMS_ID", "DEST_NUMBER", "PERSONAL_NAME" });
	}

	@Override
	public void fetchAllForSMS(Collection<SMS> sms, SQLCondition condition, StatementPreparer preparer) {
		// Indexes the messages by id so each recipient row finds its owner; if two messages share
		// an id, the last one wins and the earlier one gets no recipients.
		final Map<Long, SMS> smsById = new HashMap<Long, SMS>(sms.size());
		for (SMS s : sms)
			smsById.put(s.getId(), s);
		String sql = getGenerator().innerJoin(getTableName(), "SMS", SQLCondition.eq(SQLValue.tableColumn(getTableName(), "SMS_ID"), SQLValue.tableColumn("SMS", "ID")), condition,
				SQLValue.columnList(getTableName(), getColumnNames()));
		performWithPreparedStatement(sql, new JdbcPreparedStatementAction<Void>() {
			public Void perform(PreparedStatement statement) throws Exception {
				preparer.fillInsertValues(statement);
				// Set after the preparer runs because callers' preparers may call setMaxRows; 0
				// means no limit in JDBC, so a message cap does not cut off recipients.
				statement.setMaxRows(0);
				ResultSet rs = statement.executeQuery();
				while (rs.next()) {
					SMSRecipient destination = fillDtoFromResultSet(rs);
					// Rows for messages not in the map are dropped, as when the message query was
					// capped and the uncapped join returns recipients of further messages.
					SMS s = smsById.get(destination.getSmsId());
					if (s != null)
						s.addRecipient(destination);
				}
				return null;
			}
		});
	}

	@Override
	protected SMSRecipient fillDtoFromResultSet(ResultSet rs) throws SQLException {
		SMSRecipient ret = new SMSRecipient();
		ret.setId(JDBCHelper.getLong(rs, 1));
		ret.setSmsId(JDBCHelper.getLong(rs, 2));
		ret.setDestinationNumber(rs.getString(3));
		ret.setPersonalName(rs.getString(4));
		return ret;
	}

	@Override
	protected void fillPreparedStatementFromDto(PreparedStatement statement, SMSRecipient dto) throws SQLException {
		JDBCHelper.setLong(statement, 1, dto.getId());
		JDBCHelper.setLong(statement, 2, dto.getSmsId());
		statement.setString(3, dto.getDestinationNumber());
		statement.setString(4, dto.getPersonalName());
	}

	@Override
	public int[] deleteAllForSMSs(final List<Long> smsIds) {
		String sql = getGenerator().delete(getTableName(), SQLCondition.eq(SQLValue.tableColumn(getTableName(), "SMS_ID"), SQLValue.INSERT_VALUE));
		return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<int[]>() {

			public int[] perform(PreparedStatement statement) throws Exception {
				// One batch entry per message id, all sharing the single DELETE; the result holds
				// one update count per id, and an empty list runs an empty batch.
				for (Long smsId : smsIds) {
					JDBCHelper.setLong(statement, 1, smsId);
					statement.addBatch();
				}
				return statement.executeBatch();
			}
		});
	}

}
