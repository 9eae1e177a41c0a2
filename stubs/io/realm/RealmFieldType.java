// Stand-in for Realm's RealmFieldType: the column types the generated proxies name.
package io.realm;

public enum RealmFieldType {
    INTEGER, BOOLEAN, STRING, DATE, OBJECT
}
