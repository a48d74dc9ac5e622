/*
 * Declares id-keyed persistence for SMS records. It adds status queries capped by a row count, a
 * stale-sending query, lookups by time range, sender or recipient, and id-based cleanup. Unlike
 * EMailDAO, none of its queries take an extender.
 */
package org.evdevia.fancymail.server.dao;

import java.util.Date;
import java.util.List;

import org.evdevia.fancymail.server.entities.SMS;
import org.evdevia.util.sql.dao.IIdDAO;

public interface SMSDAO extends IIdDAO<SMS> {
    List<SMS> getAllByStatus(int status, int maxCount);
    List<SMS> getAllByStatusForUpdate(int status, int maxCount);
    List<SMS> getStaleSending(Date before, int maxCount);
    List<SMS> getAllInRange(Date from, Date to);

    List<SMS> getAllForRecipient(String recipient, Date from, Date to);
    List<SMS> getAllForSender(String sender, Date from, Date to);
    List<SMS> getAllForSenderRecipient(String sender, String recipient, Date from, Date to);
    List<Long> getOutdatedIds(Date to);

    void deleteByIds(List<Long> ids);
}
