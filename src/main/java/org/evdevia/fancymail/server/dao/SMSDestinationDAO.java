/*
 * Declares id-keyed persistence for SMSRecipient rows. It also declares a bulk fetch that attaches
 * them to given SMS objects through a parent query's condition and preparer, and a batch delete by
 * SMS ids.
 */
package org.evdevia.fancymail.server.dao;

import java.util.Collection;
import java.util.List;

import org.evdevia.fancymail.server.entities.SMS;
import org.evdevia.fancymail.server.entities.SMSRecipient;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.dao.IIdDAO;
import org.evdevia.util.sql.dao.StatementPreparer;

public interface SMSDestinationDAO extends IIdDAO<SMSRecipient> {
    void fetchAllForSMS(Collection<SMS> sms, SQLCondition refCondition, StatementPreparer refPreparer);
    int[] deleteAllForSMSs(List<Long> toDel);
}
