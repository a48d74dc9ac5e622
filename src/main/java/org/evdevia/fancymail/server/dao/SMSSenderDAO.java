/*
 * Declares id-keyed persistence for SMS senders plus lookup by source number.
 */
package org.evdevia.fancymail.server.dao;

import org.evdevia.fancymail.server.entities.SMSSender;
import org.evdevia.util.sql.dao.IIdDAO;

public interface SMSSenderDAO extends IIdDAO<SMSSender> {
    SMSSender getBySourceNumber(String sourceNumber);
}
