/*
 * Stand-in for the maker's DAOException library class: the unchecked exception of the data access
 * layer.
 */
package org.evdevia.util.aop;

public class DAOException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DAOException(String message) {
        super(message);
    }

    public DAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
