/*
 * Stand-in for the sending engine's EMailException.
 */
package org.evdevia.fancymail.mail;

public class EMailException extends Exception {
    private static final long serialVersionUID = 1L;
}
