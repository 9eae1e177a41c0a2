// Stands in for the portal API, the hosted album search and the media hosts: one HTTPS server on
// 127.0.0.2:443 answering by Host header and path, with its data from seed.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers every request from in-memory state. reset reloads seed.json into the catalogue, settings
 * and users and clears everything clients posted, and the test hooks read and change that same
 * state under the class lock. handle sends a host beginning with portal. to api, which matches on
 * method and path, and sends every other host to Media.serve. A route with no answer becomes a
 * JSON 404, and an exception thrown inside that routing becomes a JSON 500.
 */
public final class StubServer {
    record Reply(int status, String type, byte[] body) {}

    private static final Gson gson = new Gson();
    private static final Pattern ALBUM = Pattern.compile("/api/v3/albums/(\\d+)");
    private static final Pattern KPI = Pattern.compile("/api/v3/sessions/kpi/([^/]+)/([^/]+)");
    private static final Pattern SEARCH = Pattern.compile("/search/([^/]+)");

    private static HttpsServer server;
    // catalogue and settings, from seed.json
    private static JsonObject settings;
    private static JsonArray categories, albums, playlists;
    // accounts: e-mail (lower case) -> user {email, password, name, first_name, active_subscription, permissions, token}
    private static final Map<String, JsonObject> users = new LinkedHashMap<>();
    private static final Map<String, JsonObject> bpUsers = new HashMap<>();
    // what the app sent
    private static final Map<String, List<JsonObject>> sessions = new HashMap<>();
    private static final Map<Integer, Integer> plays = new HashMap<>();
    private static final Map<String, JsonObject> progress = new HashMap<>(); // "email/trackId" -> {latest, furthest, completed}
    private static final List<JsonObject> progressPosts = new ArrayList<>();
    private static final Set<String> brokenMedia = new HashSet<>();
    private static final Set<String> failingSessions = new HashSet<>(); // e-mails (lower case) whose session saves answer 500
    private static JsonObject lastReceipt;
    private static String[] lastKpiRange;

    static { reset(); }

    private StubServer() {}

    /** Starts the server once per JVM; later calls do nothing. Keystore: System property stub.keystore; address: stub.ip. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            String path = System.getProperty("stub.keystore");
            if (path == null) throw new IllegalStateException("System property stub.keystore is not set");
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) { ks.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS"); // default provider, see the recipe
            ctx.init(kmf.getKeyManagers(), null, null);
            ctx.createSSLEngine(); // pre-warm before Conscrypt can be inserted
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.ip", "127.0.0.2")), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-https"); t.setDaemon(true); return t; }));
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** Runs the server as its own process until killed. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server listening on https://" + System.getProperty("stub.ip", "127.0.0.2") + ":443");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- test hooks

    /** Restores the seed data and forgets everything the app sent. */
    public static synchronized void reset() {
        JsonObject seed;
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("stubserver/seed.json not on the class path");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        settings = seed.getAsJsonObject("settings");
        categories = seed.getAsJsonArray("categories");
        albums = seed.getAsJsonArray("albums");
        playlists = seed.getAsJsonArray("playlists");
        users.clear();
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            // Each reset gives every seeded user a new random token, so a token a client kept from
            // before the reset no longer authenticates.
            user.addProperty("token", UUID.randomUUID().toString());
            users.put(user.get("email").getAsString().toLowerCase(Locale.ROOT), user);
        }
        bpUsers.clear();
        sessions.clear();
        plays.clear();
        progress.clear();
        progressPosts.clear();
        brokenMedia.clear();
        failingSessions.clear();
        lastReceipt = null;
        lastKpiRange = null;
    }

    /** Adds (or replaces) a user and returns its API token. */
    public static synchronized String addUser(String email, String password, boolean subscribed, List<String> permissions) {
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("password", password);
        String first = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
        user.addProperty("name", first + " Tester");
        user.addProperty("first_name", first);
        user.addProperty("active_subscription", subscribed);
        user.add("permissions", gson.toJsonTree(permissions));
        user.addProperty("token", UUID.randomUUID().toString());
        users.put(email.toLowerCase(Locale.ROOT), user);
        return user.get("token").getAsString();
    }

    public static synchronized void setSubscribed(String email, boolean subscribed) {
        users.get(email.toLowerCase(Locale.ROOT)).addProperty("active_subscription", subscribed);
    }

    /** The API token of a user (the one login answers), or null. */
    public static synchronized String tokenOf(String email) {
        JsonObject user = users.get(email.toLowerCase(Locale.ROOT));
        return user == null ? null : user.get("token").getAsString();
    }

    public static synchronized void addBlueprintUser(String email, String accessCode, List<String> permissions) {
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("access_code", accessCode);
        user.add("permissions", gson.toJsonTree(permissions));
        bpUsers.put(email.toLowerCase(Locale.ROOT), user);
    }

    /** Sets one field of the settings answer, e.g. ("event_access_enabled", false). */
    public static synchronized void setSetting(String name, Object value) {
        settings.add(name, gson.toJsonTree(value));
    }

    /** Adds a call session on a date (yyyy-MM-dd) as if the user had saved it that day. */
    public static synchronized void addSession(String email, String date, int calls, int connects, int bap, int map, int lap, long duration) {
        JsonObject s = new JsonObject();
        s.addProperty("date", date);
        s.addProperty("calls", calls);
        s.addProperty("connects", connects);
        s.addProperty("bap", bap);
        s.addProperty("map", map);
        s.addProperty("lap", lap);
        s.addProperty("duration", duration);
        sessions.computeIfAbsent(email.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(s);
    }

    /** Sessions saved for a user: {date, calls, connects, bap, map, lap, duration}. */
    public static synchronized List<JsonObject> sessions(String email) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : sessions.getOrDefault(email.toLowerCase(Locale.ROOT), List.of())) out.add(s.deepCopy());
        return out;
    }

    public static synchronized int playCount(int trackId) {
        return plays.getOrDefault(trackId, 0);
    }

    /** Every progress body posted, in order, each with an added "email". */
    public static synchronized List<JsonObject> progressPosts() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : progressPosts) out.add(p.deepCopy());
        return out;
    }

    /** The last receipt validation asked: {email, product_id, purchase_token}, or null. */
    public static synchronized JsonObject lastReceiptValidation() {
        return lastReceipt == null ? null : lastReceipt.deepCopy();
    }

    /** The last KPI range asked: {from, to} as the app wrote them, or null. */
    public static synchronized String[] lastKpiRange() {
        return lastKpiRange == null ? null : lastKpiRange.clone();
    }

    /** While broken, every media URL of that file name answers 404. */
    public static synchronized void setMediaBroken(String fileName, boolean broken) {
        if (broken) brokenMedia.add(fileName); else brokenMedia.remove(fileName);
    }

    /** While failing, saving a call session for that user answers 500 and stores nothing. */
    public static synchronized void setSessionSaveFailing(String email, boolean failing) {
        if (failing) failingSessions.add(email.toLowerCase(Locale.ROOT)); else failingSessions.remove(email.toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // The port is stripped before matching, and a request with no Host header becomes the
            // text null, so it goes to Media rather than api.
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            reply = host.startsWith("portal.") ? api(ex, path) : Media.serve(path, StubServer::isMediaName);
            if (reply == null) reply = error(404, "Not found");
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        // A length of -1 tells HttpExchange that there is no body, which an empty reply needs; a
        // positive length must equal the number of bytes written.
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream os = ex.getResponseBody()) { os.write(reply.body()); }
        ex.close();
    }

    private static synchronized boolean isMediaName(String name) {
        if (brokenMedia.contains(name)) return false;
        if (name.equals("live")) return true;
        for (JsonElement a : albums)
            for (JsonElement t : a.getAsJsonObject().getAsJsonArray("tracks"))
                if (name.equals(t.getAsJsonObject().get("file_name").getAsString())) return true;
        return false;
    }

    private static Reply api(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // Only form-encoded bodies fill form. A JSON body leaves it empty, so login, register and
        // the other form routes then fail their field checks, while postProgress reads the raw
        // body instead.
        Map<String, String> form = type.startsWith("application/x-www-form-urlencoded") ? form(body) : Map.of();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? null : auth.replaceFirst("^Bearer\\s*", "").trim();
        Matcher m;
        // Routing runs under the class monitor, the same one the static synchronized test hooks
        // hold, so a hook never sees a half-applied post.
        synchronized (StubServer.class) {
            if (method.equals("GET")) {
                if (path.equals("/api/v3/settings")) return ok(wrap(settings.deepCopy()));
                if (path.equals("/api/v3/users/me")) return currentUser(token);
                if (path.equals("/api/v3/categories")) return ok(wrap(page(categoryList(), query)));
                if (path.equals("/api/v3/albums")) return albumList(query);
                if (path.equals("/api/v3/playlists")) return ok(wrap(page(playlistList(), query)));
                if ((m = ALBUM.matcher(path)).matches()) return album(Integer.parseInt(m.group(1)), token);
                if ((m = KPI.matcher(path)).matches()) return kpi(token, m.group(1), m.group(2));
                if ((m = SEARCH.matcher(path)).matches()) return Search.search(m.group(1), query, albums);
            } else if (method.equals("POST")) {
                switch (path) {
                    case "/api/v3/auth/login": return login(form);
                    case "/api/v3/users/register": return register(form);
                    case "/api/v3/sessions": return saveSession(token, form);
                    case "/api/v3/tracks/plays": return countPlay(token, form);
                    case "/api/v3/progress": return postProgress(token, body);
                    case "/api/v3/blueprint/users": return blueprintUser(form);
                    case "/api/v3/purchases/google/validate": return validateReceipt(token, form);
                    default: break;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts

    private static JsonObject userByToken(String token) {
        if (token == null) return null;
        for (JsonObject u : users.values()) if (u.get("token").getAsString().equals(token)) return u;
        return null;
    }

    /** No token, "null" or the app's blueprint marker: an anonymous caller. Anything else must be a known token. */
    private static boolean anonymous(String token) {
        return token == null || token.isEmpty() || token.equals("null") || token.equals("BP_Token");
    }

    private static Reply login(Map<String, String> form) {
        JsonObject user = users.get(form.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT));
        if (user == null || !user.get("password").getAsString().equals(form.get("password")))
            return error(401, "These credentials do not match our records.");
        JsonObject out = new JsonObject();
        out.addProperty("token_type", "Bearer");
        // expires_in is a fixed value and no code here checks a token's age, so a token stays
        // valid until reset or addUser replaces the user.
        out.addProperty("expires_in", 31536000);
        out.add("access_token", user.get("token"));
        return ok(out);
    }

    private static Reply currentUser(String token) {
        JsonObject user = userByToken(token);
        if (user == null) return error(401, "Unauthenticated.");
        JsonObject attributes = new JsonObject();
        for (String k : new String[]{"name", "first_name", "email", "permissions", "active_subscription"})
            attributes.add(k, user.get(k).deepCopy());
        JsonObject data = new JsonObject();
        data.addProperty("type", "users");
        data.add("attributes", attributes);
        return ok(wrap(wrap(data)));
    }

    private static Reply register(Map<String, String> form) {
        for (String k : new String[]{"first_name", "last_name", "mobile_number", "email", "email_confirmation", "password", "password_confirmation"})
            if (form.getOrDefault(k, "").isBlank()) return error(422, "The " + k + " field is required.");
        if (!form.get("email").equals(form.get("email_confirmation")) || !form.get("password").equals(form.get("password_confirmation")))
            return error(422, "The confirmation does not match.");
        String email = form.get("email").trim();
        if (users.containsKey(email.toLowerCase(Locale.ROOT))) return error(409, "The email has already been taken.");
        addUser(email, form.get("password"), false, List.of("user"));
        JsonObject user = users.get(email.toLowerCase(Locale.ROOT));
        user.addProperty("first_name", form.get("first_name"));
        user.addProperty("name", form.get("first_name") + " " + form.get("last_name"));
        JsonObject out = new JsonObject();
        out.addProperty("email", email);
        out.addProperty("name", user.get("name").getAsString());
        return ok(wrap(out));
    }

    private static Reply blueprintUser(Map<String, String> form) {
        if (form.getOrDefault("email", "").isBlank() || form.getOrDefault("access_code", "").isBlank())
            return error(422, "The email and access code are required.");
        JsonObject user = bpUsers.get(form.get("email").trim().toLowerCase(Locale.ROOT));
        if (user == null || !user.get("access_code").getAsString().equals(form.get("access_code").trim()))
            return error(401, "Unknown email or access code.");
        JsonObject out = new JsonObject();
        out.add("email", user.get("email"));
        out.add("permissions", user.get("permissions").deepCopy());
        return ok(wrap(out));
    }

    /** Billing is a purchase check: every receipt is refused. */
    private static Reply validateReceipt(String token, Map<String, String> form) {
        JsonObject user = userByToken(token);
        lastReceipt = new JsonObject();
        lastReceipt.addProperty("email", user == null ? null : user.get("email").getAsString());
        lastReceipt.addProperty("product_id", form.get("product_id"));
        lastReceipt.addProperty("purchase_token", form.get("purchase_token"));
        return error(402, "The purchase could not be verified.");
    }

    // ---------------------------------------------------------------- catalogue

    private static JsonArray categoryList() {
        JsonArray out = new JsonArray();
        for (JsonElement e : categories) {
            JsonObject c = e.getAsJsonObject();
            JsonObject attributes = new JsonObject();
            attributes.add("parent_id", c.get("parent_id"));
            attributes.add("title", c.get("title"));
            attributes.add("description", c.get("description"));
            attributes.addProperty("icon", "https://media.example/images/category-" + c.get("id").getAsInt() + ".png");
            attributes.addProperty("mobile_image", "https://media.example/images/category-" + c.get("id").getAsInt() + "-mobile.png");
            out.add(resource(c.get("id").getAsInt(), "categories", attributes));
        }
        return out;
    }

    private static Reply albumList(Map<String, String> query) {
        List<JsonObject> list = new ArrayList<>();
        String category = query.get("category_id");
        for (JsonElement e : albums)
            if (category == null || category.equals(e.getAsJsonObject().get("category_id").getAsString())) list.add(e.getAsJsonObject());
        Comparator<JsonObject> byDate = Comparator.comparing(a -> a.get("published_at").getAsString());
        // Albums sort by published_at as text, newest first unless order=asc. This matches date
        // order only while every value has the same fixed-width format.
        list.sort("asc".equals(query.get("order")) ? byDate : byDate.reversed());
        JsonArray out = new JsonArray();
        for (JsonObject a : list) out.add(albumJson(a, null));
        JsonObject data = new JsonObject();
        data.add("albums", page(out, query));
        return ok(wrap(data));
    }

    private static Reply album(int id, String token) {
        JsonObject user = userByToken(token);
        if (user == null && !anonymous(token)) return error(401, "Unauthenticated.");
        JsonObject a = findAlbum(id);
        return a == null ? error(404, "No album " + id) : ok(wrap(albumJson(a, user)));
    }

    private static JsonArray playlistList() {
        JsonArray out = new JsonArray();
        for (JsonElement e : playlists) {
            JsonObject p = e.getAsJsonObject();
            JsonObject attributes = new JsonObject();
            attributes.add("title", p.get("title"));
            attributes.add("description", p.get("description"));
            attributes.addProperty("image", "https://media.example/images/playlist-" + p.get("id").getAsInt() + ".png");
            JsonArray list = new JsonArray();
            for (JsonElement id : p.getAsJsonArray("album_ids")) list.add(albumJson(findAlbum(id.getAsInt()), null));
            JsonObject relationships = new JsonObject();
            relationships.add("albums", list);
            JsonObject r = resource(p.get("id").getAsInt(), "playlists", attributes);
            r.add("relationships", relationships);
            out.add(r);
        }
        return out;
    }

    static JsonObject findAlbum(int id) {
        for (JsonElement e : albums) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    /** An album as the API answers it; with a user, its tracks carry that user's playback progress. */
    private static JsonObject albumJson(JsonObject a, JsonObject user) {
        int id = a.get("id").getAsInt();
        String published = a.get("published_at").getAsString();
        JsonObject attributes = new JsonObject();
        attributes.add("title", a.get("title"));
        attributes.add("description", a.get("description"));
        attributes.addProperty("mobile_image", "https://media.example/images/album-" + id + "-mobile.png");
        attributes.addProperty("icon", "https://media.example/images/album-" + id + ".png");
        attributes.add("type", a.get("type"));
        attributes.addProperty("published_at", published);
        attributes.addProperty("created_at", published.replace(' ', 'T') + ".000000Z");
        attributes.addProperty("released", LocalDate.parse(published.substring(0, 10)).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)));
        attributes.add("category_id", a.get("category_id"));
        attributes.add("permission_levels", a.get("permission_levels").deepCopy());
        JsonArray tracks = new JsonArray();
        int sequence = 0;
        for (JsonElement e : a.getAsJsonArray("tracks")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject ta = new JsonObject();
            ta.addProperty("album_id", id);
            ta.addProperty("sequence", ++sequence);
            ta.add("title", t.get("title"));
            ta.addProperty("description", "Part " + sequence + " of " + a.get("title").getAsString());
            ta.add("file_name", t.get("file_name"));
            ta.add("length", t.get("length"));
            ta.addProperty("created_at", published);
            if (user != null) addProgress(ta, user, t.get("id").getAsInt(), t.get("length").getAsString());
            tracks.add(resource(t.get("id").getAsInt(), "tracks", ta));
        }
        JsonArray files = new JsonArray();
        if (a.has("files"))
            for (JsonElement e : a.getAsJsonArray("files")) {
                JsonObject f = e.getAsJsonObject().deepCopy();
                int fileId = f.remove("id").getAsInt();
                files.add(resource(fileId, "files", f));
            }
        JsonObject relationships = new JsonObject();
        relationships.add("tracks", tracks);
        relationships.add("files", files);
        JsonObject out = resource(id, "albums", attributes);
        out.add("relationships", relationships);
        return out;
    }

    private static void addProgress(JsonObject attributes, JsonObject user, int trackId, String length) {
        JsonObject p = progress.get(user.get("email").getAsString().toLowerCase(Locale.ROOT) + "/" + trackId);
        int seconds = Math.max(1, seconds(length));
        int furthest = p == null ? 0 : p.get("furthest").getAsInt();
        int latest = p == null ? 0 : p.get("latest").getAsInt();
        boolean completed = p != null && p.get("completed").getAsBoolean();
        // Example: a length of 2:30 gives 150 s, and a furthest of 75 gives 75*100/150 = 50. A
        // completed flag forces 100, and the 1 s floor on seconds avoids dividing by zero for a
        // length of 0:00.
        attributes.addProperty("progress", completed ? 100 : Math.min(100, furthest * 100 / seconds));
        attributes.addProperty("progress_in_seconds", furthest);
        attributes.addProperty("latest_progress", Math.min(100, latest * 100 / seconds));
        attributes.addProperty("latest_progress_in_seconds", latest);
    }

    /** "mm:ss" or "h:mm:ss" to seconds. */
    static int seconds(String length) {
        int total = 0;
        // Each part shifts the total by 60, so 1:02:03 gives (1*60+2)*60+3 = 3723.
        for (String part : length.split(":")) total = total * 60 + Integer.parseInt(part.trim());
        return total;
    }

    private static JsonObject findTrack(int trackId) {
        for (JsonElement a : albums)
            for (JsonElement t : a.getAsJsonObject().getAsJsonArray("tracks"))
                if (t.getAsJsonObject().get("id").getAsInt() == trackId) return t.getAsJsonObject();
        return null;
    }

    // ---------------------------------------------------------------- what the app reports

    private static Reply countPlay(String token, Map<String, String> form) {
        if (userByToken(token) == null && !anonymous(token)) return error(401, "Unauthenticated.");
        int trackId = parseInt(form.get("track_id"), -1);
        if (findTrack(trackId) == null) return error(404, "No track " + form.get("track_id"));
        plays.merge(trackId, 1, Integer::sum);
        JsonObject out = new JsonObject();
        out.addProperty("track_id", trackId);
        out.addProperty("plays", plays.get(trackId));
        return ok(wrap(out));
    }

    private static Reply postProgress(String token, String body) {
        JsonObject user = userByToken(token);
        if (user == null) return error(401, "Unauthenticated.");
        JsonObject post = JsonParser.parseString(body).getAsJsonObject();
        int trackId = post.has("model_id") ? post.get("model_id").getAsInt() : -1;
        JsonObject track = findTrack(trackId);
        if (track == null) return error(404, "No track " + trackId);
        int position = (int) Double.parseDouble(post.get("progress").getAsString());
        String key = user.get("email").getAsString().toLowerCase(Locale.ROOT) + "/" + trackId;
        JsonObject p = progress.computeIfAbsent(key, k -> {
            JsonObject n = new JsonObject();
            n.addProperty("furthest", 0);
            n.addProperty("completed", false);
            return n;
        });
        p.addProperty("latest", position);
        p.addProperty("furthest", Math.max(position, p.get("furthest").getAsInt()));
        // completed can only turn on: a later post without is_completed=1 keeps it true. furthest
        // never shrinks, while latest follows every post.
        p.addProperty("completed", p.get("completed").getAsBoolean() || (post.has("is_completed") && post.get("is_completed").getAsInt() == 1));
        JsonObject record = post.deepCopy();
        record.add("email", user.get("email"));
        progressPosts.add(record);
        return ok(wrap(post));
    }

    private static Reply saveSession(String token, Map<String, String> form) {
        JsonObject user = userByToken(token);
        if (user == null) return error(401, "Unauthenticated.");
        String email = user.get("email").getAsString();
        if (failingSessions.contains(email.toLowerCase(Locale.ROOT))) return error(500, "Server Error");
        // The stored date is today in Sydney time, taken from the server clock; the form carries
        // no date.
        addSession(email, LocalDate.now(ZoneId.of("Australia/Sydney")).toString(), parseInt(form.get("calls"), 0),
                parseInt(form.get("connects"), 0), parseInt(form.get("bap"), 0), parseInt(form.get("map"), 0),
                parseInt(form.get("lap"), 0), parseInt(form.get("duration"), 0));
        List<JsonObject> list = sessions.get(email.toLowerCase(Locale.ROOT));
        return ok(wrap(list.get(list.size() - 1).deepCopy()));
    }

    /** Sums the user's sessions dated from..to inclusive; the app writes dates as y-M-d, unpadded. */
    private static Reply kpi(String token, String from, String to) {
        JsonObject user = userByToken(token);
        if (user == null) return error(401, "Unauthenticated.");
        lastKpiRange = new String[]{from, to};
        LocalDate start = date(from), end = date(to);
        if (start == null || end == null) return error(422, "Dates must be year-month-day.");
        int count = 0, calls = 0, connects = 0, bap = 0, map = 0, lap = 0;
        long duration = 0;
        for (JsonObject s : sessions.getOrDefault(user.get("email").getAsString().toLowerCase(Locale.ROOT), List.of())) {
            LocalDate d = LocalDate.parse(s.get("date").getAsString());
            if (d.isBefore(start) || d.isAfter(end)) continue;
            count++;
            calls += s.get("calls").getAsInt();
            connects += s.get("connects").getAsInt();
            bap += s.get("bap").getAsInt();
            map += s.get("map").getAsInt();
            lap += s.get("lap").getAsInt();
            duration += s.get("duration").getAsLong();
        }
        JsonObject appointments = new JsonObject();
        appointments.addProperty("bap", bap);
        appointments.addProperty("map", map);
        appointments.addProperty("lap", lap);
        JsonObject out = new JsonObject();
        out.addProperty("from", start.toString());
        out.addProperty("to", end.toString());
        out.addProperty("sessions", count);
        out.addProperty("calls", calls);
        out.addProperty("connects", connects);
        // Example: 3 connects out of 8 calls gives 37.5, which rounds to 38. Zero calls gives 0
        // instead of dividing by zero.
        out.addProperty("calls_ratio", calls == 0 ? 0 : Math.round(connects * 100f / calls));
        out.addProperty("duration", duration);
        out.add("appointments", appointments);
        return ok(wrap(out));
    }

    private static LocalDate date(String ymd) {
        String[] p = ymd.split("-");
        try {
            // Parts need no zero padding. A missing, non-numeric or out-of-range part gives null,
            // and the caller answers 422.
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Page "page" (from 1) of "size" items (default 10). */
    private static JsonArray page(JsonArray all, Map<String, String> query) {
        // page counts from 1: size=10 and page=2 give items 10 to 19, and values below 1 are
        // raised to 1. Search pages from 0 instead.
        int size = Math.max(1, parseInt(query.get("size"), 10));
        int page = Math.max(1, parseInt(query.get("page"), 1));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) out.add(all.get(i));
        return out;
    }

    private static JsonObject resource(int id, String type, JsonObject attributes) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("type", type);
        r.add("attributes", attributes);
        return r;
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    static Reply ok(JsonObject body) {
        return new Reply(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static int parseInt(String s, int fallback) {
        try {
            // Decimals are accepted and truncated, so 3.7 gives 3; null or unparsable text gives
            // the fallback.
            return s == null ? fallback : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without = maps to an empty value, and a repeated key keeps its last value.
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
