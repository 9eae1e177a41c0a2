// Stand-in for Realm's Row: the row accessors the generated proxies call.
package io.realm.internal;

import java.util.Date;

/**
 * Declares only some of the row accessors that Realm's Row interface has.
 */
public interface Row {
    long getIndex();

    Table getTable();

    boolean isNull(long columnIndex);

    boolean isNullLink(long columnIndex);

    long getLink(long columnIndex);

    long getLong(long columnIndex);

    boolean getBoolean(long columnIndex);

    String getString(long columnIndex);

    Date getDate(long columnIndex);

    void setNull(long columnIndex);

    void nullifyLink(long columnIndex);

    void setLink(long columnIndex, long value);

    void setLong(long columnIndex, long value);

    void setBoolean(long columnIndex, boolean value);

    void setString(long columnIndex, String value);

    void setDate(long columnIndex, Date value);
}
