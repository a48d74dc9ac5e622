/*
 * Declares id-keyed persistence for e-mail senders plus lookup by address.
 */
package org.evdevia.fancymail.server.dao;

import org.evdevia.fancymail.server.entities.EMailSender;
import org.evdevia.util.sql.dao.IIdDAO;

public interface EMailSenderDAO extends IIdDAO<EMailSender> {

    EMailSender getByAddress(String sender);
}
