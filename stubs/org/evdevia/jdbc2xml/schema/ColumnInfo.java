/*
 * Stand-in for the maker's schema library class ColumnInfo: one column, typed by java.sql.Types.
 * MariaDB's types here take no scale, so it is not kept.
 */
package org.evdevia.jdbc2xml.schema;

public class ColumnInfo {
    private final String name;
    private final int type;
    private final Integer precision;
    private final boolean nullable;
    private final String defaultValue;

    public ColumnInfo(String name, int type, Integer precision, Integer scale, boolean nullable, String defaultValue) {
        this.name = name;
        this.type = type;
        this.precision = precision;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public Integer getPrecision() {
        return precision;
    }

    public boolean isNullable() {
        return nullable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
