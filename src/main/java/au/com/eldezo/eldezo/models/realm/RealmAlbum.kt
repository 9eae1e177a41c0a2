/*
 * Maps an album between the Realm-stored RealmAlbum and the plain Album model, in both directions.
 * fillInDataFrom copies an Album's fields in and parses its created-at text into a Date. The album
 * getter builds a fresh Album, writes the Date back in the same yyyy-MM-dd HH:mm:ss form, and
 * collects tracks and files by querying the default Realm for rows whose album id matches this id.
 * fillInDataFrom leaves the tracks and files lists untouched, and the getter never reads them.
 */
package au.com.eldezo.eldezo.models.realm

import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.models.File
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.utils.Crashlytics

import io.realm.Realm
import io.realm.RealmAlbumRealmProxyInterface
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class RealmAlbum : RealmObject(), RealmAlbumRealmProxyInterface {

	var id = 0L
	var title: String? = null
	var description: String? = null
	var category_id: String? = null
	var isIs_category: Boolean = false
	var released: String? = null
	var mobileImage: String? = null
	var isVideoAlbum: Boolean = false
	var created_at: Date? = null
	var icon: String? = null
	var permissions: RealmList<String>? = null
	var download_status: String
	/**
	 * Realm does not persist this field, so it lives only on the in-memory object, and the album
	 * getter reports 100 whatever it holds.
	 */
	@Ignore
	var downloadProgress: Int = 0

	/**
	 * The album getter reads neither this list nor files below; it finds tracks and files by
	 * querying on id instead.
	 */
	var tracks: RealmList<RealmTrack>? = null
	var files: RealmList<RealmFile>? = null

	/**
	 * download_status is a non-null String, so it starts as "none" until fillInDataFrom overwrites
	 * it with the Album's status.
	 */
	init {
		this.download_status = "none"
	}

	/**
	 * Builds a new Album on every read and opens and closes the default Realm inside, so each
	 * access runs two queries.
	 */
	val album: Album
		get() {
			val newAlbum = Album()
			// The id is narrowed from Long, so it survives a round trip with fillInDataFrom only
			// for values within Int range.
			newAlbum.id = id.toInt()
			newAlbum.title = title
			newAlbum.createdAt = created_at?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(it) }
			newAlbum.description = description
			newAlbum.icon = icon
			newAlbum.released = released
			newAlbum.categoryId = category_id
			newAlbum.isCategory = isIs_category
			newAlbum.mobileImage = mobileImage
			newAlbum.type = if (isVideoAlbum) "video" else "audio"
			// Progress and status are fixed at 100 and "downloaded" here, whatever download_status
			// and downloadProgress hold.
			newAlbum.downloadProgress = 100
			newAlbum.downloadStatus = "downloaded"

			val permissionsList = ArrayList<String>()
			// A null permissions list gives an empty list, never null.
			if (permissions != null) {
				for (element in permissions!!) {
					permissionsList.add(element)
				}
			}
			newAlbum.permissions = permissionsList

			val tracksList = ArrayList<Track>()
			val realm = Realm.getDefaultInstance()
			// Tracks are matched on their album_id column against this album's id.
			val tracks = realm.where(RealmTrack::class.java).equalTo("album_id", id).findAll()
			for (track in tracks) {
				tracksList.add(Track(track, isVideoAlbum))
			}
			newAlbum.tracks = tracksList

			val filesList = ArrayList<File>()
			val files = realm.where(RealmFile::class.java).equalTo("albumID", id).findAll()
			for (file in files) {
				filesList.add(File(file))
			}
			// The instance is closed only after both result sets have been iterated, since Realm
			// results cannot be read once their instance is closed.
			realm.close()
			newAlbum.files = filesList

			return newAlbum
		}

	fun fillInDataFrom(album: Album) {
		// A null Album id is stored as 0.
		this.id = album.id?.toLong() ?: 0L
		this.title = album.title
		this.icon = album.icon
		this.mobileImage = album.mobileImage
		this.isVideoAlbum = album.isVideoAlbum
		this.released = album.released
		this.download_status = album.downloadStatus
		// Because downloadProgress is ignored by Realm, this value is not kept once the object is
		// read back from storage.
		this.downloadProgress = album.downloadProgress
		this.description = album.description
		this.category_id = album.categoryId
		this.isIs_category = album.isCategory

		// The list is always replaced by a fresh one, so a null source leaves it empty rather than
		// keeping the old permissions.
		val permissions = RealmList<String>()
		if (album.permissions != null) {
			permissions.addAll(album.permissions!!)
		}
		this.permissions = permissions

		// A null createdAt sets created_at to null. Text with no "." passes substringBeforeLast
		// unchanged, so "2020-01-02 03:04:05" also parses.
		val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
		// "2020-01-02T03:04:05.000Z" becomes "2020-01-02 03:04:05". On a ParseException
		// created_at keeps its previous value.
		try {
			// Drops the fractional seconds and the 'T' separator before parsing
			this.created_at = album.createdAt?.let { dateFormatter.parse(it.substringBeforeLast(".").replace("T", " ")) }
		} catch (e: ParseException) {
			Crashlytics.recordError(e, "RealmAlbum", "fillInDataFrom")
		}

	}

	// The accessors Realm's bytecode transformer would add: one pair per stored field, open so
	// the generated proxy can override them.
	override fun `realmGet$category_id`(): String? = category_id
	override fun `realmSet$category_id`(value: String?) { category_id = value }
	override fun `realmGet$created_at`(): Date? = created_at
	override fun `realmSet$created_at`(value: Date?) { created_at = value }
	override fun `realmGet$description`(): String? = description
	override fun `realmSet$description`(value: String?) { description = value }
	/**
	 * download_status is the only non-null text field, so this pair takes and returns String
	 * rather than String?.
	 */
	override fun `realmGet$download_status`(): String = download_status
	override fun `realmSet$download_status`(value: String) { download_status = value }
	override fun `realmGet$files`(): RealmList<RealmFile>? = files
	override fun `realmSet$files`(value: RealmList<RealmFile>?) { files = value }
	override fun `realmGet$icon`(): String? = icon
	override fun `realmSet$icon`(value: String?) { icon = value }
	override fun `realmGet$id`(): Long = id
	override fun `realmSet$id`(value: Long) { id = value }
	override fun `realmGet$isIs_category`(): Boolean = isIs_category
	override fun `realmSet$isIs_category`(value: Boolean) { isIs_category = value }
	override fun `realmGet$isVideoAlbum`(): Boolean = isVideoAlbum
	override fun `realmSet$isVideoAlbum`(value: Boolean) { isVideoAlbum = value }
	override fun `realmGet$mobileImage`(): String? = mobileImage
	override fun `realmSet$mobileImage`(value: String?) { mobileImage = value }
	override fun `realmGet$permissions`(): RealmList<String>? = permissions
	override fun `realmSet$permissions`(value: RealmList<String>?) { permissions = value }
	override fun `realmGet$released`(): String? = released
	override fun `realmSet$released`(value: String?) { released = value }
	override fun `realmGet$title`(): String? = title
	override fun `realmSet$title`(value: String?) { title = value }
	override fun `realmGet$tracks`(): RealmList<RealmTrack>? = tracks
	override fun `realmSet$tracks`(value: RealmList<RealmTrack>?) { tracks = value }
}
