// Stand-in for Realm's RealmResults: a snapshot list of query results.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E extends RealmModel> extends ArrayList<E> {

    RealmResults(Collection<E> results) {
        super(results);
    }

    /** Removes every object here from the store and empties this list; true if any was stored. */
    public boolean deleteAllFromRealm() {
        boolean removed = false;
        for (E object : this) {
            removed |= RealmStore.remove(object);
        }
        clear();
        return removed;
    }
}
