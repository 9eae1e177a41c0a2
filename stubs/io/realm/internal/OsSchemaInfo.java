// Stand-in for Realm's OsSchemaInfo: the schema of every class, looked up by class name.
package io.realm.internal;

import java.util.Collection;

public class OsSchemaInfo {
    private final Collection<OsObjectSchemaInfo> objectSchemaInfoList;

    public OsSchemaInfo(Collection<OsObjectSchemaInfo> objectSchemaInfoList) {
        this.objectSchemaInfoList = objectSchemaInfoList;
    }

    public OsObjectSchemaInfo getObjectSchemaInfo(String className) {
        for (OsObjectSchemaInfo info : objectSchemaInfoList) {
            if (info.getClassName().equals(className)) return info;
        }
        return null;
    }
}
