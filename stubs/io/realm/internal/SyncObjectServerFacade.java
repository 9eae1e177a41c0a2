// Stand-in for Realm's SyncObjectServerFacade: only the application context lookup.
package io.realm.internal;

import android.content.Context;

import io.realm.Realm;

public class SyncObjectServerFacade {

    /** The context given to Realm.init (null before it). */
    public static Context getApplicationContext() {
        return Realm.getApplicationContext();
    }
}
