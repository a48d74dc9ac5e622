/*
 * Stores SMS messages as rows of the SMS table and their recipients through a separate recipient
 * DAO, so each read first loads the matching message rows and then attaches recipients with a
 * second query. Each finder builds an SQLCondition with placeholders plus a StatementPreparer that
 * binds them in the same order. The pair is handed unchanged to the recipient DAO, which runs it
 * against a join of recipients with messages. Saving writes the message and then its recipients
 * under the message id, while deletion removes recipients before messages.
 */
package org.evdevia.fancymail.server.dao.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.evdevia.fancymail.server.dao.SMSDAO;
import org.evdevia.fancymail.server.dao.SMSDestinationDAO;
import org.evdevia.fancymail.server.dao.SMSSenderDAO;
import org.evdevia.fancymail.server.entities.SMS;
import org.evdevia.fancymail.server.entities.SMSRecipient;
import org.evdevia.fancymail.server.entities.SMSSender;
import org.evdevia.util.aop.jdbc.JdbcPreparedStatementAction;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLValue;
import org.evdevia.util.sql.dao.AbstrIdDAO;
import org.evdevia.util.sql.dao.StatementPreparer;
import org.evdevia.util.sql.helper.JDBCHelper;

public class JdbcSMSDAO extends AbstrIdDAO<SMS> implements SMSDAO {

	/**
	 * Supplied through the setters below; reads use both, with senderDAO called once per message
	 * row, while deleteByIds uses only destinationDAO.
	 */
	private SMSDestinationDAO destinationDAO;
	private SMSSenderDAO senderDAO;

	public void setDestinationDAO(SMSDestinationDAO dao) {
		this.destinationDAO = dao;
	}

	public void setSenderDAO(SMSSenderDAO senderDAO) {
		this.senderDAO = senderDAO;
	}

	/**
	 * This column order fixes the JDBC positions 1 to 10 used by fillDtoFromResultSet and
	 * fillPreparedStatementFromDto, so adding, removing or reordering a column means changing all
	 * three together.
	 */
	public JdbcSMSDAO() {
		super(SMS.class, "id", "SMS", new String[] { "ID", "SENDER_ID", "CREATED", "SENT", "TEXT", "STATUS", "ERROR_COUNT", "LAST_ERROR_TEXT", "SENDING", "LAST_ERROR_EXCEPTION" });
	}

	@Override
	public List<SMS> getAllByStatus(final int status, final int maxCount) {
		// The single placeholder is STATUS, bound as position 1 by the preparer below.
		SQLCondition cond = SQLCondition.eq(SQLValue.tableColumn(getTableName(), "STATUS"), SQLValue.INSERT_VALUE);
		StatementPreparer preparer = new StatementPreparer() {
			public void fillInsertValues(PreparedStatement statement) throws SQLException {
				statement.setInt(1, status);
				// setMaxRows caps this statement at maxCount messages; the recipient query reuses the
				// same preparer and lifts the cap, so every recipient of those messages is loaded.
				statement.setMaxRows(maxCount);
			}
		};
		return getSMSList(cond, preparer);
	}

	@Override
	public List<SMS> getAllByStatusForUpdate(final int status, final int maxCount) {
		// Same condition and preparer as getAllByStatus, but the message rows come from the base
		// class's for-update list query; recipients are then loaded by the ordinary recipient
		// query.
		SQLCondition cond = SQLCondition.eq(SQLValue.tableColumn(getTableName(), "STATUS"), SQLValue.INSERT_VALUE);
		StatementPreparer preparer = new StatementPreparer() {
			public void fillInsertValues(PreparedStatement statement) throws SQLException {
				statement.setInt(1, status);
				statement.setMaxRows(maxCount);
			}
		};
		return getSMSListForUpdate(cond, preparer);
	}

	@Override
	public List<SMS> getStaleSending(final Date before, final int maxCount) {
		// Finds rows still in status SENDING whose SENDING timestamp is at or before the cutoff; the
		// status is inlined into the SQL, so only the timestamp is bound.
		SQLCondition cond = SQLCondition.and(SQLCondition.eq(SQLValue.tableColumn(getTableName(), "STATUS"), SQLValue.integerValue(SMS.SMS_STATUS_SENDING)), SQLCondition.ltEquals(SQLValue.tableColumn(getTableName(), "SENDING"),
				SQLValue.INSERT_VALUE));
		StatementPreparer preparer = new StatementPreparer() {
			public void fillInsertValues(PreparedStatement statement) throws SQLException {
				statement.setTimestamp(1, new Timestamp(before.getTime()));
				statement.setMaxRows(maxCount);
			}
		};
		return getSMSListForUpdate(cond, preparer);
	}

	/**
	 * The condition and preparer are reused verbatim for the recipient query, so every column the
	 * condition names must exist in the recipient-message join, and the preparer must bind the
	 * same placeholders in the same order for both statements.
	 */
	protected List<SMS> getSMSList(SQLCondition condition, StatementPreparer preparer) {
		List<SMS> sms = getListWithCondition(condition, preparer);
		destinationDAO.fetchAllForSMS(sms, condition, preparer);
		return sms;
	}

	protected List<SMS> getSMSListForUpdate(SQLCondition condition, StatementPreparer preparer) {
		List<SMS> sms = getListWithConditionForUpdate(condition, preparer);
		destinationDAO.fetchAllForSMS(sms, condition, preparer);
		return sms;
	}

	/**
	 * Recipient ids are copied from the returned SMS only after super.save, then written in one
	 * batch; with null recipients only the message row is written, while an empty list still
	 * reaches saveBatch.
	 */
	public SMS save(SMS dto) {
		SMS ret = super.save(dto);
		if (ret.getRecipients() != null) {
			for (SMSRecipient r : ret.getRecipients())
				r.setSmsId(ret.getId());
			destinationDAO.saveBatch(ret.getRecipients());
		}
		return ret;
	}

	@Override
	protected SMS fillDtoFromResultSet(ResultSet rs) throws SQLException {
		// The sender is resolved from the stored SENDER_ID with one senderDAO.get call per row;
		// getInt yields 0 when STATUS or ERROR_COUNT is SQL NULL.
		SMS ret = new SMS();
		ret.setId(JDBCHelper.getLong(rs, 1));
		ret.setSender(senderDAO.get(JDBCHelper.getLong(rs, 2)));
		ret.setCreated(rs.getTimestamp(3));
		ret.setSentAt(rs.getTimestamp(4));
		ret.setText(rs.getString(5));
		ret.setStatus(rs.getInt(6));
		ret.setErrorCount(rs.getInt(7));
		ret.setLastErrorText(rs.getString(8));
		ret.setSending(rs.getTimestamp(9));
		ret.setLastErrorException(rs.getString(10));
		return ret;
	}

	@Override
	protected void fillPreparedStatementFromDto(PreparedStatement statement, SMS dto) throws SQLException {
		// A missing sender or null date is written as SQL NULL; dates are wrapped as Timestamp so
		// the time of day is kept.
		JDBCHelper.setLong(statement, 1, dto.getId());
		JDBCHelper.setLong(statement, 2, dto.getSender() == null ? null : dto.getSender().getId());
		statement.setTimestamp(3, dto.getCreated() == null ? null : new Timestamp(dto.getCreated().getTime()));
		statement.setTimestamp(4, dto.getSentAt() == null ? null : new Timestamp(dto.getSentAt().getTime()));
		statement.setString(5, dto.getText());
		statement.setInt(6, dto.getStatus());
		statement.setInt(7, dto.getErrorCount());
		statement.setString(8, dto.getLastErrorText());
		statement.setTimestamp(9, dto.getSending() == null ? null : new Timestamp(dto.getSending().getTime()));
		statement.setString(10, dto.getLastErrorException());
	}

	/**
	 * Each range helper compares CREATED with one placeholder; callers always add createdFrom
	 * before createdTo, which matches the from-then-to binding order in every preparer.
	 */
	protected SQLValue createdColumn() {
		return SQLValue.tableColumn(getTableName(), "CREATED");
	}

	protected SQLCondition createdFrom() {
		return SQLCondition.gtEquals(createdColumn(), SQLValue.INSERT_VALUE);
	}

	protected SQLCondition createdTo() {
		return SQLCondition.ltEquals(createdColumn(), SQLValue.INSERT_VALUE);
	}

	@Override
	public List<SMS> getAllInRange(final Date from, final Date to) {
		// Neither bound gives a null condition, one bound gives a single comparison, and both give
		// CREATED >= from AND CREATED <= to.
		SQLCondition cond;
		if (from == null) {
			if (to == null)
				cond = null;
			else
				cond = createdTo();
		} else if (to == null)
			cond = createdFrom();
		else
			cond = SQLCondition.and(createdFrom(), createdTo());
		StatementPreparer preparer = new StatementPreparer() {
			public void fillInsertValues(PreparedStatement statement) throws SQLException {
				// The counter keeps positions dense: with from null and to set, to goes to
				// position 1, the only placeholder createdTo produced; with both set, from is 1
				// and to is 2.
				int i = 0;
				if (from != null)
					statement.setDate(++i, new java.sql.Date(from.getTime()));
				if (to != null)
					statement.setDate(++i, new java.sql.Date(to.getTime()));
			}
		};
		return getSMSList(cond, preparer);
	}

	@Override
	public List<SMS> getAllForRecipient(final String recipient, final Date from, final Date to) {
		// The number test comes first, so the recipient is always placeholder 1 and the optional
		// dates follow it.
		SQLCondition cond = SQLCondition.eq(SQLValue.tableColumn("SMS_RECIPIENT", "DEST_NUMBER"), SQLValue.INSERT_VALUE);
		if (from == null) {
			if (to != null)
				cond = SQLCondition.and(cond, createdTo());
		} else if (to == null)
			cond = SQLCondition.and(cond, createdFrom());
		else
			cond = SQLCondition.and(cond, createdFrom(), createdTo());
		StatementPreparer preparer = new StatementPreparer() {
			public void fillInsertValues(PreparedStatement statement) throws SQLException {
				int i = 0;
				statement.setString(++i, recipient);
				if (from != null)
					statement.setDate(++i, new java.sql.Date(from.getTime()));
				if (to != null)
					statement.setDate(++i, new java.sql.Date(to.getTime()));
			}
		};
		// Message rows are read through a join with SMS_RECIPIENT because DEST_NUMBER lives only
		// there; only SMS columns are selected, in constructor order, so fillDtoFromResultSet can
		// map them.
		String sql = getGenerator().innerJoin(getTableName(), "SMS_RECIPIENT", SQLCondition.eq(SQLValue.tableColumn("SMS_RECIPIENT", "SMS_ID"), SQLValue.tableColumn(getTableName(), "ID")), cond,
				SQLValue.columnList(getTableName(), getColumnNames()));
		List<SMS> ret = performWithPreparedStatement(sql, new JdbcPreparedStatementAction<List<SMS>>() {

			public List<SMS> perform(PreparedStatement statement) throws Exception {
				preparer.fillInsertValues(statement);
				ResultSet rs = statement.executeQuery();
				List<SMS> r = new ArrayList<SMS>();
				while (rs.next())
					r.add(fillDtoFromResultSet(rs));
				return r;
			}
		});
		// The same condition, DEST_NUMBER test included, filters the recipient query, so each
		// returned message carries only the recipients whose number matches.
		destinationDAO.fetchAllForSMS(ret, cond, preparer);
		return ret;
	}

	@Override
	public List<SMS> getAllForSender(String sender, final Date from, final Date to) {
		// An unknown source number returns null rather than an empty list, and no query runs.
		final SMSSender senderDTO = senderDAO.getBySourceNumber(sender);
		if (senderDTO == null)
			return null;
		SQLCondition cond = SQLCondition.eq(SQLValue.tableColumn(getTableName(), "SENDER_ID"), SQLValue.INSERT_VALUE);
		if (from == null) {
			if (to != null)
				cond = SQLCondition.and(cond, createdTo());
		} else if (to == null)
			cond = SQLCondition.and(cond, createdFrom());
		else
			cond = SQLCondition.and(cond, createdFrom(), createdTo());
		StatementPreparer preparer = new StatementPreparer() {

			public void fillInsertValues(PreparedStatement statement) throws SQLException {
				int i = 0;
				JDBCHelper.setLong(statement, ++i, senderDTO.getId());
				if (from != null)
					statement.setDate(++i, new java.sql.Date(from.getTime()));
				if (to != null)
					statement.setDate(++i, new java.sql.Date(to.getTime()));
			}
		};
		return getSMSList(cond, preparer);
	}

	@Override
	public List<SMS> getAllForSenderRecipient(String sender, final String recipient, final Date from, final Date to) {
		final SMSSender senderDTO = senderDAO.getBySourceNumber(sender);
		if (senderDTO == null)
			return null;
		// The parts are joined as sender, number, then dates, which is the order the preparer
		// binds: sender id at 1, number at 2, then from and to.
		SQLCondition cond1 = SQLCondition.eq(SQLValue.tableColumn(getTableName(), "SENDER_ID"), SQLValue.INSERT_VALUE);
		SQLCondition cond2 = SQLCondition.eq(SQLValue.tableColumn("SMS_RECIPIENT", "DEST_NUMBER"), SQLValue.INSERT_VALUE);
		SQLCondition cond;
		if (from == null) {
			if (to == null)
				cond = SQLCondition.and(cond1, cond2);
			else
				cond = SQLCondition.and(cond1, cond2, createdTo());
		} else if (to == null)
			cond = SQLCondition.and(cond1, cond2, createdFrom());
		else
			cond = SQLCondition.and(cond1, cond2, createdFrom(), createdTo());

		StatementPreparer preparer = new StatementPreparer() {

			public void fillInsertValues(PreparedStatement statement) throws SQLException {
				int i = 0;
				JDBCHelper.setLong(statement, ++i, senderDTO.getId());
				statement.setString(++i, recipient);
				if (from != null)
					statement.setDate(++i, new java.sql.Date(from.getTime()));
				if (to != null)
					statement.setDate(++i, new java.sql.Date(to.getTime()));
			}
		};

		String sql = getGenerator().innerJoin(getTableName(), "SMS_RECIPIENT", SQLCondition.eq(SQLValue.tableColumn("SMS_RECIPIENT", "SMS_ID"), SQLValue.tableColumn(getTableName(), "ID")), cond,
				SQLValue.columnList(getTableName(), getColumnNames()));
		List<SMS> ret = performWithPreparedStatement(sql, new JdbcPreparedStatementAction<List<SMS>>() {

			public List<SMS> perform(PreparedStatement statement) throws Exception {
				preparer.fillInsertValues(statement);
				ResultSet rs = statement.executeQuery();
				List<SMS> r = new ArrayList<SMS>();
				while (rs.next())
					r.add(fillDtoFromResultSet(rs));
				return r;
			}
		});
		destinationDAO.fetchAllForSMS(ret, cond, preparer);
		return ret;
	}

	@Override
	public List<Long> getOutdatedIds(final Date to) {
		// Selects only IDs with CREATED <= to; to is dereferenced when binding, so a null cutoff
		// throws NullPointerException.
		String sql = getGenerator().select(getTableName(), new SQLValue[] { SQLValue.tableColumn(getTableName(), "ID") }, createdTo());
		return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<List<Long>>() {

			public List<Long> perform(PreparedStatement statement) throws Exception {
				statement.setDate(1, new java.sql.Date(to.getTime()));
				ResultSet rs = statement.executeQuery();
				List<Long> r = new ArrayList<Long>();
				while (rs.next())
					r.add(JDBCHelper.getLong(rs, 1));
				return r;
			}
		});
	}

	@Override
	public void deleteByIds(List<Long> ids) {
		// Recipients go first, so no recipient row is left pointing at a message that is already
		// deleted.
		destinationDAO.deleteAllForSMSs(ids);
		deleteBatch(ids);
	}

}
