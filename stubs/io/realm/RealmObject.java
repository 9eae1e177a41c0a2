// Stand-in for Realm's RealmObject: the base of the stored model classes.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /** Removes this object from the store (written on the next commit). */
    public final void deleteFromRealm() {
        if (!RealmStore.remove(this)) {
            throw new IllegalStateException("Object is not stored in Realm, so it cannot be removed.");
        }
    }

    public static boolean isValid(RealmModel object) {
        return true;
    }

    public static boolean isManaged(RealmModel object) {
        return RealmStore.contains(object);
    }
}
