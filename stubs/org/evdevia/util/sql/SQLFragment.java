/*
 * Stand-in for the maker's SQLFragment library interface: a piece of SQL text, the common type of
 * values and conditions.
 */
package org.evdevia.util.sql;

public interface SQLFragment {
    String toSQL();
}
