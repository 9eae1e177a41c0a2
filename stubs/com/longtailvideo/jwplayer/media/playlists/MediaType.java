// Stand-in for the JW Player SDK's MediaType (written from its callers).
package com.longtailvideo.jwplayer.media.playlists;

public enum MediaType {
    MP3,
    HLS
}
