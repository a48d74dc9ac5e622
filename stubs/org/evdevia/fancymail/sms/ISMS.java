/*
 * Stand-in for the sending engine's interface ISMS: an SMS handed out for sending, on which the
 * engine records the outcome of an attempt.
 */
package org.evdevia.fancymail.sms;

public interface ISMS {
    void setSent(String successDesc);

    void setUnsent(String errorDesc);
}
