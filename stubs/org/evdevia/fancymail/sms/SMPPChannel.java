/*
 * Stand-in for the sending engine's built-in SMPP client, since no SMS centre is at hand: it logs
 * each SMS it is given and reports it sent.
 */
package org.evdevia.fancymail.sms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMPPChannel implements ISMSChannel {
    private static final Logger log = LoggerFactory.getLogger(SMPPChannel.class);

    @Override
    public boolean sendSMSNow(ISMS sms) {
        log.info("SMPP stand-in sends [{}].", sms);
        return true;
    }

    @Override
    public boolean supportsSenderFaking() {
        return false;
    }
}
