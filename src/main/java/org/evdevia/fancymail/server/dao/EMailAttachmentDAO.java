/*
 * Declares id-keyed persistence for e-mail attachments, plus lookup by one e-mail id and bulk
 * delete by e-mail ids.
 */
package org.evdevia.fancymail.server.dao;

import java.util.List;

import org.evdevia.fancymail.server.entities.EMailAttachment;
import org.evdevia.util.sql.dao.IIdDAO;

public interface EMailAttachmentDAO extends IIdDAO<EMailAttachment>, EMailExtender {
    List<EMailAttachment> getAllForEMail(Long eMailId);

    void deleteAllForEMails(List<Long> eMailIds);
}
