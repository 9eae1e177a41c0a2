/*
 * Stores one track in Realm and converts it to and from the plain Track model. getTrack builds a
 * new Track from the stored fields plus a video flag supplied by the caller. fillInDataFrom copies
 * a Track's fields back and parses its created-at text into a Date. The two directions are not
 * symmetric: getTrack reads playback progress out, but fillInDataFrom never writes it, so
 * refilling a stored track keeps its progress.
 */
package au.com.eldezo.eldezo.models.realm

import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.utils.Crashlytics

import io.realm.RealmObject
import io.realm.RealmTrackRealmProxyInterface
import io.realm.annotations.Ignore

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class RealmTrack : RealmObject(), Comparable<Track>, RealmTrackRealmProxyInterface {
	/**
	 * Compares this id, narrowed to Int, with the other Track's id. Id 3 against 5 gives a
	 * negative result, and a null id on the other Track counts as equal and gives 0.
	 */
	override fun compareTo(other: Track): Int {
		return other.id?.let { id.toInt().compareTo(it) } ?: 0
	}

	var id: Long = 0
	var album_id: Long = 0
	/**
	 * Neither conversion method sets or reads this link; RealmAlbum finds tracks through album_id
	 * instead.
	 */
	var album: RealmAlbum? = null
	var sequence: String? = null
	var title: String? = null
	var file_name: String? = null
	var location: String? = null
	var length: String? = null
	var isDownloaded: Boolean = false
	@Ignore
	var isPlaying: Boolean = false
	var created_at: Date? = null
	var description: String? = null
	var downloadStatus: String? = null
	var downloadUrl: String? = null
	var screenImage: String? = null
	/**
	 * Neither conversion direction carries latestProgress or latestProgressInSeconds; only the
	 * accessors below touch them here.
	 */
	var latestProgress: Int? = null
	var latestProgressInSeconds: Int? = null
	var progressInSeconds: Int? = null
	var progress: Int? = null

	@Ignore
	var downloadProgress: Int = 0

	/**
	 * isVideo is a parameter because the track itself stores no video flag.
	 */
	fun getTrack(isVideo: Boolean): Track {
		val newTrack = Track()
		newTrack.id = id.toInt()
		newTrack.albumId = album_id.toInt()
		// sequence is stored as text, so "7" becomes 7, and non-numeric text makes toInt throw
		// NumberFormatException.
		newTrack.sequence = sequence?.toInt()
		newTrack.title = title
		newTrack.description = description
		newTrack.fileName = file_name
		newTrack.length = length
		newTrack.location = location
		// Written in the form fillInDataFrom parses; a null created_at stays null.
		newTrack.createdAt = created_at?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(it) }
		newTrack.screenImage = screenImage
		newTrack.isVideo = isVideo
		newTrack.downloadUrl = downloadUrl
		newTrack.isPlaying = isPlaying
		newTrack.isDownloaded = isDownloaded
		newTrack.downloadStatus = downloadStatus
		newTrack.downloadProgress = downloadProgress
		// Progress values flow out only, because fillInDataFrom leaves them as they are.
		newTrack.progress = progress
		newTrack.progressInSeconds = progressInSeconds
		return newTrack
	}

	fun fillInDataFrom(track: Track) {
		// A null id or albumId from the Track is stored as 0.
		this.id = track.id?.toLong() ?: 0L
		this.album_id = track.albumId?.toLong() ?: 0L
		this.title = track.title
		this.description = track.description
		// This is the reverse of getTrack's conversion: 7 becomes "7".
		this.sequence = track.sequence?.toString()
		this.file_name = track.fileName
		this.length = track.length
		this.location = track.location
		this.isDownloaded = track.isDownloaded
		val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
		try {
			// Unlike RealmAlbum, the text is parsed as it comes. "2020-01-02 03:04:05" parses, but
			// "2020-01-02T03:04:05.000Z" throws ParseException at the 'T', so created_at keeps its
			// previous value. A null createdAt stores null.
			this.created_at = track.createdAt?.let { dateFormatter.parse(it) }
		} catch (e: ParseException) {
			Crashlytics.recordError(e, "RealmTrack", "fillInDataFrom")
		}

		this.downloadStatus = track.downloadStatus
		this.downloadUrl = track.downloadUrl
		this.screenImage = track.screenImage
		this.isPlaying = track.isPlaying
		this.downloadProgress = track.downloadProgress
	}

	// The accessors Realm's bytecode transformer would add: one pair per stored field, open so
	// the generated proxy can override them.
	override fun `realmGet$album`(): RealmAlbum? = album
	override fun `realmSet$album`(value: RealmAlbum?) { album = value }
	override fun `realmGet$album_id`(): Long = album_id
	override fun `realmSet$album_id`(value: Long) { album_id = value }
	override fun `realmGet$created_at`(): Date? = created_at
	override fun `realmSet$created_at`(value: Date?) { created_at = value }
	override fun `realmGet$description`(): String? = description
	override fun `realmSet$description`(value: String?) { description = value }
	override fun `realmGet$downloadStatus`(): String? = downloadStatus
	override fun `realmSet$downloadStatus`(value: String?) { downloadStatus = value }
	override fun `realmGet$downloadUrl`(): String? = downloadUrl
	override fun `realmSet$downloadUrl`(value: String?) { downloadUrl = value }
	override fun `realmGet$file_name`(): String? = file_name
	override fun `realmSet$file_name`(value: String?) { file_name = value }
	override fun `realmGet$id`(): Long = id
	override fun `realmSet$id`(value: Long) { id = value }
	override fun `realmGet$isDownloaded`(): Boolean = isDownloaded
	override fun `realmSet$isDownloaded`(value: Boolean) { isDownloaded = value }
	override fun `realmGet$latestProgress`(): Int? = latestProgress
	override fun `realmSet$latestProgress`(value: Int?) { latestProgress = value }
	override fun `realmGet$latestProgressInSeconds`(): Int? = latestProgressInSeconds
	override fun `realmSet$latestProgressInSeconds`(value: Int?) { latestProgressInSeconds = value }
	override fun `realmGet$length`(): String? = length
	override fun `realmSet$length`(value: String?) { length = value }
	override fun `realmGet$location`(): String? = location
	override fun `realmSet$location`(value: String?) { location = value }
	override fun `realmGet$progress`(): Int? = progress
	override fun `realmSet$progress`(value: Int?) { progress = value }
	override fun `realmGet$progressInSeconds`(): Int? = progressInSeconds
	override fun `realmSet$progressInSeconds`(value: Int?) { progressInSeconds = value }
	override fun `realmGet$screenImage`(): String? = screenImage
	override fun `realmSet$screenImage`(value: String?) { screenImage = value }
	override fun `realmGet$sequence`(): String? = sequence
	/**
	 * sequence stays a String in storage, which is why getTrack and fillInDataFrom convert it in
	 * each direction.
	 */
	override fun `realmSet$sequence`(value: String?) { sequence = value }
	override fun `realmGet$title`(): String? = title
	override fun `realmSet$title`(value: String?) { title = value }
}
