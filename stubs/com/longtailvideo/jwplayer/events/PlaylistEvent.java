// Stand-in for the JW Player SDK's PlaylistEvent (written from its callers).
package com.longtailvideo.jwplayer.events;

import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.List;

public class PlaylistEvent {
    private final List<PlaylistItem> playlist;

    public PlaylistEvent(List<PlaylistItem> playlist) {
        this.playlist = playlist;
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }
}
