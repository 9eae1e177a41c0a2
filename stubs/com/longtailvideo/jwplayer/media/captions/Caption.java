// Stand-in for the JW Player SDK's Caption track (written from its callers).
package com.longtailvideo.jwplayer.media.captions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class Caption {
    private final String file;

    private Caption(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    /** Reads a JSON array of tracks, each {"file":"..."}. Malformed input gives null. */
    public static List<Caption> listFromJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<Caption> tracks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                tracks.add(new Caption(array.getJSONObject(i).optString("file", null)));
            }
            return tracks;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
