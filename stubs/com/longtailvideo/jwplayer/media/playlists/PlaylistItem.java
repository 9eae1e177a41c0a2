// Stand-in for the JW Player SDK's PlaylistItem (written from its callers).
package com.longtailvideo.jwplayer.media.playlists;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PlaylistItem {
    private final List<MediaSource> sources;

    private PlaylistItem(List<MediaSource> sources) {
        this.sources = sources;
    }

    public List<MediaSource> getSources() {
        return sources;
    }

    /**
     * Reads a JSON array of items, each {"sources":[{"file":"...","type":"HLS"}]}.
     * Malformed input gives an empty list.
     */
    public static List<PlaylistItem> listFromJson(String json) {
        List<PlaylistItem> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONArray src = array.getJSONObject(i).optJSONArray("sources");
                List<MediaSource> sources = new ArrayList<>();
                for (int j = 0; src != null && j < src.length(); j++) {
                    JSONObject s = src.getJSONObject(j);
                    MediaSource source = new MediaSource();
                    source.setFile(s.optString("file", null));
                    String type = s.optString("type", "");
                    for (MediaType t : MediaType.values()) {
                        if (t.name().equalsIgnoreCase(type)) {
                            source.setType(t);
                        }
                    }
                    sources.add(source);
                }
                items.add(new PlaylistItem(sources));
            }
        } catch (JSONException | NullPointerException e) {
            // not a playlist: nothing to add
        }
        return items;
    }

    /**
     * Only sources can be set in this stub, while the SDK's builder also takes file, title, image
     * and more.
     */
    public static class Builder {
        private List<MediaSource> sources = new ArrayList<>();

        public Builder sources(List<MediaSource> sources) {
            this.sources = sources;
            return this;
        }

        public PlaylistItem build() {
            return new PlaylistItem(sources);
        }
    }
}
