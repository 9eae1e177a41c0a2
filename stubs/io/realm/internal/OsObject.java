// Stand-in for Realm's OsObject: row creation as the generated proxies call it (no rows here).
package io.realm.internal;

public class OsObject {

    public static long createRow(Table table) {
        return 0L;
    }
}
