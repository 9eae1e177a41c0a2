// Generated-source companion (stand-in): the static members of RealmAlbum's proxy that RealmTrackRealmProxy calls.
package io.realm;

import android.util.JsonReader;

import au.com.eldezo.eldezo.models.realm.RealmAlbum;

import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain bodies: albums go into the stand-in's store; the JSON readers give no album (a nested
 * album is skipped). None of these is on the app's own Realm path.
 */
public class RealmAlbumRealmProxy {

    public static RealmAlbum copyOrUpdate(Realm realm, RealmAlbum album, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.copyToRealm(album);
    }

    public static RealmAlbum createDetachedCopy(RealmAlbum album, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return currentDepth > maxDepth ? null : album;
    }

    public static RealmAlbum createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return null;
    }

    public static RealmAlbum createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        reader.skipValue();
        return null;
    }

    public static long insert(Realm realm, RealmAlbum album, Map<RealmModel, Long> cache) {
        realm.insert(album);
        cache.put(album, 0L);
        return 0L;
    }

    public static long insertOrUpdate(Realm realm, RealmAlbum album, Map<RealmModel, Long> cache) {
        realm.insertOrUpdate(album);
        cache.put(album, 0L);
        return 0L;
    }
}
