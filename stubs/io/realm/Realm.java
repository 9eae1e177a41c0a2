// Stand-in for Realm's database handle: an object store kept in one file under the app's files dir.
package io.realm;

import android.content.Context;

import java.util.List;

import io.realm.internal.Table;

/**
 * The objects handed out are the stored instances themselves: a change made to one is stored, and
 * written to the file on the next commitTransaction. Instances share one store and may be used
 * from any thread.
 */
public class Realm extends BaseRealm {

    private Realm(String path) {
        super(path);
    }

    /** Remembers the context and loads the store from its files dir (empty when there is no file). */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        RealmStore.open(context);
    }

    public static Realm getDefaultInstance() {
        return new Realm(RealmStore.path());
    }

    /** The context given to init, or null before it. */
    public static Context getApplicationContext() {
        return RealmStore.context();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
        RealmStore.save();
    }

    public void close() {
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return RealmStore.create(clazz);
    }

    public void insert(RealmModel object) {
        RealmStore.put(object);
    }

    public void insertOrUpdate(RealmModel object) {
        RealmStore.put(object);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        RealmStore.put(object);
        return object;
    }

    public RealmSchema getSchema() {
        return new RealmSchema();
    }

    <E extends RealmModel> E createObjectInternal(Class<E> clazz, boolean acceptDefaultValue, List<String> excludeFields) {
        return createObject(clazz);
    }

    Table getTable(Class<? extends RealmModel> clazz) {
        return new Table(clazz.getSimpleName());
    }
}
