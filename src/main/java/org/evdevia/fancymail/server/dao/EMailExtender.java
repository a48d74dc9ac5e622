/*
 * Callback that receives the SQL condition and parameter filler of an e-mail query.
 */
package org.evdevia.fancymail.server.dao;

import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.dao.StatementPreparer;

public interface EMailExtender {
    void amendEMails(SQLCondition cond, StatementPreparer preparer);
}
