/*
 * Stand-in for the sending engine's interface IEMail: a mail handed out for sending, on which the
 * engine records the outcome of an attempt.
 */
package org.evdevia.fancymail.mail;

public interface IEMail {
    void setSent(String successDesc);

    void setUnsent(String errorDesc);
}
