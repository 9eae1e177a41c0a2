// Stand-in for Realm's RealmSchema: only the column-info lookup the generated proxies name.
package io.realm;

import io.realm.internal.ColumnInfo;

public class RealmSchema {
    RealmSchema() {
    }

    ColumnInfo getColumnInfo(Class<? extends RealmModel> clazz) {
        return null;
    }
}
