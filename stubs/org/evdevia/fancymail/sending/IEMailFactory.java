/*
 * Stand-in for the sending engine's interface IEMailFactory: where the engine takes its next batch
 * of mails from.
 */
package org.evdevia.fancymail.sending;

import java.util.Collection;

import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;

public interface IEMailFactory {
    Collection<? extends IEMail> getMailsToSend() throws EMailException;
}
