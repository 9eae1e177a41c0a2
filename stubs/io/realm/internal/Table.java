// Stand-in for Realm's Table: the table writes the generated proxies call, as no-ops (no tables here).
package io.realm.internal;

import java.util.Date;

/**
 * Every setter here, instance or static, does nothing and getNativePtr gives 0, whereas Realm's
 * Table writes each value into its native table.
 */
public class Table {
    private final String name;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getNativePtr() {
        return 0L;
    }

    public void setNull(long columnIndex, long rowIndex, boolean isDefault) {
    }

    public void setLink(long columnIndex, long rowIndex, long value, boolean isDefault) {
    }

    public void setLong(long columnIndex, long rowIndex, long value, boolean isDefault) {
    }

    public void setBoolean(long columnIndex, long rowIndex, boolean value, boolean isDefault) {
    }

    public void setString(long columnIndex, long rowIndex, String value, boolean isDefault) {
    }

    public void setDate(long columnIndex, long rowIndex, Date value, boolean isDefault) {
    }

    public static void nativeSetNull(long tablePtr, long columnIndex, long rowIndex, boolean isDefault) {
    }

    public static void nativeSetLink(long tablePtr, long columnIndex, long rowIndex, long value, boolean isDefault) {
    }

    public static void nativeNullifyLink(long tablePtr, long columnIndex, long rowIndex) {
    }

    public static void nativeSetLong(long tablePtr, long columnIndex, long rowIndex, long value, boolean isDefault) {
    }

    public static void nativeSetBoolean(long tablePtr, long columnIndex, long rowIndex, boolean value, boolean isDefault) {
    }

    public static void nativeSetString(long tablePtr, long columnIndex, long rowIndex, String value, boolean isDefault) {
    }

    public static void nativeSetTimestamp(long tablePtr, long columnIndex, long rowIndex, long value, boolean isDefault) {
    }
}
