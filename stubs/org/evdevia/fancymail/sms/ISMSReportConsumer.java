/*
 * Stand-in for the sending engine's interface ISMSReportConsumer: receives each SMS after an
 * attempt to send it.
 */
package org.evdevia.fancymail.sms;

public interface ISMSReportConsumer {
    void reportSMSTransmissionAttempt(ISMS sms);
}
