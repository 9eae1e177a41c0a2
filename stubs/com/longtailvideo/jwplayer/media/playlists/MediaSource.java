// Stand-in for the JW Player SDK's MediaSource (written from its callers).
package com.longtailvideo.jwplayer.media.playlists;

public class MediaSource {
    private String file;
    private MediaType type;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }
}
