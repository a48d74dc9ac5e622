/*
 * Loads and deletes e-mail recipients. fetchAllForEMails takes mails that are already loaded,
 * indexes them by id, reruns their selecting condition against recipients joined to EMAIL, and
 * attaches each row to its mail through that index. Unlike the attachment DAO it needs no other
 * DAO, because a recipient keeps only its mail's id. deleteAllForEMails returns the JDBC batch
 * counts, one per mail id.
 */
package org.evdevia.fancymail.server.dao.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.fancymail.server.dao.EMailRecipientDAO;
import org.evdevia.fancymail.server.entities.EMail;
import org.evdevia.fancymail.server.entities.EMailRecipient;
import org.evdevia.util.aop.jdbc.JdbcPreparedStatementAction;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLValue;
import org.evdevia.util.sql.dao.AbstrIdDAO;
import org.evdevia.util.sql.dao.StatementPreparer;
import org.evdevia.util.sql.helper.JDBCHelper;

/**
 * DAO for the EMAIL_RECIPIENT table, keyed by EMAIL_ID.
 */
public class JdbcEMailRecipientDAO extends AbstrIdDAO<EMailRecipient> implements EMailRecipientDAO {

	public JdbcEMailRecipientDAO() {
		// This column order fixes indexes 1 to 5 in both fill methods.
		super(EMailRecipient.class, "id", "EMAIL_RECIPIENT", new String[] { "ID", "EMAIL_ID", "ENTITLEMENT", "ADDRESS", "PERSONAL_NAME" });
	}

	/**
	 * Runs the caller's condition against EMAIL_RECIPIENT joined with EMAIL, so the condition may
	 * reference columns of either table and the preparer binds the same placeholders in the same
	 * order.
	 */
	@Override
	public void fetchAllForEMails(Collection<EMail> emails, SQLCondition condition, StatementPreparer preparer) {
		// Sized to the mail count; if two mails share an id, the later one takes the slot.
		final Map<Long, EMail> emailById = new HashMap<Long, EMail>(emails.size());
		for (EMail e : emails)
			emailById.put(e.getId(), e);
		String sql = getGenerator().innerJoin(getTableName(), "EMAIL", SQLCondition.eq(SQLValue.tableColumn(getTableName(), "EMAIL_ID"), SQLValue.tableColumn("EMAIL", "ID")), condition,
				SQLValue.columnList(getTableName(), getColumnNames()));
		performWithPreparedStatement(sql, new JdbcPreparedStatementAction<Void>() {
			public Void perform(PreparedStatement statement) throws Exception {
				preparer.fillInsertValues(statement);
				// The preparer may cap the e-mails it selected; every recipient of those is wanted.
				statement.setMaxRows(0);
				ResultSet rs = statement.executeQuery();
				while (rs.next()) {
					EMailRecipient recipient = fillDtoFromResultSet(rs);
					// A row whose mail is not in the given collection is skipped rather than
					// failing, for example when the condition matches more mails than were passed
					// in.
					EMail e = emailById.get(recipient.getEmailId());
					if (e != null)
						e.addRecipient(recipient);
				}
				return null;
			}
		});
	}

	@Override
	protected EMailRecipient fillDtoFromResultSet(ResultSet rs) throws SQLException {
		EMailRecipient ret = new EMailRecipient();
		ret.setId(JDBCHelper.getLong(rs, 1));
		ret.setEmailId(JDBCHelper.getLong(rs, 2));
		// ENTITLEMENT is read into a primitive int, so a NULL column reads as 0.
		ret.setEntitlement(rs.getInt(3));
		ret.setAddress(rs.getString(4));
		ret.setPersonalName(rs.getString(5));
		return ret;
	}

	@Override
	protected void fillPreparedStatementFromDto(PreparedStatement statement, EMailRecipient dto) throws SQLException {
		JDBCHelper.setLong(statement, 1, dto.getId());
		JDBCHelper.setLong(statement, 2, dto.getEmailId());
		statement.setInt(3, dto.getEntitlement());
		statement.setString(4, dto.getAddress());
		statement.setString(5, dto.getPersonalName());
	}

	@Override
	public int[] deleteAllForEMails(final List<Long> emailIds) {
		String sql = getGenerator().delete(getTableName(), SQLCondition.eq(SQLValue.tableColumn(getTableName(), "EMAIL_ID"), SQLValue.INSERT_VALUE));
		return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<int[]>() {
			public int[] perform(PreparedStatement statement) throws Exception {
				for (Long emailId : emailIds) {
					JDBCHelper.setLong(statement, 1, emailId);
					statement.addBatch();
				}
				return statement.executeBatch();
			}
		});
	}

}
