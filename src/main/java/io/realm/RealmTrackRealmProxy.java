/*
 * Maps the RealmTrack model onto an 18-column Realm table. Each field accessor on a proxy instance
 * reads or writes one column of the row held in its ProxyState, using column indices that
 * RealmTrackColumnInfo resolves by name. The static helpers move tracks in and out of storage
 * along separate paths: copy and copyOrUpdate build a managed object field by field, the insert
 * family writes straight into native table cells and returns row indices, createDetachedCopy
 * builds unmanaged copies down to a depth limit, and two JSON readers parse an object or a stream.
 * The copy, insert and detach paths pass the album link, with their shared identity cache, to the
 * matching RealmAlbumRealmProxy method, so an album already in the cache is reused. A proxy needs
 * realm$injectObjectContext to run before its constructor body, and its setters behave differently
 * until construction is marked finished.
 */
package io.realm;

import android.annotation.TargetApi;
import android.util.JsonReader;
import android.util.JsonToken;

import au.com.eldezo.eldezo.models.realm.RealmAlbum;
import au.com.eldezo.eldezo.models.realm.RealmTrack;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealmTrackRealmProxy extends RealmTrack
  implements RealmObjectProxy, RealmTrackRealmProxyInterface
{
  
  /**
   * Holds the native column index of each RealmTrack field, resolved once from the schema so that
   * accessors never search by name. Accessors read these indices through the columnInfo field set
   * in realm$injectObjectContext.
   */
  static final class RealmTrackColumnInfo
    extends ColumnInfo
  {
    /**
     * Holds one index per persisted field, in the same order as FIELD_NAMES and the expected
     * schema. albumIndex is the link column pointing into the RealmAlbum table.
     */
    long idIndex;
    long album_idIndex;
    long titleIndex;
    long descriptionIndex;
    long sequenceIndex;
    long file_nameIndex;
    long lengthIndex;
    long locationIndex;
    long isDownloadedIndex;
    long created_atIndex;
    long albumIndex;
    long downloadStatusIndex;
    long downloadUrlIndex;
    long screenImageIndex;
    long progressIndex;
    long progressInSecondsIndex;
    long latestProgressIndex;
    long latestProgressInSecondsIndex;
    
    /**
     * Passes 18 to ColumnInfo as the column count and resolves each index with addColumnDetails
     * against the RealmTrack object schema. Adding a field means adding an index field here, a
     * line in copy below, a name in FIELD_NAMES and a property in createExpectedObjectSchemaInfo,
     * and raising the count of 18 in each of those places.
     */
    RealmTrackColumnInfo(OsSchemaInfo schemaInfo)
    {
      super(18);
      OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("RealmTrack");
      this.idIndex = addColumnDetails("id", objectSchemaInfo);
      this.album_idIndex = addColumnDetails("album_id", objectSchemaInfo);
      this.titleIndex = addColumnDetails("title", objectSchemaInfo);
      this.descriptionIndex = addColumnDetails("description", objectSchemaInfo);
      this.sequenceIndex = addColumnDetails("sequence", objectSchemaInfo);
      this.file_nameIndex = addColumnDetails("file_name", objectSchemaInfo);
      this.lengthIndex = addColumnDetails("length", objectSchemaInfo);
      this.locationIndex = addColumnDetails("location", objectSchemaInfo);
      this.isDownloadedIndex = addColumnDetails("isDownloaded", objectSchemaInfo);
      this.created_atIndex = addColumnDetails("created_at", objectSchemaInfo);
      this.albumIndex = addColumnDetails("album", objectSchemaInfo);
      this.downloadStatusIndex = addColumnDetails("downloadStatus", objectSchemaInfo);
      this.downloadUrlIndex = addColumnDetails("downloadUrl", objectSchemaInfo);
      this.screenImageIndex = addColumnDetails("screenImage", objectSchemaInfo);
      this.progressIndex = addColumnDetails("progress", objectSchemaInfo);
      this.progressInSecondsIndex = addColumnDetails("progressInSeconds", objectSchemaInfo);
      this.latestProgressIndex = addColumnDetails("latestProgress", objectSchemaInfo);
      this.latestProgressInSecondsIndex = addColumnDetails("latestProgressInSeconds", objectSchemaInfo);
    }
    
    // Copies all column indices from the first column info into the second.
    protected final void copy(ColumnInfo source, ColumnInfo target)
    {
      // The casts throw ClassCastException if either argument is column info for another model, so
      // both must be instances of this class.
      RealmTrackColumnInfo sourceInfo = (RealmTrackColumnInfo)source;
      RealmTrackColumnInfo targetInfo = (RealmTrackColumnInfo)target;
      targetInfo.idIndex = sourceInfo.idIndex;
      targetInfo.album_idIndex = sourceInfo.album_idIndex;
      targetInfo.titleIndex = sourceInfo.titleIndex;
      targetInfo.descriptionIndex = sourceInfo.descriptionIndex;
      targetInfo.sequenceIndex = sourceInfo.sequenceIndex;
      targetInfo.file_nameIndex = sourceInfo.file_nameIndex;
      targetInfo.lengthIndex = sourceInfo.lengthIndex;
      targetInfo.locationIndex = sourceInfo.locationIndex;
      targetInfo.isDownloadedIndex = sourceInfo.isDownloadedIndex;
      targetInfo.created_atIndex = sourceInfo.created_atIndex;
      targetInfo.albumIndex = sourceInfo.albumIndex;
      targetInfo.downloadStatusIndex = sourceInfo.downloadStatusIndex;
      targetInfo.downloadUrlIndex = sourceInfo.downloadUrlIndex;
      targetInfo.screenImageIndex = sourceInfo.screenImageIndex;
      targetInfo.progressIndex = sourceInfo.progressIndex;
      targetInfo.progressInSecondsIndex = sourceInfo.progressInSecondsIndex;
      targetInfo.latestProgressIndex = sourceInfo.latestProgressIndex;
      targetInfo.latestProgressInSecondsIndex = sourceInfo.latestProgressInSecondsIndex;
    }
  }
  
  /**
   * Built once when the class loads. Static initializers run in source order, so this one runs
   * before the static block below. It is returned unchanged by getExpectedObjectSchemaInfo.
   */
  private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();
  /**
   * Field names in column order. They are wrapped as unmodifiable, so callers of getFieldNames
   * cannot change the shared list.
   */
  private static final List<String> FIELD_NAMES;
  /**
   * Stays null until realm$injectObjectContext runs. Every field getter and setter reads column
   * indices from it.
   */
  private RealmTrackColumnInfo columnInfo;
  /**
   * Carries this proxy's Realm, its row, the default-value flag and the excluded fields. It must
   * be set before the constructor body runs, because that body calls setConstructionFinished on
   * it.
   */
  private ProxyState<RealmTrack> proxyState;
  
  static
  {
    // The capacity of 18 matches the number of names added, so the list never has to grow.
    ArrayList<String> fieldNames = new ArrayList<String>(18);
    fieldNames.add("id");
    fieldNames.add("album_id");
    fieldNames.add("title");
    fieldNames.add("description");
    fieldNames.add("sequence");
    fieldNames.add("file_name");
    fieldNames.add("length");
    fieldNames.add("location");
    fieldNames.add("isDownloaded");
    fieldNames.add("created_at");
    fieldNames.add("album");
    fieldNames.add("downloadStatus");
    fieldNames.add("downloadUrl");
    fieldNames.add("screenImage");
    fieldNames.add("progress");
    fieldNames.add("progressInSeconds");
    fieldNames.add("latestProgress");
    fieldNames.add("latestProgressInSeconds");
    FIELD_NAMES = Collections.unmodifiableList(fieldNames);
  }
  
  /**
   * Ends the construction phase. Before this call the setters take their isUnderConstruction
   * branch, which writes through the Table with the default flag and obeys acceptDefaultValue and
   * the excluded fields; after it they check the Realm and write through the Row. proxyState must
   * already be non-null here, so realm$injectObjectContext has to run earlier in construction.
   */
  RealmTrackRealmProxy()
  {
    this.proxyState.setConstructionFinished();
  }
  
  /**
   * Creates a new managed RealmTrack in realm and copies each field from track through the getters
   * and setters. If track was already copied in this operation, the cached copy is returned
   * instead. The update flag is not used for the track itself; it is only passed on when the album
   * is copied.
   */
  public static RealmTrack copy(Realm realm, RealmTrack track, boolean update, Map<RealmModel, RealmObjectProxy> cache)
  {
    RealmObjectProxy cachedProxy = cache.get(track);
    if (cachedProxy != null) {
      return (RealmTrack)cachedProxy;
    }
    // The object is requested with an empty excluded-fields list, so during construction no field
    // is skipped by name.
    RealmTrack realmObject = realm.createObjectInternal(RealmTrack.class, false, Collections.emptyList());
    // The new object is cached before its fields are copied. If the album graph leads back to this
    // same track, the lookup at the top then returns this object instead of recursing without end.
    cache.put(track, (RealmObjectProxy)realmObject);
    realmObject.realmSet$id(track.realmGet$id());
    realmObject.realmSet$album_id(track.realmGet$album_id());
    realmObject.realmSet$title(track.realmGet$title());
    realmObject.realmSet$description(track.realmGet$description());
    realmObject.realmSet$sequence(track.realmGet$sequence());
    realmObject.realmSet$file_name(track.realmGet$file_name());
    realmObject.realmSet$length(track.realmGet$length());
    realmObject.realmSet$location(track.realmGet$location());
    realmObject.realmSet$isDownloaded(track.realmGet$isDownloaded());
    realmObject.realmSet$created_at(track.realmGet$created_at());
    // A null album clears the link. An album already copied in this operation is reused, and only
    // an album not yet seen is copied, so two tracks sharing one album end up linked to a single
    // managed album.
    RealmAlbum album = track.realmGet$album();
    if (album == null)
    {
      realmObject.realmSet$album(null);
    }
    else
    {
      RealmAlbum cachedAlbum = (RealmAlbum)cache.get(album);
      if (cachedAlbum != null) {
        realmObject.realmSet$album(cachedAlbum);
      } else {
        realmObject.realmSet$album(RealmAlbumRealmProxy.copyOrUpdate(realm, album, update, cache));
      }
    }
    // The remaining scalar fields are copied after the link. Nullable strings and Integers pass
    // through as they are, including null.
    realmObject.realmSet$downloadStatus(track.realmGet$downloadStatus());
    realmObject.realmSet$downloadUrl(track.realmGet$downloadUrl());
    realmObject.realmSet$screenImage(track.realmGet$screenImage());
    realmObject.realmSet$progress(track.realmGet$progress());
    realmObject.realmSet$progressInSeconds(track.realmGet$progressInSeconds());
    realmObject.realmSet$latestProgress(track.realmGet$latestProgress());
    realmObject.realmSet$latestProgressInSeconds(track.realmGet$latestProgressInSeconds());
    return realmObject;
  }
  
  /**
   * A track already managed at the same Realm path is returned unchanged. One whose Realm has a
   * different threadId than realm throws IllegalArgumentException. Anything else is looked up in
   * the cache and otherwise copied. No existing row is searched for here.
   */
  public static RealmTrack copyOrUpdate(Realm realm, RealmTrack track, boolean update, Map<RealmModel, RealmObjectProxy> cache)
  {
    // Only a proxy carries a ProxyState. A plain RealmTrack skips these checks and goes on to the
    // cache lookup and copy.
    if ((track instanceof RealmObjectProxy))
    {
      RealmObjectProxy proxy = (RealmObjectProxy)track;
      if (proxy.realmGet$proxyState().getRealm$realm() != null)
      {
        BaseRealm otherRealm = proxy.realmGet$proxyState().getRealm$realm();
        // The thread check comes before the path check. A track from the same file but tied to a
        // Realm on another thread is therefore rejected, not returned.
        if (otherRealm.threadId != realm.threadId) {
          throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        // The same thread and the same file path mean the object already lives in this Realm. It
        // is returned without copying and without adding anything to cache.
        if (otherRealm.getPath().equals(realm.getPath())) {
          return track;
        }
      }
    }
    BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
    // A track met earlier in the same copy operation resolves to the managed object created at
    // that time.
    RealmObjectProxy cachedProxy = cache.get(track);
    if (cachedProxy != null) {
      return (RealmTrack)cachedProxy;
    }
    return copy(realm, track, update, cache);
  }
  
  public static RealmTrackColumnInfo createColumnInfo(OsSchemaInfo schemaInfo)
  {
    return new RealmTrackColumnInfo(schemaInfo);
  }
  
  /**
   * Builds an unmanaged RealmTrack holding the values of track, and follows the album link one
   * level deeper at each step. A null track, or a currentDepth greater than maxDepth, gives null.
   * Example: a track reached at depth 2 with maxDepth 1 yields null, while the same track at depth
   * 1 is copied.
   */
  public static RealmTrack createDetachedCopy(RealmTrack track, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache)
  {
    if ((currentDepth > maxDepth) || (track == null)) {
      return null;
    }
    RealmObjectProxy.CacheData cachedObject = cache.get(track);
    RealmTrack unmanagedObject;
    // For each source object the cache records the copy and the shallowest depth it was detached
    // at. On a first visit the copy is created and recorded before it is filled, so a cycle that
    // leads back to this track finds it.
    if (cachedObject == null)
    {
      unmanagedObject = new RealmTrack();
      cache.put(track, new RealmObjectProxy.CacheData(currentDepth, unmanagedObject));
    }
    else
    {
      // Already detached at this depth or shallower.
      if (currentDepth >= cachedObject.minDepth) {
        return (RealmTrack)cachedObject.object;
      }
      // The track is reached now at a shallower depth than before. The same copy object is filled
      // again and minDepth is lowered, so its album is detached again with one more level of
      // budget. Example: first seen at depth 2, now at depth 1, minDepth becomes 1 and the album
      // is detached at depth 2.
      unmanagedObject = (RealmTrack)cachedObject.object;
      cachedObject.minDepth = currentDepth;
    }
    unmanagedObject.realmSet$id(track.realmGet$id());
    unmanagedObject.realmSet$album_id(track.realmGet$album_id());
    unmanagedObject.realmSet$title(track.realmGet$title());
    unmanagedObject.realmSet$description(track.realmGet$description());
    unmanagedObject.realmSet$sequence(track.realmGet$sequence());
    unmanagedObject.realmSet$file_name(track.realmGet$file_name());
    unmanagedObject.realmSet$length(track.realmGet$length());
    unmanagedObject.realmSet$location(track.realmGet$location());
    unmanagedObject.realmSet$isDownloaded(track.realmGet$isDownloaded());
    unmanagedObject.realmSet$created_at(track.realmGet$created_at());
    // The album is handed currentDepth + 1 and the same cache. Each further link level therefore
    // uses up one step of maxDepth.
    unmanagedObject.realmSet$album(RealmAlbumRealmProxy.createDetachedCopy(track.realmGet$album(), currentDepth + 1, maxDepth, cache));
    unmanagedObject.realmSet$downloadStatus(track.realmGet$downloadStatus());
    unmanagedObject.realmSet$downloadUrl(track.realmGet$downloadUrl());
    unmanagedObject.realmSet$screenImage(track.realmGet$screenImage());
    unmanagedObject.realmSet$progress(track.realmGet$progress());
    unmanagedObject.realmSet$progressInSeconds(track.realmGet$progressInSeconds());
    unmanagedObject.realmSet$latestProgress(track.realmGet$latestProgress());
    unmanagedObject.realmSet$latestProgressInSeconds(track.realmGet$latestProgressInSeconds());
    return unmanagedObject;
  }
  
  /**
   * Describes the table as 18 persisted properties and no computed ones. The three flags after
   * each type mark primary key, indexed and required. No column is a primary key or indexed. Only
   * id, album_id and isDownloaded are required, which matches the JSON readers rejecting null for
   * just those three fields.
   */
  private static OsObjectSchemaInfo createExpectedObjectSchemaInfo()
  {
    OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("RealmTrack", 18, 0);
    // id and album_id are required integer columns, so they can never hold null. This fits their
    // primitive long getters.
    builder.addPersistedProperty("id", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("album_id", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("title", RealmFieldType.STRING, false, false, false);
    builder.addPersistedProperty("description", RealmFieldType.STRING, false, false, false);
    builder.addPersistedProperty("sequence", RealmFieldType.STRING, false, false, false);
    builder.addPersistedProperty("file_name", RealmFieldType.STRING, false, false, false);
    builder.addPersistedProperty("length", RealmFieldType.STRING, false, false, false);
    builder.addPersistedProperty("location", RealmFieldType.STRING, false, false, false);
    builder.addPersistedProperty("isDownloaded", RealmFieldType.BOOLEAN, false, false, true);
    builder.addPersistedProperty("created_at", RealmFieldType.DATE, false, false, false);
    // album is stored as a link to a row of the RealmAlbum table, not as a copy of the album's
    // columns.
    builder.addPersistedLinkProperty("album", RealmFieldType.OBJECT, "RealmAlbum");
    builder.addPersistedProperty("downloadStatus", RealmFieldType.STRING, false, false, false);
    builder.addPersistedProperty("downloadUrl", RealmFieldType.STRING, false, false, false);
    builder.addPersistedProperty("screenImage", RealmFieldType.STRING, false, false, false);
    // The four progress columns are integers that may be null. The getters read them back as
    // Integer.
    builder.addPersistedProperty("progress", RealmFieldType.INTEGER, false, false, false);
    builder.addPersistedProperty("progressInSeconds", RealmFieldType.INTEGER, false, false, false);
    builder.addPersistedProperty("latestProgress", RealmFieldType.INTEGER, false, false, false);
    builder.addPersistedProperty("latestProgressInSeconds", RealmFieldType.INTEGER, false, false, false);
    return builder.build();
  }
  
  /**
   * Creates a new managed track in realm and sets only the fields whose keys appear in json. An
   * absent key keeps whatever the new row received at creation. A JSON null clears a nullable
   * field, while a null for id, album_id or isDownloaded throws IllegalArgumentException. update
   * is only passed on to the nested album.
   */
  public static RealmTrack createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
    throws JSONException
  {
    // When json carries album, that field is excluded during construction. realmSet$album then
    // returns early while the object is under construction, and the link is set only from the JSON
    // value further down.
    List<String> excludeFields = new ArrayList<String>(1);
    if (json.has("album")) {
      excludeFields.add("album");
    }
    RealmTrack track = realm.createObjectInternal(RealmTrack.class, true, excludeFields);
    // Each key is handled only if present, so a partial object updates only the listed fields on
    // the new row.
    if (json.has("id"))
    {
      if (json.isNull("id")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'id' to null.");
      }
      // getLong throws JSONException when the value cannot be read as a number.
      track.realmSet$id(json.getLong("id"));
    }
    if (json.has("album_id"))
    {
      if (json.isNull("album_id")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'album_id' to null.");
      }
      track.realmSet$album_id(json.getLong("album_id"));
    }
    // The nullable string fields all follow one pattern. An absent key leaves the field alone, a
    // JSON null sets null, and any other value is read with getString.
    if (json.has("title")) {
      if (json.isNull("title")) {
        track.realmSet$title(null);
      } else {
        track.realmSet$title(json.getString("title"));
      }
    }
    if (json.has("description")) {
      if (json.isNull("description")) {
        track.realmSet$description(null);
      } else {
        track.realmSet$description(json.getString("description"));
      }
    }
    if (json.has("sequence")) {
      if (json.isNull("sequence")) {
        track.realmSet$sequence(null);
      } else {
        track.realmSet$sequence(json.getString("sequence"));
      }
    }
    if (json.has("file_name")) {
      if (json.isNull("file_name")) {
        track.realmSet$file_name(null);
      } else {
        track.realmSet$file_name(json.getString("file_name"));
      }
    }
    if (json.has("length")) {
      if (json.isNull("length")) {
        track.realmSet$length(null);
      } else {
        track.realmSet$length(json.getString("length"));
      }
    }
    if (json.has("location")) {
      if (json.isNull("location")) {
        track.realmSet$location(null);
      } else {
        track.realmSet$location(json.getString("location"));
      }
    }
    // Together with id and album_id, this is one of the three fields that reject null. It matches
    // the required boolean column in the schema.
    if (json.has("isDownloaded"))
    {
      if (json.isNull("isDownloaded")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'isDownloaded' to null.");
      }
      track.realmSet$isDownloaded(json.getBoolean("isDownloaded"));
    }
    if (json.has("created_at")) {
      if (json.isNull("created_at"))
      {
        track.realmSet$created_at(null);
      }
      else
      {
        // A string value is parsed by JsonUtils.stringToDate. Any other value is read with getLong
        // as milliseconds since the epoch; for example, 1000 gives a date one second after the
        // epoch.
        Object createdAt = json.get("created_at");
        if ((createdAt instanceof String)) {
          track.realmSet$created_at(JsonUtils.stringToDate((String)createdAt));
        } else {
          track.realmSet$created_at(new Date(json.getLong("created_at")));
        }
      }
    }
    // A nested album object is built by the album proxy from the sub-object, using the same update
    // flag, and its result becomes the link. An explicit null clears the link.
    if (json.has("album")) {
      if (json.isNull("album")) {
        track.realmSet$album(null);
      } else {
        track.realmSet$album(RealmAlbumRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("album"), update));
      }
    }
    if (json.has("downloadStatus")) {
      if (json.isNull("downloadStatus")) {
        track.realmSet$downloadStatus(null);
      } else {
        track.realmSet$downloadStatus(json.getString("downloadStatus"));
      }
    }
    if (json.has("downloadUrl")) {
      if (json.isNull("downloadUrl")) {
        track.realmSet$downloadUrl(null);
      } else {
        track.realmSet$downloadUrl(json.getString("downloadUrl"));
      }
    }
    if (json.has("screenImage")) {
      if (json.isNull("screenImage")) {
        track.realmSet$screenImage(null);
      } else {
        track.realmSet$screenImage(json.getString("screenImage"));
      }
    }
    // The progress fields are nullable Integers. getInt reads a present value, and a JSON null
    // stores null.
    if (json.has("progress")) {
      if (json.isNull("progress")) {
        track.realmSet$progress(null);
      } else {
        track.realmSet$progress(json.getInt("progress"));
      }
    }
    if (json.has("progressInSeconds")) {
      if (json.isNull("progressInSeconds")) {
        track.realmSet$progressInSeconds(null);
      } else {
        track.realmSet$progressInSeconds(json.getInt("progressInSeconds"));
      }
    }
    if (json.has("latestProgress")) {
      if (json.isNull("latestProgress")) {
        track.realmSet$latestProgress(null);
      } else {
        track.realmSet$latestProgress(json.getInt("latestProgress"));
      }
    }
    if (json.has("latestProgressInSeconds")) {
      if (json.isNull("latestProgressInSeconds")) {
        track.realmSet$latestProgressInSeconds(null);
      } else {
        track.realmSet$latestProgressInSeconds(json.getInt("latestProgressInSeconds"));
      }
    }
    return track;
  }
  
  /**
   * Reads one JSON object from reader into a new unmanaged RealmTrack, then copies it into realm
   * with copyToRealm and returns that managed result. Keys that match no field are skipped. When a
   * key is repeated, the last occurrence wins, because later setter calls overwrite earlier ones.
   * The TargetApi annotation matches android.util.JsonReader, which was added in API level 11.
   */
  @TargetApi(11)
  public static RealmTrack createUsingJsonStream(Realm realm, JsonReader reader)
    throws IOException
  {
    // The values are collected on a plain model object first. Nothing touches the Realm until the
    // final copyToRealm.
    RealmTrack track = new RealmTrack();
    reader.beginObject();
    while (reader.hasNext())
    {
      // Names are tested in an if-else chain. A name is matched exactly, including case, against
      // the 18 field names.
      String name = reader.nextName();
      if (name.equals("id"))
      {
        // The null token is consumed before the exception is thrown, so the reader has already
        // moved past the value when the caller sees the error.
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'id' to null.");
        }
        // nextLong also accepts a quoted numeric string. It throws NumberFormatException when the
        // value does not fit a long.
        track.realmSet$id(reader.nextLong());
      }
      else if (name.equals("album_id"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'album_id' to null.");
        }
        track.realmSet$album_id(reader.nextLong());
      }
      else if (name.equals("title"))
      {
        // The string fields use this null-or-string pattern. nextString returns a number token as
        // its text, so a numeric title is stored as a string.
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$title(null);
        }
        else
        {
          track.realmSet$title(reader.nextString());
        }
      }
      else if (name.equals("description"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$description(null);
        }
        else
        {
          track.realmSet$description(reader.nextString());
        }
      }
      else if (name.equals("sequence"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$sequence(null);
        }
        else
        {
          track.realmSet$sequence(reader.nextString());
        }
      }
      else if (name.equals("file_name"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$file_name(null);
        }
        else
        {
          track.realmSet$file_name(reader.nextString());
        }
      }
      else if (name.equals("length"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$length(null);
        }
        else
        {
          track.realmSet$length(reader.nextString());
        }
      }
      else if (name.equals("location"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$location(null);
        }
        else
        {
          track.realmSet$location(reader.nextString());
        }
      }
      else if (name.equals("isDownloaded"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'isDownloaded' to null.");
        }
        // nextBoolean needs a literal true or false token. Anything else fails rather than being
        // converted.
        track.realmSet$isDownloaded(reader.nextBoolean());
      }
      else if (name.equals("created_at"))
      {
        // created_at accepts three token kinds: null clears the date, a number is taken as epoch
        // milliseconds, and anything else is read as a string and parsed by
        // JsonUtils.stringToDate. Example: 1500 sets a date 1.5 seconds after the epoch.
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$created_at(null);
        }
        else if (reader.peek() == JsonToken.NUMBER)
        {
          long timestamp = reader.nextLong();
          // Negative timestamps leave the field untouched.
          if (timestamp > -1L) {
            track.realmSet$created_at(new Date(timestamp));
          }
        }
        else
        {
          track.realmSet$created_at(JsonUtils.stringToDate(reader.nextString()));
        }
      }
      else if (name.equals("album"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$album(null);
        }
        else
        {
          // The album reader must consume the entire nested object, because the loop then expects
          // the next name of this track object.
          track.realmSet$album(RealmAlbumRealmProxy.createUsingJsonStream(realm, reader));
        }
      }
      else if (name.equals("downloadStatus"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$downloadStatus(null);
        }
        else
        {
          track.realmSet$downloadStatus(reader.nextString());
        }
      }
      else if (name.equals("downloadUrl"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$downloadUrl(null);
        }
        else
        {
          track.realmSet$downloadUrl(reader.nextString());
        }
      }
      else if (name.equals("screenImage"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$screenImage(null);
        }
        else
        {
          track.realmSet$screenImage(reader.nextString());
        }
      }
      else if (name.equals("progress"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$progress(null);
        }
        else
        {
          // nextInt rejects numbers outside the int range and numbers with a fractional part.
          track.realmSet$progress(reader.nextInt());
        }
      }
      else if (name.equals("progressInSeconds"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$progressInSeconds(null);
        }
        else
        {
          track.realmSet$progressInSeconds(reader.nextInt());
        }
      }
      else if (name.equals("latestProgress"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$latestProgress(null);
        }
        else
        {
          track.realmSet$latestProgress(reader.nextInt());
        }
      }
      else if (name.equals("latestProgressInSeconds"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          track.realmSet$latestProgressInSeconds(null);
        }
        else
        {
          track.realmSet$latestProgressInSeconds(reader.nextInt());
        }
      }
      else
      {
        // skipValue skips a whole value, including nested objects or arrays, so unknown keys
        // cannot throw the parse out of step.
        reader.skipValue();
      }
    }
    // endObject consumes the closing brace, leaving the caller's reader just after this object.
    reader.endObject();
    // The unmanaged track, with the album returned by the album reader already in place, is copied
    // into realm. The managed copy is returned.
    return realm.copyToRealm(track);
  }
  
  public static OsObjectSchemaInfo getExpectedObjectSchemaInfo()
  {
    return expectedObjectSchemaInfo;
  }
  
  /**
   * Returns the shared unmodifiable list itself, not a new copy.
   */
  public static List<String> getFieldNames()
  {
    return FIELD_NAMES;
  }
  
  /**
   * Returns the same class name that the schema builder and the column info use to find the table.
   */
  public static String getSimpleClassName()
  {
    return "RealmTrack";
  }
  
  /**
   * Writes track into a new row of the RealmTrack table with native setters and returns its row
   * index, without creating a proxy object. A track already managed by a Realm with the same path
   * is not written again; its existing row index is returned instead. Null strings, dates and
   * Integers are skipped, so those cells keep the values the new row had after createRow.
   */
  public static long insert(Realm realm, RealmTrack track, Map<RealmModel, Long> cache)
  {
    if ((track instanceof RealmObjectProxy))
    {
      RealmObjectProxy proxy = (RealmObjectProxy)track;
      if ((proxy.realmGet$proxyState().getRealm$realm() != null) && (proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath()))) {
        // On this early return, no columns are written and nothing is added to cache.
        return proxy.realmGet$proxyState().getRow$realm().getIndex();
      }
    }
    // The table, its native pointer and the column info are fetched once and reused for every cell
    // write below.
    Table table = realm.getTable(RealmTrack.class);
    long tableNativePtr = table.getNativePtr();
    RealmTrackColumnInfo trackColumnInfo = (RealmTrackColumnInfo)realm.getSchema().getColumnInfo(RealmTrack.class);
    // createRow makes the row. Its index is both the handle for every cell write and the value
    // returned.
    long rowIndex = OsObject.createRow(table);
    // The row index is cached before the album is handled. A cycle through the album back to this
    // track then reuses this row instead of inserting the track again.
    cache.put(track, rowIndex);
    // id, album_id and isDownloaded are primitives, so they are always written. The final false is
    // the flag that the setters pass as true while under construction.
    Table.nativeSetLong(tableNativePtr, trackColumnInfo.idIndex, rowIndex, track.realmGet$id(), false);
    Table.nativeSetLong(tableNativePtr, trackColumnInfo.album_idIndex, rowIndex, track.realmGet$album_id(), false);
    String title = track.realmGet$title();
    if (title != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.titleIndex, rowIndex, title, false);
    }
    String description = track.realmGet$description();
    if (description != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.descriptionIndex, rowIndex, description, false);
    }
    String sequence = track.realmGet$sequence();
    if (sequence != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.sequenceIndex, rowIndex, sequence, false);
    }
    String fileName = track.realmGet$file_name();
    if (fileName != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.file_nameIndex, rowIndex, fileName, false);
    }
    String length = track.realmGet$length();
    if (length != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.lengthIndex, rowIndex, length, false);
    }
    String location = track.realmGet$location();
    if (location != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.locationIndex, rowIndex, location, false);
    }
    Table.nativeSetBoolean(tableNativePtr, trackColumnInfo.isDownloadedIndex, rowIndex, track.realmGet$isDownloaded(), false);
    Date createdAt = track.realmGet$created_at();
    if (createdAt != null) {
      // The date is stored as the millisecond value from getTime.
      Table.nativeSetTimestamp(tableNativePtr, trackColumnInfo.created_atIndex, rowIndex, createdAt.getTime(), false);
    }
    // An album already inserted in this run reuses its cached row. Otherwise the album proxy
    // inserts it with the same cache, and the returned row index is linked.
    RealmAlbum album = track.realmGet$album();
    if (album != null)
    {
      Long albumRowIndex = cache.get(album);
      if (albumRowIndex == null) {
        albumRowIndex = RealmAlbumRealmProxy.insert(realm, album, cache);
      }
      Table.nativeSetLink(tableNativePtr, trackColumnInfo.albumIndex, rowIndex, albumRowIndex, false);
    }
    String downloadStatus = track.realmGet$downloadStatus();
    if (downloadStatus != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.downloadStatusIndex, rowIndex, downloadStatus, false);
    }
    String downloadUrl = track.realmGet$downloadUrl();
    if (downloadUrl != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.downloadUrlIndex, rowIndex, downloadUrl, false);
    }
    String screenImage = track.realmGet$screenImage();
    if (screenImage != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.screenImageIndex, rowIndex, screenImage, false);
    }
    // A non-null Integer is unboxed and widened to long for the native integer setter.
    Integer progress = track.realmGet$progress();
    if (progress != null) {
      Table.nativeSetLong(tableNativePtr, trackColumnInfo.progressIndex, rowIndex, progress, false);
    }
    Integer progressInSeconds = track.realmGet$progressInSeconds();
    if (progressInSeconds != null) {
      Table.nativeSetLong(tableNativePtr, trackColumnInfo.progressInSecondsIndex, rowIndex, progressInSeconds, false);
    }
    Integer latestProgress = track.realmGet$latestProgress();
    if (latestProgress != null) {
      Table.nativeSetLong(tableNativePtr, trackColumnInfo.latestProgressIndex, rowIndex, latestProgress, false);
    }
    Integer latestProgressInSeconds = track.realmGet$latestProgressInSeconds();
    if (latestProgressInSeconds != null) {
      Table.nativeSetLong(tableNativePtr, trackColumnInfo.latestProgressInSecondsIndex, rowIndex, latestProgressInSeconds, false);
    }
    return rowIndex;
  }
  
  /**
   * Inserts every track from objects, fetching the table and column info once for the whole batch.
   * Unlike the single insert it returns nothing; its result is the cache, where each processed
   * track maps to its row index. objects must yield only RealmTrack instances, or the cast throws
   * ClassCastException.
   */
  public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache)
  {
    Table table = realm.getTable(RealmTrack.class);
    long tableNativePtr = table.getNativePtr();
    RealmTrackColumnInfo trackColumnInfo = (RealmTrackColumnInfo)realm.getSchema().getColumnInfo(RealmTrack.class);
    while (objects.hasNext())
    {
      RealmTrack track = (RealmTrack)objects.next();
      // An object already in cache is skipped. This covers a duplicate earlier in this iterator,
      // or one from a previous call that shares the same map.
      if (!cache.containsKey(track))
      {
        if ((track instanceof RealmObjectProxy))
        {
          RealmObjectProxy proxy = (RealmObjectProxy)track;
          if ((proxy.realmGet$proxyState().getRealm$realm() != null) && (proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())))
          {
            cache.put(track, proxy.realmGet$proxyState().getRow$realm().getIndex());
            // A track managed at the same path is recorded with its existing row, and continue
            // moves straight to the next object without writing any cells.
            continue;
          }
        }
        // From here on, the handling of each new track matches the single insert, including
        // caching the row before the album is followed.
        long rowIndex = OsObject.createRow(table);
        cache.put(track, rowIndex);
        Table.nativeSetLong(tableNativePtr, trackColumnInfo.idIndex, rowIndex, track.realmGet$id(), false);
        Table.nativeSetLong(tableNativePtr, trackColumnInfo.album_idIndex, rowIndex, track.realmGet$album_id(), false);
        String title = track.realmGet$title();
        if (title != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.titleIndex, rowIndex, title, false);
        }
        String description = track.realmGet$description();
        if (description != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.descriptionIndex, rowIndex, description, false);
        }
        String sequence = track.realmGet$sequence();
        if (sequence != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.sequenceIndex, rowIndex, sequence, false);
        }
        String fileName = track.realmGet$file_name();
        if (fileName != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.file_nameIndex, rowIndex, fileName, false);
        }
        String length = track.realmGet$length();
        if (length != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.lengthIndex, rowIndex, length, false);
        }
        String location = track.realmGet$location();
        if (location != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.locationIndex, rowIndex, location, false);
        }
        Table.nativeSetBoolean(tableNativePtr, trackColumnInfo.isDownloadedIndex, rowIndex, track.realmGet$isDownloaded(), false);
        Date createdAt = track.realmGet$created_at();
        if (createdAt != null) {
          Table.nativeSetTimestamp(tableNativePtr, trackColumnInfo.created_atIndex, rowIndex, createdAt.getTime(), false);
        }
        RealmAlbum album = track.realmGet$album();
        if (album != null)
        {
          Long albumRowIndex = cache.get(album);
          if (albumRowIndex == null) {
            albumRowIndex = RealmAlbumRealmProxy.insert(realm, album, cache);
          }
          // Here the link is set through the Table object, whereas the single insert uses the
          // static native call. Both take the link column, the two row indices and a false flag.
          table.setLink(trackColumnInfo.albumIndex, rowIndex, albumRowIndex, false);
        }
        String downloadStatus = track.realmGet$downloadStatus();
        if (downloadStatus != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.downloadStatusIndex, rowIndex, downloadStatus, false);
        }
        String downloadUrl = track.realmGet$downloadUrl();
        if (downloadUrl != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.downloadUrlIndex, rowIndex, downloadUrl, false);
        }
        String screenImage = track.realmGet$screenImage();
        if (screenImage != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.screenImageIndex, rowIndex, screenImage, false);
        }
        Integer progress = track.realmGet$progress();
        if (progress != null) {
          Table.nativeSetLong(tableNativePtr, trackColumnInfo.progressIndex, rowIndex, progress, false);
        }
        Integer progressInSeconds = track.realmGet$progressInSeconds();
        if (progressInSeconds != null) {
          Table.nativeSetLong(tableNativePtr, trackColumnInfo.progressInSecondsIndex, rowIndex, progressInSeconds, false);
        }
        Integer latestProgress = track.realmGet$latestProgress();
        if (latestProgress != null) {
          Table.nativeSetLong(tableNativePtr, trackColumnInfo.latestProgressIndex, rowIndex, latestProgress, false);
        }
        Integer latestProgressInSeconds = track.realmGet$latestProgressInSeconds();
        if (latestProgressInSeconds != null) {
          Table.nativeSetLong(tableNativePtr, trackColumnInfo.latestProgressInSecondsIndex, rowIndex, latestProgressInSeconds, false);
        }
      }
    }
  }
  
  /**
   * Uses the same entry checks and row creation as insert, but writes every column. A null String,
   * Date or Integer is stored as an explicit null, and a missing album clears the link with
   * nativeNullifyLink. Nested albums go through RealmAlbumRealmProxy.insertOrUpdate instead of
   * insert.
   */
  public static long insertOrUpdate(Realm realm, RealmTrack track, Map<RealmModel, Long> cache)
  {
    if ((track instanceof RealmObjectProxy))
    {
      RealmObjectProxy proxy = (RealmObjectProxy)track;
      if ((proxy.realmGet$proxyState().getRealm$realm() != null) && (proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath()))) {
        return proxy.realmGet$proxyState().getRow$realm().getIndex();
      }
    }
    Table table = realm.getTable(RealmTrack.class);
    long tableNativePtr = table.getNativePtr();
    RealmTrackColumnInfo trackColumnInfo = (RealmTrackColumnInfo)realm.getSchema().getColumnInfo(RealmTrack.class);
    // A new row is made on every call that gets this far. The schema has no primary key column to
    // match an existing row by.
    long rowIndex = OsObject.createRow(table);
    cache.put(track, rowIndex);
    Table.nativeSetLong(tableNativePtr, trackColumnInfo.idIndex, rowIndex, track.realmGet$id(), false);
    Table.nativeSetLong(tableNativePtr, trackColumnInfo.album_idIndex, rowIndex, track.realmGet$album_id(), false);
    String title = track.realmGet$title();
    if (title != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.titleIndex, rowIndex, title, false);
    } else {
      // Unlike insert, a null here writes a null cell instead of leaving the column untouched.
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.titleIndex, rowIndex, false);
    }
    String description = track.realmGet$description();
    if (description != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.descriptionIndex, rowIndex, description, false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.descriptionIndex, rowIndex, false);
    }
    String sequence = track.realmGet$sequence();
    if (sequence != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.sequenceIndex, rowIndex, sequence, false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.sequenceIndex, rowIndex, false);
    }
    String fileName = track.realmGet$file_name();
    if (fileName != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.file_nameIndex, rowIndex, fileName, false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.file_nameIndex, rowIndex, false);
    }
    String length = track.realmGet$length();
    if (length != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.lengthIndex, rowIndex, length, false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.lengthIndex, rowIndex, false);
    }
    String location = track.realmGet$location();
    if (location != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.locationIndex, rowIndex, location, false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.locationIndex, rowIndex, false);
    }
    Table.nativeSetBoolean(tableNativePtr, trackColumnInfo.isDownloadedIndex, rowIndex, track.realmGet$isDownloaded(), false);
    Date createdAt = track.realmGet$created_at();
    if (createdAt != null) {
      Table.nativeSetTimestamp(tableNativePtr, trackColumnInfo.created_atIndex, rowIndex, createdAt.getTime(), false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.created_atIndex, rowIndex, false);
    }
    // An album found in cache reuses that row. Otherwise the album is written with insertOrUpdate,
    // sharing the cache so that cycles reuse rows.
    RealmAlbum album = track.realmGet$album();
    if (album != null)
    {
      Long albumRowIndex = cache.get(album);
      if (albumRowIndex == null) {
        albumRowIndex = RealmAlbumRealmProxy.insertOrUpdate(realm, album, cache);
      }
      Table.nativeSetLink(tableNativePtr, trackColumnInfo.albumIndex, rowIndex, albumRowIndex, false);
    }
    else
    {
      // With no album, the link column is cleared explicitly rather than left as it was after row
      // creation.
      Table.nativeNullifyLink(tableNativePtr, trackColumnInfo.albumIndex, rowIndex);
    }
    String downloadStatus = track.realmGet$downloadStatus();
    if (downloadStatus != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.downloadStatusIndex, rowIndex, downloadStatus, false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.downloadStatusIndex, rowIndex, false);
    }
    String downloadUrl = track.realmGet$downloadUrl();
    if (downloadUrl != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.downloadUrlIndex, rowIndex, downloadUrl, false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.downloadUrlIndex, rowIndex, false);
    }
    String screenImage = track.realmGet$screenImage();
    if (screenImage != null) {
      Table.nativeSetString(tableNativePtr, trackColumnInfo.screenImageIndex, rowIndex, screenImage, false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.screenImageIndex, rowIndex, false);
    }
    Integer progress = track.realmGet$progress();
    if (progress != null) {
      Table.nativeSetLong(tableNativePtr, trackColumnInfo.progressIndex, rowIndex, progress, false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.progressIndex, rowIndex, false);
    }
    Integer progressInSeconds = track.realmGet$progressInSeconds();
    if (progressInSeconds != null) {
      Table.nativeSetLong(tableNativePtr, trackColumnInfo.progressInSecondsIndex, rowIndex, progressInSeconds, false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.progressInSecondsIndex, rowIndex, false);
    }
    Integer latestProgress = track.realmGet$latestProgress();
    if (latestProgress != null) {
      Table.nativeSetLong(tableNativePtr, trackColumnInfo.latestProgressIndex, rowIndex, latestProgress, false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.latestProgressIndex, rowIndex, false);
    }
    Integer latestProgressInSeconds = track.realmGet$latestProgressInSeconds();
    if (latestProgressInSeconds != null) {
      Table.nativeSetLong(tableNativePtr, trackColumnInfo.latestProgressInSecondsIndex, rowIndex, latestProgressInSeconds, false);
    } else {
      Table.nativeSetNull(tableNativePtr, trackColumnInfo.latestProgressInSecondsIndex, rowIndex, false);
    }
    return rowIndex;
  }
  
  /**
   * Batch form of insertOrUpdate, with the same cache and skip rules as the batch insert.
   * Duplicates and tracks managed at the same path are not written, and the row index of each
   * written track is recorded in cache.
   */
  public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache)
  {
    Table table = realm.getTable(RealmTrack.class);
    long tableNativePtr = table.getNativePtr();
    RealmTrackColumnInfo trackColumnInfo = (RealmTrackColumnInfo)realm.getSchema().getColumnInfo(RealmTrack.class);
    while (objects.hasNext())
    {
      RealmTrack track = (RealmTrack)objects.next();
      // The cache check comes first, so an object repeated in the iterator is written only once.
      if (!cache.containsKey(track))
      {
        if ((track instanceof RealmObjectProxy))
        {
          RealmObjectProxy proxy = (RealmObjectProxy)track;
          if ((proxy.realmGet$proxyState().getRealm$realm() != null) && (proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())))
          {
            cache.put(track, proxy.realmGet$proxyState().getRow$realm().getIndex());
            continue;
          }
        }
        long rowIndex = OsObject.createRow(table);
        cache.put(track, rowIndex);
        Table.nativeSetLong(tableNativePtr, trackColumnInfo.idIndex, rowIndex, track.realmGet$id(), false);
        Table.nativeSetLong(tableNativePtr, trackColumnInfo.album_idIndex, rowIndex, track.realmGet$album_id(), false);
        String title = track.realmGet$title();
        if (title != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.titleIndex, rowIndex, title, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.titleIndex, rowIndex, false);
        }
        String description = track.realmGet$description();
        if (description != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.descriptionIndex, rowIndex, description, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.descriptionIndex, rowIndex, false);
        }
        String sequence = track.realmGet$sequence();
        if (sequence != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.sequenceIndex, rowIndex, sequence, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.sequenceIndex, rowIndex, false);
        }
        String fileName = track.realmGet$file_name();
        if (fileName != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.file_nameIndex, rowIndex, fileName, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.file_nameIndex, rowIndex, false);
        }
        String length = track.realmGet$length();
        if (length != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.lengthIndex, rowIndex, length, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.lengthIndex, rowIndex, false);
        }
        String location = track.realmGet$location();
        if (location != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.locationIndex, rowIndex, location, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.locationIndex, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, trackColumnInfo.isDownloadedIndex, rowIndex, track.realmGet$isDownloaded(), false);
        Date createdAt = track.realmGet$created_at();
        if (createdAt != null) {
          Table.nativeSetTimestamp(tableNativePtr, trackColumnInfo.created_atIndex, rowIndex, createdAt.getTime(), false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.created_atIndex, rowIndex, false);
        }
        RealmAlbum album = track.realmGet$album();
        if (album != null)
        {
          Long albumRowIndex = cache.get(album);
          if (albumRowIndex == null) {
            // Albums reached from this batch are written with insertOrUpdate and share the batch
            // cache, so an album linked from many tracks is written once.
            albumRowIndex = RealmAlbumRealmProxy.insertOrUpdate(realm, album, cache);
          }
          Table.nativeSetLink(tableNativePtr, trackColumnInfo.albumIndex, rowIndex, albumRowIndex, false);
        }
        else
        {
          // A track without an album gets an explicit empty link, as in the single insertOrUpdate.
          Table.nativeNullifyLink(tableNativePtr, trackColumnInfo.albumIndex, rowIndex);
        }
        String downloadStatus = track.realmGet$downloadStatus();
        if (downloadStatus != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.downloadStatusIndex, rowIndex, downloadStatus, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.downloadStatusIndex, rowIndex, false);
        }
        String downloadUrl = track.realmGet$downloadUrl();
        if (downloadUrl != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.downloadUrlIndex, rowIndex, downloadUrl, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.downloadUrlIndex, rowIndex, false);
        }
        String screenImage = track.realmGet$screenImage();
        if (screenImage != null) {
          Table.nativeSetString(tableNativePtr, trackColumnInfo.screenImageIndex, rowIndex, screenImage, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.screenImageIndex, rowIndex, false);
        }
        Integer progress = track.realmGet$progress();
        if (progress != null) {
          Table.nativeSetLong(tableNativePtr, trackColumnInfo.progressIndex, rowIndex, progress, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.progressIndex, rowIndex, false);
        }
        Integer progressInSeconds = track.realmGet$progressInSeconds();
        if (progressInSeconds != null) {
          Table.nativeSetLong(tableNativePtr, trackColumnInfo.progressInSecondsIndex, rowIndex, progressInSeconds, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.progressInSecondsIndex, rowIndex, false);
        }
        Integer latestProgress = track.realmGet$latestProgress();
        if (latestProgress != null) {
          Table.nativeSetLong(tableNativePtr, trackColumnInfo.latestProgressIndex, rowIndex, latestProgress, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.latestProgressIndex, rowIndex, false);
        }
        Integer latestProgressInSeconds = track.realmGet$latestProgressInSeconds();
        if (latestProgressInSeconds != null) {
          Table.nativeSetLong(tableNativePtr, trackColumnInfo.latestProgressInSecondsIndex, rowIndex, latestProgressInSeconds, false);
        } else {
          Table.nativeSetNull(tableNativePtr, trackColumnInfo.latestProgressInSecondsIndex, rowIndex, false);
        }
      }
    }
  }
  
  /**
   * Two proxies are equal when they point to the same row index in a table of the same name, in a
   * Realm at the same path, even when they are separate Java objects. A proxy never equals a plain
   * RealmTrack, because the classes differ. Both proxies must have their ProxyState set, or the
   * path lookups throw NullPointerException.
   */
  public boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    // The exact class is compared, so a subclass instance is never equal to this proxy.
    if ((other == null) || (getClass() != other.getClass())) {
      return false;
    }
    RealmTrackRealmProxy otherProxy = (RealmTrackRealmProxy)other;
    String path = this.proxyState.getRealm$realm().getPath();
    String otherPath = otherProxy.proxyState.getRealm$realm().getPath();
    // A null path on both sides counts as a match. The same rule applies to table names below.
    if (path != null)
    {
      if (!path.equals(otherPath)) {
        return false;
      }
    }
    else if (otherPath != null) {
      return false;
    }
    // Table names are compared as well, so rows at the same index in different tables of one file
    // are not equal.
    String tableName = this.proxyState.getRow$realm().getTable().getName();
    String otherTableName = otherProxy.proxyState.getRow$realm().getTable().getName();
    if (tableName != null)
    {
      if (!tableName.equals(otherTableName)) {
        return false;
      }
    }
    else if (otherTableName != null) {
      return false;
    }
    // The row index is the last and decisive test once the path and table match.
    if (this.proxyState.getRow$realm().getIndex() != otherProxy.proxyState.getRow$realm().getIndex()) {
      return false;
    }
    return true;
  }
  
  /**
   * Combines the path, table name and row index in the order equals compares them, so equal
   * proxies get equal hashes. 527 is 17 times 31. Example: with a null path and a null table name,
   * both counted as 0, and row 5, the result is (527 * 31 + 0) * 31 + 5 = 506452.
   */
  public int hashCode()
  {
    String realmPath = this.proxyState.getRealm$realm().getPath();
    String tableName = this.proxyState.getRow$realm().getTable().getName();
    long rowIndex = this.proxyState.getRow$realm().getIndex();
    int tableHash = 0;
    int pathHash;
    if (realmPath != null) {
      pathHash = realmPath.hashCode();
    } else {
      pathHash = 0;
    }
    if (tableName != null) {
      tableHash = tableName.hashCode();
    }
    // rowIndex ^ (rowIndex >>> 32) folds the high 32 bits into the low ones before the int cast.
    // For a row index below 2^32 it equals the index itself.
    return (((pathHash + 527) * 31 + tableHash) * 31 + (int)(rowIndex ^ rowIndex >>> 32));
  }
  
  /**
   * Fills this proxy's columnInfo and a new ProxyState from the context returned by
   * BaseRealm.objectContext.get(), copying its Realm, row, default-value flag and excluded fields.
   * Those values are read without checks, so the context must already be filled when this runs.
   */
  public void realm$injectObjectContext()
  {
    // A second call returns at once, so the state injected first is kept and later context values
    // are ignored.
    if (this.proxyState != null) {
      return;
    }
    BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
    this.columnInfo = ((RealmTrackColumnInfo)objectContext.getColumnInfo());
    this.proxyState = new ProxyState<RealmTrack>(this);
    this.proxyState.setRealm$realm(objectContext.getRealm());
    this.proxyState.setRow$realm(objectContext.getRow());
    this.proxyState.setAcceptDefaultValue$realm(objectContext.getAcceptDefaultValue());
    this.proxyState.setExcludeFields$realm(objectContext.getExcludeFields());
  }
  
  /**
   * Returns null for an empty link. Otherwise it asks the Realm for the RealmAlbum at the row
   * index stored in the link column, with an empty excluded-fields list.
   */
  public RealmAlbum realmGet$album()
  {
    // Each getter first calls checkIfValid on the Realm, which throws when the Realm is not usable
    // at this point, before any row is read.
    this.proxyState.getRealm$realm().checkIfValid();
    if (this.proxyState.getRow$realm().isNullLink(this.columnInfo.albumIndex)) {
      return null;
    }
    return this.proxyState.getRealm$realm().get(RealmAlbum.class, this.proxyState.getRow$realm().getLink(this.columnInfo.albumIndex), false, Collections.emptyList());
  }
  
  public long realmGet$album_id()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    return this.proxyState.getRow$realm().getLong(this.columnInfo.album_idIndex);
  }
  
  public Date realmGet$created_at()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    // The date column is nullable, so isNull is checked before getDate and an empty cell maps to a
    // null Date.
    if (this.proxyState.getRow$realm().isNull(this.columnInfo.created_atIndex)) {
      return null;
    }
    return this.proxyState.getRow$realm().getDate(this.columnInfo.created_atIndex);
  }
  
  public String realmGet$description()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    return this.proxyState.getRow$realm().getString(this.columnInfo.descriptionIndex);
  }
  
  public String realmGet$downloadStatus()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    return this.proxyState.getRow$realm().getString(this.columnInfo.downloadStatusIndex);
  }
  
  public String realmGet$downloadUrl()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    return this.proxyState.getRow$realm().getString(this.columnInfo.downloadUrlIndex);
  }
  
  public String realmGet$file_name()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    return this.proxyState.getRow$realm().getString(this.columnInfo.file_nameIndex);
  }
  
  public long realmGet$id()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    return this.proxyState.getRow$realm().getLong(this.columnInfo.idIndex);
  }
  
  public boolean realmGet$isDownloaded()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    return this.proxyState.getRow$realm().getBoolean(this.columnInfo.isDownloadedIndex);
  }
  
  public Integer realmGet$latestProgress()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    // The integer columns are nullable, so isNull is checked before getLong. Without this check an
    // empty cell could not be told apart from a stored number.
    if (this.proxyState.getRow$realm().isNull(this.columnInfo.latestProgressIndex)) {
      return null;
    }
    // The stored long is narrowed to int. The value survives exactly when it was written through
    // these setters from an Integer.
    return (int)this.proxyState.getRow$realm().getLong(this.columnInfo.latestProgressIndex);
  }
  
  public Integer realmGet$latestProgressInSeconds()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    if (this.proxyState.getRow$realm().isNull(this.columnInfo.latestProgressInSecondsIndex)) {
      return null;
    }
    return (int)this.proxyState.getRow$realm().getLong(this.columnInfo.latestProgressInSecondsIndex);
  }
  
  public String realmGet$length()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    return this.proxyState.getRow$realm().getString(this.columnInfo.lengthIndex);
  }
  
  public String realmGet$location()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    return this.proxyState.getRow$realm().getString(this.columnInfo.locationIndex);
  }
  
  public Integer realmGet$progress()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    if (this.proxyState.getRow$realm().isNull(this.columnInfo.progressIndex)) {
      return null;
    }
    return (int)this.proxyState.getRow$realm().getLong(this.columnInfo.progressIndex);
  }
  
  public Integer realmGet$progressInSeconds()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    if (this.proxyState.getRow$realm().isNull(this.columnInfo.progressInSecondsIndex)) {
      return null;
    }
    return (int)this.proxyState.getRow$realm().getLong(this.columnInfo.progressInSecondsIndex);
  }
  
  /**
   * Unlike the field getters, this does no validity check. copyOrUpdate and the insert methods
   * reach this proxy's Realm and row through it.
   */
  public ProxyState<?> realmGet$proxyState()
  {
    return this.proxyState;
  }
  
  public String realmGet$screenImage()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    return this.proxyState.getRow$realm().getString(this.columnInfo.screenImageIndex);
  }
  
  public String realmGet$sequence()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    return this.proxyState.getRow$realm().getString(this.columnInfo.sequenceIndex);
  }
  
  public String realmGet$title()
  {
    this.proxyState.getRealm$realm().checkIfValid();
    return this.proxyState.getRow$realm().getString(this.columnInfo.titleIndex);
  }
  
  /**
   * During construction the value is dropped when default values are not accepted or when album is
   * among the excluded fields. An unmanaged album is first copied into this proxy's Realm, then
   * linked by row index with the default flag set. After construction the Realm is checked and
   * null clears the link. A non-null album is validated and cast to RealmObjectProxy without being
   * copied, so it must already be a managed object.
   */
  public void realmSet$album(RealmAlbum value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      if (this.proxyState.getExcludeFields$realm().contains("album")) {
        return;
      }
      if ((value != null) && (!RealmObject.isManaged(value))) {
        // copyToRealm returns the managed copy, which replaces value so that its row index can be
        // linked.
        value = ((Realm)this.proxyState.getRealm$realm()).copyToRealm(value);
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.nullifyLink(this.columnInfo.albumIndex);
        return;
      }
      this.proxyState.checkValidObject(value);
      // Linking through the Table passes true as the final flag, the same flag the other
      // construction-time writes use.
      row.getTable().setLink(this.columnInfo.albumIndex, row.getIndex(), ((RealmObjectProxy)value).realmGet$proxyState().getRow$realm().getIndex(), true);
      return;
    }
    // This is the normal path after construction. Each setter here checks the Realm before writing
    // through the Row.
    this.proxyState.getRealm$realm().checkIfValid();
    if (value == null)
    {
      this.proxyState.getRow$realm().nullifyLink(this.columnInfo.albumIndex);
      return;
    }
    this.proxyState.checkValidObject(value);
    // checkValidObject runs before the cast, so an album that fails validation never reaches the
    // row index lookup.
    this.proxyState.getRow$realm().setLink(this.columnInfo.albumIndex, ((RealmObjectProxy)value).realmGet$proxyState().getRow$realm().getIndex());
  }
  
  /**
   * This setter follows the same two-branch pattern as the others, with no null case because
   * album_id is a primitive. No excluded-fields check is made here; the album setter is the only
   * one that has one.
   */
  public void realmSet$album_id(long value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      row.getTable().setLong(this.columnInfo.album_idIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    this.proxyState.getRow$realm().setLong(this.columnInfo.album_idIndex, value);
  }
  
  /**
   * A null date becomes a null cell in both branches. The schema declares created_at as nullable.
   */
  public void realmSet$created_at(Date value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.created_atIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setDate(this.columnInfo.created_atIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    if (value == null)
    {
      this.proxyState.getRow$realm().setNull(this.columnInfo.created_atIndex);
      return;
    }
    this.proxyState.getRow$realm().setDate(this.columnInfo.created_atIndex, value);
  }
  
  /**
   * The string setters share one shape. A null value becomes setNull, and any other String is
   * stored as given, with no length or format check.
   */
  public void realmSet$description(String value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.descriptionIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setString(this.columnInfo.descriptionIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    if (value == null)
    {
      this.proxyState.getRow$realm().setNull(this.columnInfo.descriptionIndex);
      return;
    }
    this.proxyState.getRow$realm().setString(this.columnInfo.descriptionIndex, value);
  }
  
  public void realmSet$downloadStatus(String value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.downloadStatusIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setString(this.columnInfo.downloadStatusIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    if (value == null)
    {
      this.proxyState.getRow$realm().setNull(this.columnInfo.downloadStatusIndex);
      return;
    }
    this.proxyState.getRow$realm().setString(this.columnInfo.downloadStatusIndex, value);
  }
  
  public void realmSet$downloadUrl(String value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.downloadUrlIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setString(this.columnInfo.downloadUrlIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    if (value == null)
    {
      this.proxyState.getRow$realm().setNull(this.columnInfo.downloadUrlIndex);
      return;
    }
    this.proxyState.getRow$realm().setString(this.columnInfo.downloadUrlIndex, value);
  }
  
  public void realmSet$file_name(String value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.file_nameIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setString(this.columnInfo.file_nameIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    if (value == null)
    {
      this.proxyState.getRow$realm().setNull(this.columnInfo.file_nameIndex);
      return;
    }
    this.proxyState.getRow$realm().setString(this.columnInfo.file_nameIndex, value);
  }
  
  public void realmSet$id(long value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      row.getTable().setLong(this.columnInfo.idIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    this.proxyState.getRow$realm().setLong(this.columnInfo.idIndex, value);
  }
  
  public void realmSet$isDownloaded(boolean value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      row.getTable().setBoolean(this.columnInfo.isDownloadedIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    this.proxyState.getRow$realm().setBoolean(this.columnInfo.isDownloadedIndex, value);
  }
  
  /**
   * A non-null value is stored as value.intValue() widened to long, so any Integer comes back
   * unchanged through realmGet$latestProgress.
   */
  public void realmSet$latestProgress(Integer value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.latestProgressIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setLong(this.columnInfo.latestProgressIndex, row.getIndex(), value.intValue(), true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    Row row = this.proxyState.getRow$realm();
    // The column index is read into a local once and used by both the null write and the value
    // write.
    long columnIndex = this.columnInfo.latestProgressIndex;
    if (value == null)
    {
      row.setNull(columnIndex);
      return;
    }
    row.setLong(columnIndex, value.intValue());
  }
  
  public void realmSet$latestProgressInSeconds(Integer value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.latestProgressInSecondsIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setLong(this.columnInfo.latestProgressInSecondsIndex, row.getIndex(), value.intValue(), true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    Row row = this.proxyState.getRow$realm();
    long columnIndex = this.columnInfo.latestProgressInSecondsIndex;
    if (value == null)
    {
      row.setNull(columnIndex);
      return;
    }
    row.setLong(columnIndex, value.intValue());
  }
  
  /**
   * length is stored as text, not as a number. Any String, or null, is accepted as it is.
   */
  public void realmSet$length(String value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.lengthIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setString(this.columnInfo.lengthIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    if (value == null)
    {
      this.proxyState.getRow$realm().setNull(this.columnInfo.lengthIndex);
      return;
    }
    this.proxyState.getRow$realm().setString(this.columnInfo.lengthIndex, value);
  }
  
  public void realmSet$location(String value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.locationIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setString(this.columnInfo.locationIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    if (value == null)
    {
      this.proxyState.getRow$realm().setNull(this.columnInfo.locationIndex);
      return;
    }
    this.proxyState.getRow$realm().setString(this.columnInfo.locationIndex, value);
  }
  
  /**
   * A null Integer clears the cell. A value is stored through intValue; for example, 42 is written
   * as the long 42.
   */
  public void realmSet$progress(Integer value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.progressIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setLong(this.columnInfo.progressIndex, row.getIndex(), value.intValue(), true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    Row row = this.proxyState.getRow$realm();
    long columnIndex = this.columnInfo.progressIndex;
    if (value == null)
    {
      row.setNull(columnIndex);
      return;
    }
    row.setLong(columnIndex, value.intValue());
  }
  
  public void realmSet$progressInSeconds(Integer value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.progressInSecondsIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setLong(this.columnInfo.progressInSecondsIndex, row.getIndex(), value.intValue(), true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    Row row = this.proxyState.getRow$realm();
    long columnIndex = this.columnInfo.progressInSecondsIndex;
    if (value == null)
    {
      row.setNull(columnIndex);
      return;
    }
    row.setLong(columnIndex, value.intValue());
  }
  
  /**
   * screenImage uses the same string pattern, including an explicit null cell when value is null.
   */
  public void realmSet$screenImage(String value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.screenImageIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setString(this.columnInfo.screenImageIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    if (value == null)
    {
      this.proxyState.getRow$realm().setNull(this.columnInfo.screenImageIndex);
      return;
    }
    this.proxyState.getRow$realm().setString(this.columnInfo.screenImageIndex, value);
  }
  
  public void realmSet$sequence(String value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.sequenceIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setString(this.columnInfo.sequenceIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    if (value == null)
    {
      this.proxyState.getRow$realm().setNull(this.columnInfo.sequenceIndex);
      return;
    }
    this.proxyState.getRow$realm().setString(this.columnInfo.sequenceIndex, value);
  }
  
  /**
   * This is the string setter for title. Like the other string setters it accepts null in both
   * branches, where the required id and isDownloaded setters take primitives.
   */
  public void realmSet$title(String value)
  {
    if (this.proxyState.isUnderConstruction())
    {
      if (!this.proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      Row row = this.proxyState.getRow$realm();
      if (value == null)
      {
        row.getTable().setNull(this.columnInfo.titleIndex, row.getIndex(), true);
        return;
      }
      row.getTable().setString(this.columnInfo.titleIndex, row.getIndex(), value, true);
      return;
    }
    this.proxyState.getRealm$realm().checkIfValid();
    if (value == null)
    {
      this.proxyState.getRow$realm().setNull(this.columnInfo.titleIndex);
      return;
    }
    this.proxyState.getRow$realm().setString(this.columnInfo.titleIndex, value);
  }
  
  public String toString()
  {
    // An invalid object gives a fixed text without reading its row, so printing a deleted or
    // closed object does not throw.
    if (!RealmObject.isValid(this)) {
      return "Invalid object";
    }
    // Renders each field as {name:value} in schema order, joined by commas inside "RealmTrack =
    // proxy[...]". Example: a track with id 7 and album_id 2 begins RealmTrack =
    // proxy[{id:7},{album_id:2},{title:.
    StringBuilder builder = new StringBuilder();
    builder.append("RealmTrack = proxy[");
    builder.append("{id:");
    builder.append(realmGet$id());
    builder.append("}");
    builder.append(",");
    builder.append("{album_id:");
    builder.append(realmGet$album_id());
    builder.append("}");
    builder.append(",");
    builder.append("{title:");
    // value is shared by all nullable fields. It is cast back to String for the string columns,
    // while dates and Integers are appended as Object through their toString.
    Object value;
    // Each getter runs twice, once for the null test and once for the value, and each call checks
    // the Realm again.
    if (realmGet$title() != null) {
      value = realmGet$title();
    } else {
      value = "null";
    }
    builder.append((String)value);
    builder.append("}");
    builder.append(",");
    builder.append("{description:");
    if (realmGet$description() != null) {
      value = realmGet$description();
    } else {
      value = "null";
    }
    builder.append((String)value);
    builder.append("}");
    builder.append(",");
    builder.append("{sequence:");
    if (realmGet$sequence() != null) {
      value = realmGet$sequence();
    } else {
      value = "null";
    }
    builder.append((String)value);
    builder.append("}");
    builder.append(",");
    builder.append("{file_name:");
    if (realmGet$file_name() != null) {
      value = realmGet$file_name();
    } else {
      value = "null";
    }
    builder.append((String)value);
    builder.append("}");
    builder.append(",");
    builder.append("{length:");
    if (realmGet$length() != null) {
      value = realmGet$length();
    } else {
      value = "null";
    }
    builder.append((String)value);
    builder.append("}");
    builder.append(",");
    builder.append("{location:");
    if (realmGet$location() != null) {
      value = realmGet$location();
    } else {
      value = "null";
    }
    builder.append((String)value);
    builder.append("}");
    builder.append(",");
    builder.append("{isDownloaded:");
    builder.append(realmGet$isDownloaded());
    builder.append("}");
    builder.append(",");
    builder.append("{created_at:");
    if (realmGet$created_at() != null) {
      value = realmGet$created_at();
    } else {
      value = "null";
    }
    // The Date is appended through its own toString. No date format is applied here.
    builder.append(value);
    builder.append("}");
    builder.append(",");
    builder.append("{album:");
    String albumText;
    // Only whether the link is null is tested. The album is shown as the text RealmAlbum, so
    // printing never walks into the album's own fields.
    if (realmGet$album() != null) {
      albumText = "RealmAlbum";
    } else {
      albumText = "null";
    }
    builder.append(albumText);
    builder.append("}");
    builder.append(",");
    builder.append("{downloadStatus:");
    if (realmGet$downloadStatus() != null) {
      value = realmGet$downloadStatus();
    } else {
      value = "null";
    }
    builder.append((String)value);
    builder.append("}");
    builder.append(",");
    builder.append("{downloadUrl:");
    if (realmGet$downloadUrl() != null) {
      value = realmGet$downloadUrl();
    } else {
      value = "null";
    }
    builder.append((String)value);
    builder.append("}");
    builder.append(",");
    builder.append("{screenImage:");
    if (realmGet$screenImage() != null) {
      value = realmGet$screenImage();
    } else {
      value = "null";
    }
    builder.append((String)value);
    builder.append("}");
    builder.append(",");
    builder.append("{progress:");
    if (realmGet$progress() != null) {
      value = realmGet$progress();
    } else {
      value = "null";
    }
    builder.append(value);
    builder.append("}");
    builder.append(",");
    builder.append("{progressInSeconds:");
    if (realmGet$progressInSeconds() != null) {
      value = realmGet$progressInSeconds();
    } else {
      value = "null";
    }
    builder.append(value);
    builder.append("}");
    builder.append(",");
    builder.append("{latestProgress:");
    if (realmGet$latestProgress() != null) {
      value = realmGet$latestProgress();
    } else {
      value = "null";
    }
    builder.append(value);
    builder.append("}");
    builder.append(",");
    builder.append("{latestProgressInSeconds:");
    if (realmGet$latestProgressInSeconds() != null) {
      value = realmGet$latestProgressInSeconds();
    } else {
      value = "null";
    }
    builder.append(value);
    builder.append("}");
    // The closing bracket ends the proxy[ opened at the start. There is no trailing comma after
    // the last field.
    builder.append("]");
    return builder.toString();
  }
}
