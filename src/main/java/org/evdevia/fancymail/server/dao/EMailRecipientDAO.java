/*
 * Declares id-keyed persistence for e-mail recipients. It also declares a bulk fetch that attaches
 * recipients to given e-mails by reusing a parent query's condition and preparer, and a batch
 * delete by e-mail ids that returns an int array.
 */
package org.evdevia.fancymail.server.dao;

import java.util.Collection;
import java.util.List;

import org.evdevia.fancymail.server.entities.EMail;
import org.evdevia.fancymail.server.entities.EMailRecipient;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.dao.IIdDAO;
import org.evdevia.util.sql.dao.StatementPreparer;

public interface EMailRecipientDAO extends IIdDAO<EMailRecipient> {

    void fetchAllForEMails(Collection<EMail> emails, SQLCondition refCondition, StatementPreparer refPreparer);

    int[] deleteAllForEMails(List<Long> toDel);
}
