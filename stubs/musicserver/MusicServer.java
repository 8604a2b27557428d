// Stands in for the app's online music API (api.php): a small working replacement, with the data of data.json, for tests and the start command.
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicServer {

    private static final int PAGE_SIZE = 10;
    private static final String[] SONG_KEYS = {"id", "cat_id", "category_name", "mp3_artist", "mp3_title", "mp3_url",
            "mp3_description", "mp3_duration", "mp3_thumbnail_b", "mp3_thumbnail_s", "total_views", "total_download"};
    private static final String[] ALBUM_KEYS = {"aid", "album_name", "album_image", "album_image_thumb"};
    private static final String[] ARTIST_KEYS = {"id", "artist_name", "artist_image", "artist_image_thumb"};
    private static final String[] PLAYLIST_KEYS = {"pid", "playlist_name", "playlist_image", "playlist_image_thumb"};
    private static final String[] BANNER_KEYS = {"bid", "banner_title", "banner_sort_info", "banner_image"};

    /** The parts of every API request received, in order (tests read what the app sent). */
    public static final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** While true every API method answers "-1" (unauthorised), as the server does for an app it refuses. */
    public static volatile boolean refusing = false;

    private final JSONObject data;
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> suggestions = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] png = png();

    private MusicServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static MusicServer start() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs/musicserver/data.json")), StandardCharsets.UTF_8);
        try {
            return new MusicServer(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public String baseUrl() {
        return host() + "/api.php";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        String type;
        try {
            if (path.startsWith("/audio/")) {
                body = new byte[64];
                for (int i = 0; i < body.length; i++) {
                    body[i] = (byte) (i * 7);
                }
                type = "audio/mpeg";
            } else if (path.startsWith("/img/")) {
                body = png;
                type = "image/png";
            } else {
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                    request.write(buffer, 0, n);
                }
                body = answer(parts(exchange.getRequestHeaders().getFirst("Content-Type"), request.toByteArray())).toString().replace("{base}", host()).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // multipart/form-data: name -> text value (a file part is kept as its bytes read as ISO-8859-1)
    static Map<String, String> parts(String contentType, byte[] body) {
        Map<String, String> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            parts.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return parts;
    }

    private synchronized JSONObject answer(Map<String, String> request) throws Exception {
        requests.add(request);
        if (refusing) {
            return status("-1", "This app is not authorised");
        }
        String method = request.getOrDefault("method_name", "");
        int page = request.containsKey("page") ? Integer.parseInt(request.get("page")) : 1;
        String id = request.getOrDefault("id", "");
        String userId = request.getOrDefault("user_id", "");
        JSONObject item;
        switch (method) {
            case "app_details":
                return wrap(new JSONArray().put(data.getJSONObject("app_details")));
            case "home":
                return new JSONObject().put("ONLINE_MP3", home());
            case "all_songs":
                return wrap(page(songs(list("songs")), page));
            case "latest":
                List<JSONObject> latest = list("songs");
                Collections.sort(latest, Comparator.comparingInt((JSONObject s) -> number(s, "id")).reversed());
                return wrap(page(songs(latest), page));
            case "album_list":
                return wrap(page(pick(list("albums"), ALBUM_KEYS), page));
            case "artist_list":
                return wrap(page(pick(list("artists"), ARTIST_KEYS), page));
            case "playlist":
                return wrap(page(pick(list("playlists"), PLAYLIST_KEYS), page));
            case "song_search":
                return search(URLDecoder.decode(request.getOrDefault("search_text", ""), "UTF-8"), request.getOrDefault("type", ""), page);
            case "album_songs":
                item = find("albums", "aid", id);
                return item == null ? status("0", "Album not found") : wrap(page(songs(match("songs", "cat_id", id)), page));
            case "artist_songs":
                item = find("artists", "id", id);
                return item == null ? status("0", "Artist not found")
                        : wrap(page(songs(match("songs", "mp3_artist", item.getString("artist_name"))), page));
            case "playlist_songs":
                item = find("playlists", "pid", id);
                return item == null ? status("0", "Playlist not found") : wrap(page(songs(byIds(item.getJSONArray("songs"))), page));
            case "user_login":
                item = find("users", "email", request.getOrDefault("email", ""));
                if (item == null) {
                    return status("0", "Email not found");
                }
                if (!item.getString("password").equals(request.getOrDefault("password", ""))) {
                    return status("0", "Wrong password");
                }
                return wrap(new JSONArray().put(user(item).put("success", "1").put("msg", "Login successfully")));
            case "user_profile":
                item = find("users", "id", userId);
                return item == null ? status("0", "User not found")
                        : wrap(new JSONArray().put(user(item).put("success", "1").put("msg", "")));
            case "user_profile_update":
                return updateProfile(request);
            case "get_rating":
                if (find("songs", "id", id) == null) {
                    return status("0", "Song not found");
                }
                item = rating(id, userId);
                return wrap(new JSONArray().put(new JSONObject().put("success", "1").put("msg", "")
                        .put("user_rate", item == null ? "0" : item.getString("rate"))));
            case "song_rating":
                return rate(id, userId, request.getOrDefault("rate", ""));
            case "song_report":
                return feedback(reports, find("songs", "id", id) == null ? "Song not found" : null, userId, request, "Report sent, thank you");
            case "app_suggestion":
                return feedback(suggestions, null, userId, request, "Suggestion sent, thank you");
            case "song_view":
                return count(id, "total_views", "View counted");
            case "song_download":
                return count(id, "total_download", "Download counted");
            default:
                return status("0", "Unknown method " + method);
        }
    }

    private JSONObject home() throws JSONException {
        JSONArray banners = new JSONArray();
        for (JSONObject banner : list("banners")) {
            List<JSONObject> songs = byIds(banner.getJSONArray("songs"));
            banners.put(pick(banner, BANNER_KEYS).put("total_songs", String.valueOf(songs.size())).put("songs_list", page(songs(songs), 1)));
        }
        List<JSONObject> artists = list("artists");
        List<JSONObject> albums = list("albums");
        List<JSONObject> trending = list("songs");
        Collections.reverse(artists);
        Collections.reverse(albums);
        Collections.sort(trending, Comparator.comparingInt((JSONObject s) -> number(s, "total_views")).reversed());
        return new JSONObject().put("home_banner", banners)
                .put("latest_artist", page(pick(artists, ARTIST_KEYS), 1))
                .put("latest_album", page(pick(albums, ALBUM_KEYS), 1))
                .put("trending_songs", page(songs(trending), 1));
    }

    // every word of the search text is in the name, ignoring case
    private JSONObject search(String text, String type, int page) throws JSONException {
        String[] words = text.trim().toLowerCase().split("\\s+");
        List<JSONObject> albums = pick(found("albums", "album_name", words), ALBUM_KEYS);
        List<JSONObject> artists = pick(found("artists", "artist_name", words), ARTIST_KEYS);
        List<JSONObject> songs = songs(found("songs", "mp3_title", words));
        switch (type) {
            case "album":
                return wrap(page(albums, page));
            case "artist":
                return wrap(page(artists, page));
            case "songs":
                return wrap(page(songs, page));
            default:
                return new JSONObject().put("ONLINE_MP3", new JSONObject().put("search_album", page(albums, page))
                        .put("search_artist", page(artists, page)).put("search_songs", page(songs, page)));
        }
    }

    private List<JSONObject> found(String key, String field, String[] words) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : list(key)) {
            String name = item.getString(field).toLowerCase();
            boolean all = words.length > 0 && !words[0].isEmpty();
            for (String word : words) {
                all = all && name.contains(word);
            }
            if (all) {
                found.add(item);
            }
        }
        return found;
    }

    private JSONObject updateProfile(Map<String, String> request) throws JSONException {
        JSONObject user = find("users", "id", request.getOrDefault("user_id", ""));
        if (user == null) {
            return status("0", "User not found");
        }
        JSONObject owner = find("users", "email", request.getOrDefault("email", user.getString("email")));
        if (owner != null && owner != user) {
            return status("0", "Email already in use");
        }
        for (String field : new String[]{"name", "email", "password", "phone"}) {
            if (request.containsKey(field)) {
                user.put(field, request.get(field));
            }
        }
        return status("1", "Profile updated");
    }

    private JSONObject rate(String songId, String userId, String rate) throws JSONException {
        if (find("songs", "id", songId) == null) {
            return status("0", "Song not found");
        }
        if (find("users", "id", userId) == null) {
            return status("0", "User not found");
        }
        if (!rate.matches("[1-5]")) {
            return status("0", "Rate must be 1 to 5");
        }
        JSONObject rating = rating(songId, userId);
        if (rating == null) {
            rating = new JSONObject().put("song_id", songId).put("user_id", userId);
            data.getJSONArray("ratings").put(rating);
        }
        rating.put("rate", rate);
        JSONObject answer = status("1", "Thanks for rating");
        answer.getJSONArray("ONLINE_MP3").getJSONObject(0).put("rate_avg", rateAvg(songId));
        return answer;
    }

    private JSONObject feedback(List<JSONObject> store, String error, String userId, Map<String, String> request, String msg) throws JSONException {
        if (error != null) {
            return status("0", error);
        }
        if ((store != suggestions || !userId.isEmpty()) && find("users", "id", userId) == null) {
            return status("0", "User not found");
        }
        if (request.getOrDefault("message", "").isEmpty()) {
            return status("0", "Please write a message");
        }
        store.add(new JSONObject().put("id", request.getOrDefault("id", "")).put("user_id", userId)
                .put("title", request.getOrDefault("title", "")).put("message", request.get("message")));
        return status("1", msg);
    }

    private JSONObject count(String songId, String field, String msg) throws JSONException {
        JSONObject song = find("songs", "id", songId);
        if (song == null) {
            return status("0", "Song not found");
        }
        song.put(field, String.valueOf(number(song, field) + 1));
        JSONObject answer = status("1", msg);
        answer.getJSONArray("ONLINE_MP3").getJSONObject(0).put(field, song.getString(field));
        return answer;
    }

    private JSONObject rating(String songId, String userId) throws JSONException {
        for (JSONObject rating : list("ratings")) {
            if (rating.getString("song_id").equals(songId) && rating.getString("user_id").equals(userId)) {
                return rating;
            }
        }
        return null;
    }

    private String rateAvg(String songId) throws JSONException {
        List<JSONObject> ratings = match("ratings", "song_id", songId);
        int sum = 0;
        for (JSONObject rating : ratings) {
            sum += number(rating, "rate");
        }
        return ratings.isEmpty() ? "0" : String.valueOf(Math.round(sum / (double) ratings.size()));
    }

    private List<JSONObject> songs(List<JSONObject> songs) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject song : songs) {
            String id = song.getString("id");
            out.add(pick(song, SONG_KEYS).put("total_rate", String.valueOf(match("ratings", "song_id", id).size()))
                    .put("rate_avg", rateAvg(id)));
        }
        return out;
    }

    private JSONObject user(JSONObject user) throws JSONException {
        return new JSONObject().put("user_id", user.getString("id")).put("name", user.getString("name"))
                .put("email", user.getString("email")).put("phone", user.getString("phone"));
    }

    private List<JSONObject> list(String key) throws JSONException {
        JSONArray array = data.getJSONArray(key);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private List<JSONObject> match(String key, String field, String value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : list(key)) {
            if (item.getString(field).equals(value)) {
                found.add(item);
            }
        }
        return found;
    }

    private JSONObject find(String key, String field, String value) throws JSONException {
        List<JSONObject> found = match(key, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<JSONObject> byIds(JSONArray ids) throws JSONException {
        List<JSONObject> songs = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            songs.add(find("songs", "id", ids.getString(i)));
        }
        return songs;
    }

    private static JSONObject pick(JSONObject item, String[] keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            out.put(key, item.getString(key));
        }
        return out;
    }

    private static List<JSONObject> pick(List<JSONObject> items, String[] keys) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : items) {
            out.add(pick(item, keys));
        }
        return out;
    }

    private static JSONArray page(List<JSONObject> items, int page) {
        JSONArray array = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(items.size(), page * PAGE_SIZE); i++) {
            array.put(items.get(i));
        }
        return array;
    }

    private static int number(JSONObject item, String field) {
        return Integer.parseInt(item.optString(field, "0"));
    }

    private static JSONObject wrap(JSONArray array) throws JSONException {
        return new JSONObject().put("ONLINE_MP3", array);
    }

    private static JSONObject status(String success, String msg) throws JSONException {
        return wrap(new JSONArray().put(new JSONObject().put("success", success).put("msg", msg)));
    }

    // a 2x2 grey RGB PNG
    private static byte[] png() {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
                byte[] row = {0, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88};
                deflate.write(row);
                deflate.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(2).putInt(2).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(OutputStream out, String type, byte[] content) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        out.write(ByteBuffer.allocate(4).putInt(content.length).array());
        out.write(typeBytes);
        out.write(content);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
