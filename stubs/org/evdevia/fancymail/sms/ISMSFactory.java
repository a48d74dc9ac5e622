/*
 * Stand-in for the sending engine's interface ISMSFactory: where the engine takes its next batch of
 * SMSes from.
 */
package org.evdevia.fancymail.sms;

import java.util.Collection;

public interface ISMSFactory {
    Collection<? extends ISMS> getSMSesToSend() throws SMSException;
}
