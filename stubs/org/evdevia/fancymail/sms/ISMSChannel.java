/*
 * Stand-in for the sending engine's interface ISMSChannel: a way to deliver one SMS at once.
 */
package org.evdevia.fancymail.sms;

public interface ISMSChannel {
    boolean sendSMSNow(ISMS sms) throws SMSException, InterruptedException;

    boolean supportsSenderFaking();
}
