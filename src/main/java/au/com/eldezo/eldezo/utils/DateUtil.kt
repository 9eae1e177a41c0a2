package au.com.eldezo.eldezo.utils

import au.com.eldezo.eldezo.models.Track

object DateUtil {

    /**
     * The track's length text, "mm:ss" or "h:mm:ss", in seconds; 0 when missing or unreadable.
     */
    fun getTrackDuration(track: Track): Long =
            track.length?.split(":")?.fold(0L) { total, part -> total * 60 + (part.trim().toLongOrNull() ?: return 0) } ?: 0
}
