// Generated-source companion (stand-in): the realmGet$/realmSet$ pairs of RealmTrack's stored fields.
package io.realm;

import au.com.eldezo.eldezo.models.realm.RealmAlbum;

import java.util.Date;

/**
 * Each stored field of a track record has a getter and a setter, named realmGet$ or realmSet$
 * followed by the field name exactly as spelled, underscores included.
 */
public interface RealmTrackRealmProxyInterface {
    /**
     * The linked album object. The numeric album_id at the next line is a separate field of its
     * own.
     */
    public RealmAlbum realmGet$album();
    public long realmGet$album_id();
    public Date realmGet$created_at();
    public String realmGet$description();
    /**
     * The download status is kept as text.
     */
    public String realmGet$downloadStatus();
    public String realmGet$downloadUrl();
    public String realmGet$file_name();
    public long realmGet$id();
    public boolean realmGet$isDownloaded();
    /**
     * The progress fields use Integer, so they may be null, unlike id and album_id, which are
     * primitive longs.
     */
    public Integer realmGet$latestProgress();
    public Integer realmGet$latestProgressInSeconds();
    /**
     * The length is text, not a number of seconds, and sequence is text as well.
     */
    public String realmGet$length();
    public String realmGet$location();
    public Integer realmGet$progress();
    public Integer realmGet$progressInSeconds();
    public String realmGet$screenImage();
    public String realmGet$sequence();
    public String realmGet$title();
    /**
     * Each setter takes the same type that its getter returns.
     */
    public void realmSet$album(RealmAlbum value);
    public void realmSet$album_id(long value);
    public void realmSet$created_at(Date value);
    public void realmSet$description(String value);
    public void realmSet$downloadStatus(String value);
    public void realmSet$downloadUrl(String value);
    public void realmSet$file_name(String value);
    public void realmSet$id(long value);
    public void realmSet$isDownloaded(boolean value);
    public void realmSet$latestProgress(Integer value);
    public void realmSet$latestProgressInSeconds(Integer value);
    public void realmSet$length(String value);
    public void realmSet$location(String value);
    public void realmSet$progress(Integer value);
    public void realmSet$progressInSeconds(Integer value);
    public void realmSet$screenImage(String value);
    public void realmSet$sequence(String value);
    public void realmSet$title(String value);
}
