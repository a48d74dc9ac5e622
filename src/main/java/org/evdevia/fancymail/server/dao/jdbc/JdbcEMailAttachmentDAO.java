/*
 * Reads, writes and deletes e-mail attachments. amendEMails reuses the condition and statement
 * preparer that selected a batch of mails, joins through EMAIL, and hangs each attachment row on
 * the EMail that fillDtoFromResultSet resolves through mailDAO, so setMailDAO must be called
 * before any read. getAllForEMail reads one mail's attachments, and deleteAllForEMails removes
 * those of many mails in one JDBC batch. Column positions in both fill methods follow the column
 * array handed to the superclass.
 */
package org.evdevia.fancymail.server.dao.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.evdevia.fancymail.server.dao.EMailAttachmentDAO;
import org.evdevia.fancymail.server.dao.EMailDAO;
import org.evdevia.fancymail.server.entities.EMailAttachment;
import org.evdevia.util.aop.jdbc.JdbcPreparedStatementAction;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLValue;
import org.evdevia.util.sql.dao.AbstrIdDAO;
import org.evdevia.util.sql.dao.StatementPreparer;
import org.evdevia.util.sql.helper.JDBCHelper;

/**
 * DAO for the EMAIL_ATTACHMENT table, keyed by EMAIL_ID; each attachment's mail is looked up
 * through mailDAO, so inside an intercepted call it is the instance the batch holds.
 */
public class JdbcEMailAttachmentDAO extends AbstrIdDAO<EMailAttachment> implements EMailAttachmentDAO {

	/**
	 * Used on every row read, so a read before setMailDAO throws NullPointerException.
	 */
	private EMailDAO mailDAO;

	public JdbcEMailAttachmentDAO() {
		// This column order fixes indexes 1 to 5 in both fill methods; ID backs the key property
		// id.
		super(EMailAttachment.class, "id", "EMAIL_ATTACHMENT", new String[] { "ID", "EMAIL_ID", "MIME_TYPE", "PRETTY_NAME", "CONTENT" });
	}

	public void setMailDAO(EMailDAO mailDAO) {
		this.mailDAO = mailDAO;
	}

	/**
	 * Runs the condition that selected a batch of e-mails against EMAIL_ATTACHMENT joined with
	 * EMAIL and adds each attachment to its e-mail.
	 */
	@Override
	public void amendEMails(SQLCondition condition, StatementPreparer preparer) {
		// The join lets the caller's condition refer to EMAIL columns, while only
		// EMAIL_ATTACHMENT's own columns are selected, which is what fillDtoFromResultSet reads.
		String sql = getGenerator().innerJoin(getTableName(), "EMAIL", SQLCondition.eq(SQLValue.tableColumn(getTableName(), "EMAIL_ID"), SQLValue.tableColumn("EMAIL", "ID")), condition,
				SQLValue.columnList(getTableName(), getColumnNames()));
		performWithPreparedStatement(sql, new JdbcPreparedStatementAction<Void>() {
			public Void perform(PreparedStatement statement) throws Exception {
				preparer.fillInsertValues(statement);
				// The preparer may cap the e-mails it selected; every attachment of those is wanted.
				statement.setMaxRows(0);
				ResultSet rs = statement.executeQuery();
				while (rs.next()) {
					EMailAttachment attachment = fillDtoFromResultSet(rs);
					// The attachment is added to whatever object mailDAO.get returned for its
					// EMAIL_ID.
					attachment.getMail().addAttachment(attachment);
				}
				return null;
			}
		});
	}

	@Override
	public List<EMailAttachment> getAllForEMail(final Long eMailId) {
		// A single placeholder, bound to the given e-mail id.
		return getListWithCondition(SQLCondition.eq(SQLValue.tableColumn(getTableName(), "EMAIL_ID"), SQLValue.INSERT_VALUE),
				statement -> JDBCHelper.setLong(statement, 1, eMailId));
	}

	@Override
	protected EMailAttachment fillDtoFromResultSet(ResultSet rs) throws SQLException {
		EMailAttachment ret = new EMailAttachment();
		ret.setId(JDBCHelper.getLong(rs, 1));
		// One mailDAO lookup per row, so three attachments of one mail mean three get calls for
		// the same id.
		ret.setMail(mailDAO.get(JDBCHelper.getLong(rs, 2)));
		ret.setMimeType(rs.getString(3));
		ret.setPrettyName(rs.getString(4));
		ret.setContent(rs.getBytes(5));
		return ret;
	}

	@Override
	protected void fillPreparedStatementFromDto(PreparedStatement statement, EMailAttachment dto) throws SQLException {
		JDBCHelper.setLong(statement, 1, dto.getId());
		JDBCHelper.setLong(statement, 2, dto.getMail().getId());
		statement.setString(3, dto.getMimeType());
		statement.setString(4, dto.getPrettyName());
		// Written and read as raw bytes, so zero and negative byte values come back unchanged, as
		// the attachment test checks.
		statement.setBytes(5, dto.getContent());
	}

	@Override
	public void deleteAllForEMails(final List<Long> eMailIds) {
		// The same one-placeholder delete is reused for each id; the loop binds the next id and
		// queues it.
		String sql = getGenerator().delete(getTableName(), SQLCondition.eq(SQLValue.tableColumn(getTableName(), "EMAIL_ID"), SQLValue.INSERT_VALUE));
		performWithPreparedStatement(sql, new JdbcPreparedStatementAction<int[]>() {
			public int[] perform(PreparedStatement statement) throws Exception {
				for (Long eMailId : eMailIds) {
					JDBCHelper.setLong(statement, 1, eMailId);
					statement.addBatch();
				}
				return statement.executeBatch();
			}
		});
	}

}
