/*
 * Implements EMailDAO over JDBC on top of AbstrIdDAO and maps the EMAIL table's eleven columns to
 * EMail objects by position. fillDtoFromResultSet maps each row, resolves the sender through
 * senderDAO and, when EMailSenderCacheInterceptor has bound a map on the thread, stores the e-mail
 * there so a later get by id can skip the database. Each query builds an SQLCondition with
 * INSERT_VALUE placeholders and a StatementPreparer that fills them in the same order. That pair
 * also goes to recipientDAO.fetchAllForEMails and, for the status queries, to the extender, so the
 * two must stay in step. Both collaborating DAOs must be set through their setters before any
 * query runs.
 */
package org.evdevia.fancymail.server.dao.jdbc;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.evdevia.fancymail.server.dao.EMailDAO;
import org.evdevia.fancymail.server.dao.EMailExtender;
import org.evdevia.fancymail.server.dao.EMailRecipientDAO;
import org.evdevia.fancymail.server.dao.EMailSenderDAO;
import org.evdevia.fancymail.server.entities.EMail;
import org.evdevia.fancymail.server.entities.EMailRecipient;
import org.evdevia.fancymail.server.entities.EMailSender;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.jdbc.JdbcPreparedStatementAction;
import org.evdevia.util.sql.SQLFragment;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLValue;
import org.evdevia.util.sql.dao.AbstrIdDAO;
import org.evdevia.util.sql.dao.StatementPreparer;
import org.evdevia.util.sql.helper.JDBCHelper;

public class JdbcEMailDAO extends AbstrIdDAO<EMail> implements EMailDAO {

    /**
     * Loads recipients for query results, saves them with each e-mail and deletes them ahead of
     * the e-mails; set by setRecipientDAO.
     */
    private EMailRecipientDAO recipientDAO;
    /**
     * Turns each row's SENDER_ID into an EMailSender and turns sender addresses into ids for the
     * sender queries; set by setSenderDAO.
     */
    private EMailSenderDAO senderDAO;

    public JdbcEMailDAO() {
        // Passes the entity class, "id", the table name EMAIL and the column names to AbstrIdDAO.
        // The column order fixes the 1-based indexes used by fillDtoFromResultSet and
        // fillPreparedStatementFromDto: ID is 1, SENDER_ID is 2 and LAST_ERROR_EXCEPTION is 11, so
        // inserting or moving a column means renumbering both methods.
        super(EMail.class, "id", "EMAIL", "ID", "SENDER_ID", "CREATED", "SENT", "SUBJECT", "BODY", "STATUS",
		"ERROR_COUNT",
		"LAST_ERROR_TEXT", "SENDING", "LAST_ERROR_EXCEPTION");
    }

    /**
     * Returns the e-mail from the thread's e-mail cache when a map is bound and already holds the
     * id; otherwise it loads the row through AbstrIdDAO. A hit is the same object mapped earlier
     * in the intercepted call, so changes made to it are visible to later readers on that thread.
     * The map is keyed by Long, so an id of another type, such as Integer 5, misses and falls
     * through to the database.
     */
    @Override
    public EMail get(Serializable id) {
        Map<Long, EMail> emailCache = (Map<Long, EMail>) ThreadLocalManager
				.getBoundResource(EMailSenderCacheInterceptor.EMAIL_CACHE_KEY);
        if (emailCache != null) {
            EMail ret = emailCache.get(id);
            if (ret != null) {
                return ret;
            }
        }
        return super.get(id);
    }

    @Override
    protected EMail fillDtoFromResultSet(ResultSet rs) throws SQLException {
        EMail ret = new EMail();
        ret.setId(JDBCHelper.getLong(rs, 1));
        ret.setSender(senderDAO.get(JDBCHelper.getLong(rs, 2)));
        ret.setCreated(rs.getTimestamp(3));
        ret.setSentAt(rs.getTimestamp(4));
        ret.setSubject(rs.getString(5));
        ret.setBody(rs.getString(6));
        ret.setStatus(rs.getInt(7));
        ret.setErrorCount(rs.getInt(8));
        ret.setLastErrorText(rs.getString(9));
        ret.setSending(rs.getTimestamp(10));
        ret.setLastErrorException(rs.getString(11));
        // Registers each freshly mapped e-mail in the thread's cache and replaces any earlier
        // entry with the same id, so get returns the most recently read copy for the rest of the
        // intercepted call. Outside an intercepted call no map is bound, so nothing is cached.
        Map<Long, EMail> emailCache = (Map<Long, EMail>) ThreadLocalManager
				.getBoundResource(EMailSenderCacheInterceptor.EMAIL_CACHE_KEY);
        if (emailCache != null) {
            emailCache.put(ret.getId(), ret);
        }
        return ret;
    }

    @Override
    protected void fillPreparedStatementFromDto(PreparedStatement statement, EMail dto) throws SQLException {
        JDBCHelper.setLong(statement, 1, dto.getId());
        JDBCHelper.setLong(statement, 2, dto.getSender() == null ? null : dto.getSender().getId());
        statement.setTimestamp(3, dto.getCreated() == null ? null : new Timestamp(dto.getCreated().getTime()));
        statement.setTimestamp(4, dto.getSentAt() == null ? null : new Timestamp(dto.getSentAt().getTime()));
        statement.setString(5, dto.getSubject());
        statement.setString(6, dto.getBody());
        statement.setInt(7, dto.getStatus());
        statement.setInt(8, dto.getErrorCount());
        statement.setString(9, dto.getLastErrorText());
        statement.setTimestamp(10, dto.getSending() == null ? null : new Timestamp(dto.getSending().getTime()));
        statement.setString(11, dto.getLastErrorException());
    }

    @Override
    public EMail save(EMail dto) {
        EMail ret = super.save(dto);
        if (ret.getRecipients() != null) {
            for (EMailRecipient r : ret.getRecipients()) {
                r.setEmailId(ret.getId());
            }
            recipientDAO.saveBatch(ret.getRecipients());
        }
        return ret;
    }

    protected SQLValue createdColumn() {
        return SQLValue.tableColumn(getTableName(), "CREATED");
    }

    /**
     * Condition CREATED >= ?, whose placeholder the caller's preparer must fill at the right
     * position.
     */
    protected SQLCondition createdFrom() {
        return SQLCondition.gtEquals(createdColumn(), SQLValue.INSERT_VALUE);
    }

    /**
     * Condition CREATED <= ?, also used alone by getOutdatedIds.
     */
    protected SQLCondition createdTo() {
        return SQLCondition.ltEquals(createdColumn(), SQLValue.INSERT_VALUE);
    }

    /**
     * Runs AbstrIdDAO's list query with the condition, then loads recipients for the results using
     * the same condition and preparer. Every placeholder in the condition must therefore be filled
     * by the preparer, in order, for both statements.
     */
    protected List<EMail> getEMailList(SQLCondition condition, StatementPreparer preparer) {
        List<EMail> emails = getListWithCondition(condition, preparer);
        recipientDAO.fetchAllForEMails(emails, condition, preparer);
        return emails;
    }

    /**
     * Works like getEMailList, but the e-mails are read with AbstrIdDAO's for-update list query.
     * The recipient fetch that follows is the same call as in getEMailList.
     */
    protected List<EMail> getEMailListForUpdate(SQLCondition condition, StatementPreparer preparer) {
        List<EMail> emails = getListWithConditionForUpdate(condition, preparer);
        recipientDAO.fetchAllForEMails(emails, condition, preparer);
        return emails;
    }

    @Override
    public List<EMail> getAllInRange(final Date from, final Date to) {
        SQLCondition cond;
        if (from == null) {
            if (to == null) {
                cond = null;
            } else {
                cond = createdTo();
            }
        } else {
            if (to == null) {
                cond = createdFrom();
            } else {
                cond = SQLCondition.and(createdFrom(), createdTo());
            }
        }
        StatementPreparer preparer = new StatementPreparer() {

            @Override
            public void fillInsertValues(PreparedStatement statement) throws SQLException {
                // Counts placeholders while binding so the indexes match the condition. With only
                // from set, from goes to 1; with only to set, to goes to 1; with both set, from is
                // 1 and to is 2. Bounds are bound with setDate as SQL DATE values, unlike
                // getStaleSending, which binds a Timestamp.
                int i = 0;
                if (from != null) {
                    i++;
                    statement.setDate(i, new java.sql.Date(from.getTime()));
                }
                if (to != null) {
                    i++;
                    statement.setDate(i, new java.sql.Date(to.getTime()));
                }
            }
        };
        return getEMailList(cond, preparer);
    }

    @Override
    public List<EMail> getAllForRecipient(final String recipient, final Date from, final Date to) {
        // The address placeholder always comes first, so the preparer binds recipient at 1 and any
        // dates after it. With from and to both set, from is 2 and to is 3.
        SQLCondition cond = SQLCondition.eq(SQLValue.tableColumn("EMAIL_RECIPIENT", "ADDRESS"), SQLValue.INSERT_VALUE);
        if (from == null) {
            if (to != null) {
                cond = SQLCondition.and(cond, createdTo());
            }
        } else {
            if (to == null) {
                cond = SQLCondition.and(cond, createdFrom());
            } else {
                cond = SQLCondition.and(cond, createdFrom(), createdTo());
            }
        }
        StatementPreparer preparer = new StatementPreparer() {

            @Override
            public void fillInsertValues(PreparedStatement statement) throws SQLException {
                int i = 0;
                i++;
                statement.setString(i, recipient);
                if (from != null) {
                    i++;
                    statement.setDate(i, new java.sql.Date(from.getTime()));
                }
                if (to != null) {
                    i++;
                    statement.setDate(i, new java.sql.Date(to.getTime()));
                }
            }
        };
        // Joins on EMAIL_RECIPIENT.EMAIL_ID = EMAIL.ID under the assembled condition and selects
        // only EMAIL's columns, so each row has the layout that fillDtoFromResultSet expects.
        String sql = getGenerator().innerJoin(getTableName(), "EMAIL_RECIPIENT",
                SQLCondition.eq(SQLValue.tableColumn("EMAIL_RECIPIENT", "EMAIL_ID"), SQLValue.tableColumn(getTableName(), "ID")),
                cond, SQLValue.columnList(getTableName(), getColumnNames()));
        List<EMail> ret = performWithPreparedStatement(sql, new JdbcPreparedStatementAction<List<EMail>>() {

            @Override
            public List<EMail> perform(PreparedStatement statement) throws Exception {
                preparer.fillInsertValues(statement);
                ResultSet rs = statement.executeQuery();
                List<EMail> r = new ArrayList<EMail>();
                while (rs.next()) {
                    r.add(fillDtoFromResultSet(rs));
                }
                return r;
            }
        });
        // Hands the same condition, which refers to EMAIL_RECIPIENT.ADDRESS, and the same preparer
        // on to the recipient fetch.
        recipientDAO.fetchAllForEMails(ret, cond, preparer);
        return ret;
    }

    @Override
    public List<EMail> getAllForSender(String sender, final Date from, final Date to) {
        final EMailSender senderDTO = senderDAO.getByAddress(sender);
        if (senderDTO == null) {
            return null;
        }
        SQLCondition cond = SQLCondition.eq(SQLValue.tableColumn(getTableName(), "SENDER_ID"), SQLValue.INSERT_VALUE);
        if (from == null) {
            if (to != null) {
                cond = SQLCondition.and(cond, createdTo());
            }
        } else {
            if (to == null) {
                cond = SQLCondition.and(cond, createdFrom());
            } else {
                cond = SQLCondition.and(cond, createdFrom(), createdTo());
            }
        }
        StatementPreparer preparer = new StatementPreparer() {

            @Override
            public void fillInsertValues(PreparedStatement statement) throws SQLException {
                int i = 0;
                i++;
                JDBCHelper.setLong(statement, i, senderDTO.getId());
                if (from != null) {
                    i++;
                    statement.setDate(i, new java.sql.Date(from.getTime()));
                }
                if (to != null) {
                    i++;
                    statement.setDate(i, new java.sql.Date(to.getTime()));
                }
            }
        };
        return getEMailList(cond, preparer);
    }

    @Override
    public List<EMail> getAllByStatus(final int status, final int maxCount, EMailExtender extender) {
        SQLCondition cond = SQLCondition.eq(SQLValue.tableColumn(getTableName(), "STATUS"), SQLValue.INSERT_VALUE);
        StatementPreparer preparer = new StatementPreparer() {

            @Override
            public void fillInsertValues(PreparedStatement statement) throws SQLException {
                statement.setInt(1, status);
                // The preparer sets this row cap on every statement it fills, including any
                // statement the recipient fetch or the extender runs with it.
                statement.setMaxRows(maxCount);
            }
        };
        List<EMail> ret = getEMailList(cond, preparer);
        if (ret != null && ret.size() > 0 && extender != null) {
            extender.amendEMails(cond, preparer);
        }
        return ret;
    }

    @Override
    public List<EMail> getAllByStatusForUpdate(final int status, final int maxCount, EMailExtender extender) {
        SQLCondition cond = SQLCondition.eq(SQLValue.tableColumn(getTableName(), "STATUS"), SQLValue.INSERT_VALUE);
        StatementPreparer preparer = new StatementPreparer() {

            @Override
            public void fillInsertValues(PreparedStatement statement) throws SQLException {
                statement.setInt(1, status);
                statement.setMaxRows(maxCount);
            }
        };
        List<EMail> ret = getEMailListForUpdate(cond, preparer);
        if (ret != null && ret.size() > 0 && extender != null) {
            extender.amendEMails(cond, preparer);
        }
        return ret;
    }

    @Override
    public List<EMail> getStaleSending(final Date before, final int maxCount, EMailExtender extender) {
        // e-mails in status SENDING whose sending started at or before the given time
        SQLCondition cond = SQLCondition.and(
                SQLCondition.eq(SQLValue.tableColumn(getTableName(), "STATUS"), SQLValue.integerValue(EMail.MAIL_STATUS_SENDING)),
                SQLCondition.ltEquals(SQLValue.tableColumn(getTableName(), "SENDING"), SQLValue.INSERT_VALUE));
        StatementPreparer preparer = new StatementPreparer() {

            @Override
            public void fillInsertValues(PreparedStatement statement) throws SQLException {
                statement.setTimestamp(1, new java.sql.Timestamp(before.getTime()));
                statement.setMaxRows(maxCount);
            }
        };
        List<EMail> ret = getEMailListForUpdate(cond, preparer);
        if (ret != null && ret.size() > 0 && extender != null) {
            extender.amendEMails(cond, preparer);
        }
        return ret;
    }

    @Override
    public List<EMail> getAllForSenderRecipient(String sender, final String recipient, final Date from, final Date to) {
        final EMailSender senderDTO = senderDAO.getByAddress(sender);
        if (senderDTO == null) {
            return null;
        }
        SQLCondition cond1 = SQLCondition.eq(SQLValue.tableColumn(getTableName(), "SENDER_ID"), SQLValue.INSERT_VALUE);
        SQLCondition cond2 = SQLCondition.eq(SQLValue.tableColumn("EMAIL_RECIPIENT", "ADDRESS"), SQLValue.INSERT_VALUE);
        SQLCondition cond;
        if (from == null) {
            if (to == null) {
                cond = SQLCondition.and(cond1, cond2);
            } else {
                cond = SQLCondition.and(cond1, cond2, createdTo());
            }
        } else {
            if (to == null) {
                cond = SQLCondition.and(cond1, cond2, createdFrom());
            } else {
                cond = SQLCondition.and(cond1, cond2, createdFrom(), createdTo());
            }
        }
        StatementPreparer preparer = new StatementPreparer() {

            @Override
            public void fillInsertValues(PreparedStatement statement) throws SQLException {
                int i = 0;
                i++;
                JDBCHelper.setLong(statement, i, senderDTO.getId());
                i++;
                statement.setString(i, recipient);
                if (from != null) {
                    i++;
                    statement.setDate(i, new java.sql.Date(from.getTime()));
                }
                if (to != null) {
                    i++;
                    statement.setDate(i, new java.sql.Date(to.getTime()));
                }
            }
        };
        // Builds the same join and column list as getAllForRecipient, now with both the sender and
        // the recipient filters in the condition.
        String sql = getGenerator().innerJoin(getTableName(), "EMAIL_RECIPIENT",
                SQLCondition.eq(SQLValue.tableColumn("EMAIL_RECIPIENT", "EMAIL_ID"), SQLValue.tableColumn(getTableName(), "ID")),
                cond, SQLValue.columnList(getTableName(), getColumnNames()));
        List<EMail> ret = performWithPreparedStatement(sql, new JdbcPreparedStatementAction<List<EMail>>() {

            @Override
            public List<EMail> perform(PreparedStatement statement) throws Exception {
                preparer.fillInsertValues(statement);
                ResultSet rs = statement.executeQuery();
                List<EMail> r = new ArrayList<EMail>();
                while (rs.next()) {
                    r.add(fillDtoFromResultSet(rs));
                }
                return r;
            }
        });
        // Reuses the condition and preparer, so the recipient fetch sees both filters and the same
        // parameter order.
        recipientDAO.fetchAllForEMails(ret, cond, preparer);
        return ret;
    }

    @Override
    public List<Long> getOutdatedIds(final Date to) {
        String sql = getGenerator().select(getTableName(), new SQLValue[] { SQLValue.tableColumn(getTableName(), "ID") }, createdTo());
        return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<List<Long>>() {
            @Override
            public List<Long> perform(PreparedStatement statement) throws Exception {
                statement.setDate(1, new java.sql.Date(to.getTime()));
                ResultSet rs = statement.executeQuery();
                List<Long> r = new ArrayList<Long>();
                while (rs.next()) {
                    r.add(JDBCHelper.getLong(rs, 1));
                }
                return r;
            }
        });
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        recipientDAO.deleteAllForEMails(ids);
        deleteBatch(ids);
    }

    /**
     * Must be called before save, deleteByIds or any list query, since each of them uses the
     * recipient DAO.
     */
    public void setRecipientDAO(EMailRecipientDAO recipientDAO) {
        this.recipientDAO = recipientDAO;
    }

    /**
     * Must be called before rows are mapped or sender queries run.
     */
    public void setSenderDAO(EMailSenderDAO senderDAO) {
        this.senderDAO = senderDAO;
    }

}
