/*
 * Stand-in for the sending engine's SMSException.
 */
package org.evdevia.fancymail.sms;

public class SMSException extends Exception {
    private static final long serialVersionUID = 1L;
}
