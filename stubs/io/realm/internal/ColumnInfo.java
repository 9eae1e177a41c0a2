// Stand-in for Realm's ColumnInfo: column indices of one model class, resolved by name.
package io.realm.internal;

public abstract class ColumnInfo {

    protected ColumnInfo(int columnCount) {
    }

    protected final long addColumnDetails(String columnName, OsObjectSchemaInfo objectSchemaInfo) {
        return objectSchemaInfo.propertyIndex(columnName);
    }

    protected abstract void copy(ColumnInfo source, ColumnInfo target);
}
