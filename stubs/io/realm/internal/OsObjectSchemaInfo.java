// Stand-in for Realm's OsObjectSchemaInfo: a class name and its property names.
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

import io.realm.RealmFieldType;

/**
 * Keeps only names; the builder ignores the type, key, index and required flags Realm records, and
 * an unknown name gives index -1.
 */
public class OsObjectSchemaInfo {
    private final String className;
    private final List<String> propertyNames;

    private OsObjectSchemaInfo(String className, List<String> propertyNames) {
        this.className = className;
        this.propertyNames = propertyNames;
    }

    public String getClassName() {
        return className;
    }

    long propertyIndex(String name) {
        return propertyNames.indexOf(name);
    }

    public static class Builder {
        private final String className;
        private final List<String> propertyNames = new ArrayList<>();

        public Builder(String className, int persistedPropertyCapacity, int computedPropertyCapacity) {
            this.className = className;
        }

        public Builder addPersistedProperty(String name, RealmFieldType type, boolean isPrimaryKey, boolean isIndexed, boolean isRequired) {
            propertyNames.add(name);
            return this;
        }

        public Builder addPersistedLinkProperty(String name, RealmFieldType type, String linkedClassName) {
            propertyNames.add(name);
            return this;
        }

        public OsObjectSchemaInfo build() {
            return new OsObjectSchemaInfo(className, propertyNames);
        }
    }
}
