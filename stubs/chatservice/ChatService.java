/*
 * Replacement of the artist's chat service (the REST API under rest_api/*.php that
 * rest/ServerManager posts JSON to), for runs and tests on this machine. It serves the data of a
 * seed file (stubs/seed.json by default) from 127.0.0.1, keeps what clients post in memory, and
 * serves the media, sample and album art files it names.
 */
package chatservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the seed JSON into in-memory maps of users, media items and posts, then answers JSON POSTs
 * under /rest_api/ by dispatching on the endpoint's file name, wrapping each answer in a header
 * whose status is 0, or 1 with an error list built from a Refusal. Every API and file request runs
 * under the instance lock, so the maps, the delete lists and nextId change one exchange at a time;
 * new posts and new media both draw from nextId, which starts above every seeded id. Deletes are
 * kept in append-only lists, and a client's delete_token is how many of them it has already seen.
 * start must run before root, stop or any request, since server is null until then.
 */
public class ChatService {

    /** Error codes, as the app's ServerErrors numbers them. */
    static final int ERR_MALFORMED_JSON = 1;
    static final int ERR_NOT_IMPLEMENTED = 3;
    static final int ERR_BAD_LOGIN = 31;
    static final int ERR_BAD_SESSION = 32;
    static final int ERR_BAD_API_KEY = 33;
    static final int ERR_NO_MORE_MESSAGES = 34;
    static final int ERR_NO_SUCH_MEDIA = 35;
    static final int ERR_NO_MORE_MEDIA = 36;
    static final int ERR_NO_PERMISSION = 37;
    static final int ERR_POST_CONTENT_INVALID = 38;
    static final int ERR_POST_MEDIA_TYPE_UNKNOWN = 39;
    static final int ERR_NO_PUBLIC_URL = 41;

    private static final String[] PERMISSIONS = {
            "see_media", "see_priv_msg", "post_public_msg", "post_priv_msg", "post_media" };

    /** A refused request: its code and description go into the header's error_messages. */
    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    static class Item {
        int id;
        String type;
        String message = "";
        boolean content;
        boolean privateOnly;
        byte[] full;
        byte[] preview;
    }

    static class Post {
        int id;
        String text;
        String time;
        boolean privateOnly;
        int mediaId;
        boolean deleted;
    }

    private final File base;
    private final JSONObject seed;
    private final String apiKey;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final TreeMap<Integer, Post> messages = new TreeMap<>();
    private final TreeMap<Integer, Item> media = new TreeMap<>();
    private final List<Integer> deletedMessages = new ArrayList<>();
    private final List<Integer> deletedMedia = new ArrayList<>();
    private final List<JSONObject> songs = new ArrayList<>();
    private HttpServer server;
    private int nextId;

    public ChatService(File seedFile) throws IOException, JSONException {
        base = seedFile.getAbsoluteFile().getParentFile();
        seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        apiKey = seed.getString("api_key");
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("username"), list.getJSONObject(i));
        }
        list = seed.getJSONArray("media");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            Item item = new Item();
            item.id = m.getInt("id");
            item.type = m.getString("type");
            item.message = m.optString("message");
            item.content = m.optBoolean("content");
            item.privateOnly = m.optBoolean("private");
            item.full = read(m.getString("file"));
            item.preview = m.has("preview") ? read(m.getString("preview")) : item.full;
            if (m.optBoolean("deleted")) {
                deletedMedia.add(item.id);
            } else {
                media.put(item.id, item);
            }
            nextId = Math.max(nextId, item.id);
        }
        list = seed.getJSONArray("messages");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            Post p = new Post();
            p.id = m.getInt("id");
            p.text = m.getString("text");
            p.time = m.getString("time");
            p.privateOnly = m.optBoolean("private");
            p.mediaId = m.optInt("media_id");
            p.deleted = m.optBoolean("deleted");
            messages.put(p.id, p);
            if (p.deleted) {
                deletedMessages.add(p.id);
            }
            nextId = Math.max(nextId, p.id);
        }
        list = seed.getJSONArray("songs");
        for (int i = 0; i < list.length(); i++) {
            songs.add(list.getJSONObject(i));
        }
    }

    /** Starts serving on a free port of 127.0.0.1. */
    public ChatService start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest_api/", this::answerApi);
        server.createContext("/files/", this::answerFile);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The artist deletes an item: content_list.php then sends its id among the deletes. */
    public synchronized void deleteMedia(int id) {
        if (media.remove(id) != null) {
            deletedMedia.add(id);
        }
    }

    /** The server root, as the app's language_room.server setting takes it. */
    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(base, path).toPath());
    }

    // ------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------

    private void answerApi(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/rest_api/".length());
        JSONObject response = new JSONObject();
        JSONObject header = new JSONObject();
        try {
            JSONObject request;
            try {
                request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Refusal(ERR_MALFORMED_JSON, "Malformed JSON");
            }
            JSONObject head = request.optJSONObject("header");
            if (head == null || !apiKey.equals(head.optString("api_key"))) {
                throw new Refusal(ERR_BAD_API_KEY, "Unknown API key");
            }
            synchronized (this) {
                answer(endpoint, request, head.optString("session_key"), response);
            }
            header.put("status", 0);
        } catch (Refusal r) {
            response = new JSONObject();
            try {
                JSONObject error = new JSONObject();
                error.put("error_code", r.code);
                error.put("error_description", r.getMessage());
                header.put("status", 1);
                header.put("error_messages", new JSONArray().put(error));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try {
            response.put("header", header);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Serves /files/media/ID, /files/sample/ID, /files/art/ID and /files/message/ID. */
    private void answerFile(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        String type = "application/octet-stream";
        if (parts.length == 4) {
            synchronized (this) {
                try {
                    int id = Integer.parseInt(parts[3]);
                    if (parts[2].equals("media") && media.containsKey(id)) {
                        body = media.get(id).full;
                    } else if (parts[2].equals("message") && messages.containsKey(id) && !messages.get(id).deleted
                            && !messages.get(id).privateOnly) {
                        body = ("<html><body><p>" + messages.get(id).text.replace("&", "&amp;").replace("<", "&lt;")
                                + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                        type = "text/html";
                    } else if (parts[2].equals("sample") || parts[2].equals("art")) {
                        for (JSONObject song : songs) {
                            if (song.getInt("id") == id) {
                                body = read(song.getString(parts[2].equals("art") ? "album_art" : "sample"));
                            }
                        }
                    }
                } catch (NumberFormatException | JSONException e) {
                    body = null;
                }
            }
        }
        if (body == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, type, body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ------------------------------------------------------------------------
    // Endpoints
    // ------------------------------------------------------------------------

    private void answer(String endpoint, JSONObject request, String sessionKey, JSONObject response)
            throws Refusal, JSONException, IOException {
        JSONObject user = sessions.get(sessionKey);
        switch (endpoint) {
        case "login.php":
            login(request, response);
            break;
        case "logout.php":
            if (sessions.remove(sessionKey) == null) {
                throw new Refusal(ERR_BAD_SESSION, "Not logged in");
            }
            break;
        case "messages.php":
            messages(request, allowed(user, "see_priv_msg"), response);
            break;
        case "media.php":
            Item item = media.get(request.getInt("requested_id"));
            if (item == null) {
                throw new Refusal(ERR_NO_SUCH_MEDIA, "No such media");
            }
            if (item.privateOnly) {
                need(user, "see_priv_msg");
            }
            boolean stream = item.type.equals("MOVIE") || item.type.equals("AUDIO");
            byte[] bytes = stream ? new byte[0] : request.getString("size").equals("PREVIEW") ? item.preview : item.full;
            response.put("media", Base64.getMimeEncoder().encodeToString(bytes));
            response.put("media_type", item.type);
            response.put("message", encode(item.message));
            response.put("is_content", item.content ? "YES" : "NO");
            response.put("is_private", item.privateOnly ? "YES" : "NO");
            break;
        case "content_list.php":
            contentList(request, response);
            break;
        case "content_url.php":
            item = media.get(request.getInt("media_id"));
            if (item == null || !(item.type.equals("MOVIE") || item.type.equals("AUDIO"))) {
                throw new Refusal(ERR_NO_PUBLIC_URL, "No public URL for this media");
            }
            response.put("url", root() + "/files/media/" + item.id);
            break;
        case "message_url.php":
            Post post = messages.get(request.getInt("message_id"));
            if (post == null || post.deleted || post.privateOnly) {
                throw new Refusal(ERR_NO_PUBLIC_URL, "No public URL for this message");
            }
            response.put("url", root() + "/files/message/" + post.id);
            break;
        case "post_message.php":
            postMessage(request, user, response);
            break;
        case "post_media.php":
            need(user, "post_media");
            int id = storeMedia(request.optString("media"), request.optString("media_type"), true);
            media.get(id).message = new String(Base64.getMimeDecoder().decode(request.optString("message")), StandardCharsets.UTF_8);
            response.put("media_id", id);
            break;
        case "mobile_assets.php":
            JSONObject assets = seed.getJSONObject("assets");
            for (String key : new String[] { "headshot", "about_portrait", "about_landscape", "splash_portrait", "splash_landscape" }) {
                response.put(key, assets.optInt(key));
            }
            response.put("twitter_handle", assets.optString("twitter_handle"));
            response.put("merchant_site_address", encode(assets.optString("merchant_site_address")));
            break;
        case "event_list.php":
            JSONArray events = new JSONArray();
            JSONArray seeded = seed.getJSONArray("events");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject e = seeded.getJSONObject(i);
                JSONObject out = new JSONObject();
                for (String key : new String[] { "name", "location", "date", "ticket_price", "age_limit", "ticket_link", "venue_link" }) {
                    out.put(key, encode(e.optString(key)));
                }
                events.put(out);
            }
            response.put("events", events);
            break;
        case "amazon_music.php":
            JSONArray list = new JSONArray();
            for (JSONObject song : songs) {
                JSONObject out = new JSONObject();
                out.put("id", song.getInt("id"));
                out.put("price", song.getDouble("price"));
                out.put("name", encode(song.getString("name")));
                out.put("amazon_id", encode(song.getString("amazon_id")));
                out.put("purchase_url", encode(song.getString("purchase_url")));
                out.put("preview_url", encode(root() + "/files/sample/" + song.getInt("id")));
                out.put("album_art_url", encode(root() + "/files/art/" + song.getInt("id")));
                list.put(out);
            }
            response.put("songs", list);
            break;
        default:
            throw new Refusal(ERR_NOT_IMPLEMENTED, "Not implemented: " + endpoint);
        }
    }

    private void login(JSONObject request, JSONObject response) throws Refusal, JSONException {
        JSONObject user = users.get(request.optString("username"));
        boolean ok = false;
        if (user != null) {
            try {
                // The app sends the MD5 of the password as 32 hex digits.
                byte[] digest = MessageDigest.getInstance("MD5").digest(user.getString("password").getBytes(StandardCharsets.UTF_8));
                ok = String.format("%032x", new BigInteger(1, digest)).equals(request.optString("password"));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!ok) {
            throw new Refusal(ERR_BAD_LOGIN, "Wrong user name or password");
        }
        String key = UUID.randomUUID().toString();
        sessions.put(key, user);
        response.put("session_key", key);
        response.put("session_timeout", seed.optInt("session_timeout", 3600));
        for (String permission : PERMISSIONS) {
            response.put(permission, allowed(user, permission) ? "ALLOW" : "DENY");
        }
    }

    private static boolean allowed(JSONObject user, String permission) {
        JSONArray allow = user == null ? null : user.optJSONArray("allow");
        for (int i = 0; allow != null && i < allow.length(); i++) {
            if (permission.equals(allow.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static void need(JSONObject user, String permission) throws Refusal {
        if (user == null) {
            throw new Refusal(ERR_BAD_SESSION, "Not logged in");
        }
        if (!allowed(user, permission)) {
            throw new Refusal(ERR_NO_PERMISSION, "Not allowed");
        }
    }

    /**
     * The deletes after the client's token (the count of deletes it has seen) and the new token;
     * answers whether there were any.
     */
    private static boolean putDeletes(JSONObject request, List<Integer> deleted, JSONObject response) throws JSONException {
        int seen;
        try {
            seen = Integer.parseInt(request.optString("delete_token", "0"));
        } catch (NumberFormatException e) {
            seen = 0;
        }
        JSONArray deletes = new JSONArray();
        for (int i = Math.max(0, seen); i < deleted.size(); i++) {
            deletes.put(deleted.get(i));
        }
        response.put("deletes", deletes);
        response.put("delete_token", Integer.toString(deleted.size()));
        return deletes.length() > 0;
    }

    private void messages(JSONObject request, boolean seePrivate, JSONObject response) throws Refusal, JSONException {
        String[] last = request.getString("last_id").split(":");
        int lastPublic = Integer.parseInt(last[0]);
        int lastPrivate = last.length > 1 ? Integer.parseInt(last[1]) : 0;
        boolean forward = !request.optString("direction").equals("R");
        int window = request.optInt("window_size", 20);

        JSONArray list = new JSONArray();
        for (Post p : forward ? messages.values() : messages.descendingMap().values()) {
            int from = p.privateOnly ? lastPrivate : lastPublic;
            if (list.length() == window || p.deleted || (p.privateOnly && !seePrivate)
                    || (forward ? p.id <= from : p.id >= from)) {
                continue;
            }
            JSONObject m = new JSONObject();
            m.put("id", p.id);
            m.put("payload", encode(p.text));
            m.put("time_stamp", p.time);
            m.put("is_private", p.privateOnly ? "YES" : "NO");
            m.put("media_id", p.mediaId);
            list.put(m);
        }
        if (!putDeletes(request, deletedMessages, response) && list.length() == 0) {
            throw new Refusal(ERR_NO_MORE_MESSAGES, "No new messages");
        }
        response.put("messages", list);
    }

    private void contentList(JSONObject request, JSONObject response) throws Refusal, JSONException {
        int lastId = request.getInt("last_id");
        boolean forward = request.optString("direction").equals("F");
        int window = request.optInt("window_size", 20);
        JSONArray ids = new JSONArray();
        for (Item item : forward ? media.values() : media.descendingMap().values()) {
            if (item.content && ids.length() < window && (forward ? item.id > lastId : item.id < lastId)) {
                ids.put(item.id);
            }
        }
        if (!putDeletes(request, deletedMedia, response) && ids.length() == 0) {
            throw new Refusal(ERR_NO_MORE_MEDIA, "No more media that way");
        }
        response.put("id_list", ids);
    }

    private void postMessage(JSONObject request, JSONObject user, JSONObject response) throws Refusal, JSONException {
        boolean isPrivate = request.optString("mode").equals("PRIVATE");
        need(user, isPrivate ? "post_priv_msg" : "post_public_msg");
        String text = new String(Base64.getMimeDecoder().decode(request.optString("message")), StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) {
            throw new Refusal(ERR_POST_CONTENT_INVALID, "Empty message");
        }
        Post p = new Post();
        p.text = text;
        p.privateOnly = isPrivate;
        p.time = new SimpleDateFormat("h:mm a").format(new Date());
        if (request.has("media")) {
            p.mediaId = storeMedia(request.getString("media"), "JPEG", false);
        }
        p.id = ++nextId;
        messages.put(p.id, p);
        response.put("message_id", p.id);
        response.put("media_id", p.mediaId);
    }

    private int storeMedia(String data, String type, boolean content) throws Refusal {
        if (!type.equals("JPEG") && !type.equals("PNG")) {
            throw new Refusal(ERR_POST_MEDIA_TYPE_UNKNOWN, "Unknown media type " + type);
        }
        byte[] bytes = Base64.getMimeDecoder().decode(data);
        if (bytes.length == 0) {
            throw new Refusal(ERR_POST_CONTENT_INVALID, "Empty media");
        }
        Item item = new Item();
        item.id = ++nextId;
        item.type = type;
        item.content = content;
        item.full = bytes;
        item.preview = bytes;
        media.put(item.id, item);
        return item.id;
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
