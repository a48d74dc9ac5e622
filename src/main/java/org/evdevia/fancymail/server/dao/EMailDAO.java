/*
 * Declares id-keyed persistence for EMail records, with queries by created-date range, sender,
 * recipient or status, a query for stale sending rows, and id-based cleanup. The status queries
 * take a row cap and an optional extender that JdbcEMailDAO calls with the same condition and
 * preparer it used.
 */
package org.evdevia.fancymail.server.dao;

import java.util.Date;
import java.util.List;

import org.evdevia.fancymail.server.entities.EMail;
import org.evdevia.util.sql.dao.IIdDAO;

public interface EMailDAO extends IIdDAO<EMail> {
    List<EMail> getAllInRange(Date from, Date to);

    List<EMail> getAllForRecipient(String recipient, Date from, Date to);

    List<EMail> getAllForSender(String sender, Date from, Date to);

    List<EMail> getAllByStatus(int status, int maxCount, EMailExtender extender);

    List<EMail> getAllByStatusForUpdate(int status, int maxCount, EMailExtender extender);

    List<EMail> getStaleSending(Date before, int maxCount, EMailExtender extender);

    List<EMail> getAllForSenderRecipient(String sender, String recipient, Date from, Date to);

    List<Long> getOutdatedIds(Date to);

    void deleteByIds(List<Long> ids);
}
