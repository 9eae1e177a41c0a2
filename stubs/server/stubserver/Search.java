// Stands in for the hosted album/track search: indexes built from the stub catalogue, word match, paging from 0.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches by lower-case substring: each query word must occur in the title or description, and
 * each filter clause must equal one record field. There is no ranking, OR or range filter; hits
 * keep catalogue order, and pages count from 0.
 */
final class Search {
    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*[=:]\\s*\"?([^\"]*?)\"?\\s*");

    private Search() {}

    /** GET /search/{index}?query=&page=&hitsPerPage=&filters= ; index names end in "albums" or "tracks". */
    static StubServer.Reply search(String index, Map<String, String> params, JsonArray albums) {
        boolean albumIndex = index.endsWith("albums");
        if (!albumIndex && !index.endsWith("tracks")) return StubServer.error(404, "Index " + index + " does not exist");
        // Filters split only on AND, and any clause not shaped as name=value or name:value answers
        // 400.
        String[] clauses = params.getOrDefault("filters", "").isBlank() ? new String[0] : params.get("filters").split("(?i)\\s+AND\\s+");
        for (String c : clauses) if (!CLAUSE.matcher(c).matches()) return StubServer.error(400, "Unsupported filter: " + c);
        String[] words = params.getOrDefault("query", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");

        JsonArray matches = new JsonArray();
        for (JsonElement e : albums) {
            JsonObject a = e.getAsJsonObject();
            if (albumIndex) add(matches, albumRecord(a), words, clauses);
            else for (JsonElement t : a.getAsJsonArray("tracks")) add(matches, trackRecord(a, t.getAsJsonObject()), words, clauses);
        }
        int perPage = Math.max(1, StubServer.parseInt(params.get("hitsPerPage"), 20));
        int page = Math.max(0, StubServer.parseInt(params.get("page"), 0));
        JsonArray hits = new JsonArray();
        for (int i = page * perPage; i < Math.min(matches.size(), (page + 1) * perPage); i++) hits.add(matches.get(i));
        JsonObject out = new JsonObject();
        out.add("hits", hits);
        out.addProperty("page", page);
        out.addProperty("nbPages", (matches.size() + perPage - 1) / perPage);
        out.addProperty("nbHits", matches.size());
        out.addProperty("hitsPerPage", perPage);
        out.addProperty("query", params.getOrDefault("query", ""));
        return StubServer.ok(out);
    }

    private static void add(JsonArray matches, JsonObject record, String[] words, String[] clauses) {
        String text = (record.get("title").getAsString() + " " + (record.has("description") ? record.get("description").getAsString() : ""))
                .toLowerCase(Locale.ROOT);
        for (String w : words) if (!w.isEmpty() && !text.contains(w)) return;
        for (String c : clauses) {
            Matcher m = CLAUSE.matcher(c);
            m.matches();
            JsonElement v = record.get(m.group(1));
            if (v == null || !v.isJsonPrimitive() || !same(v.getAsString(), m.group(2))) return;
        }
        matches.add(record);
    }

    private static boolean same(String a, String b) {
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException e) {
            return a.equalsIgnoreCase(b);
        }
    }

    private static JsonObject albumRecord(JsonObject a) {
        int id = a.get("id").getAsInt();
        JsonObject r = new JsonObject();
        r.addProperty("objectID", "album-" + id);
        r.addProperty("id", id);
        r.add("title", a.get("title"));
        r.add("description", a.get("description"));
        r.addProperty("is_audio", !"video".equals(a.get("type").getAsString()));
        r.addProperty("image", "https://media.example/images/album-" + id + ".png");
        r.addProperty("is_category", 0);
        r.add("type", a.get("type"));
        r.add("category_id", a.get("category_id"));
        r.add("permission_levels", a.get("permission_levels").deepCopy());
        r.addProperty("display_in_app", 1);
        return r;
    }

    private static JsonObject trackRecord(JsonObject a, JsonObject t) {
        JsonObject r = new JsonObject();
        r.addProperty("objectID", "track-" + t.get("id").getAsInt());
        r.add("id", t.get("id"));
        r.add("album_id", a.get("id"));
        r.add("title", t.get("title"));
        r.add("type", a.get("type"));
        r.add("file_name", t.get("file_name"));
        r.add("length", t.get("length"));
        r.addProperty("display_in_app", 1);
        return r;
    }
}
