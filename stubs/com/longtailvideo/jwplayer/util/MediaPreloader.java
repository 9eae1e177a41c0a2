// Stand-in for the JW Player SDK's MediaPreloader: nothing is fetched ahead, MediaPlayer streams on demand.
package com.longtailvideo.jwplayer.util;

import com.longtailvideo.jwplayer.media.captions.Caption;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.List;

public final class MediaPreloader {
    private MediaPreloader() {
    }

    public static void preload(PlaylistItem item) {
    }

    public static void preload(List<Caption> tracks) {
    }
}
