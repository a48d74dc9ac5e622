/*
 * Stand-in for the sending engine's interface IEMailReportConsumer: receives each mail after an
 * attempt to send it.
 */
package org.evdevia.fancymail.sending;

import org.evdevia.fancymail.mail.IEMail;

public interface IEMailReportConsumer {
    void reportMailTransmissionAttempt(IEMail eMail);
}
