/*
 * Declares a getter and a setter for each of fourteen album fields, so Realm-managed album objects
 * are read and written through one fixed set of accessors. Each realmGet$ has a realmSet$ with the
 * same value type, and the setters list the fields in the same order as the getters. The three
 * list fields use RealmList: files and tracks hold linked objects, while permissions holds plain
 * strings.
 */
package io.realm;

import au.com.eldezo.eldezo.models.realm.RealmFile;
import au.com.eldezo.eldezo.models.realm.RealmTrack;

import java.util.Date;

public interface RealmAlbumRealmProxyInterface {
    public String realmGet$category_id();
    public Date realmGet$created_at();
    public String realmGet$description();
    public String realmGet$download_status();
    public RealmList<RealmFile> realmGet$files();
    public String realmGet$icon();
    /**
     * The id and the two flags are primitives, so unlike the String, Date and list fields they can
     * never be null.
     */
    public long realmGet$id();
    public boolean realmGet$isIs_category();
    public boolean realmGet$isVideoAlbum();
    public String realmGet$mobileImage();
    public RealmList<String> realmGet$permissions();
    public String realmGet$released();
    public String realmGet$title();
    public RealmList<RealmTrack> realmGet$tracks();
    public void realmSet$category_id(String value);
    public void realmSet$created_at(Date value);
    public void realmSet$description(String value);
    public void realmSet$download_status(String value);
    public void realmSet$files(RealmList<RealmFile> value);
    public void realmSet$icon(String value);
    public void realmSet$id(long value);
    public void realmSet$isIs_category(boolean value);
    public void realmSet$isVideoAlbum(boolean value);
    public void realmSet$mobileImage(String value);
    public void realmSet$permissions(RealmList<String> value);
    public void realmSet$released(String value);
    public void realmSet$title(String value);
    public void realmSet$tracks(RealmList<RealmTrack> value);
}
