// Stand-in for the SToPR cloud sync server the reader's CloudService calls: request and access tokens,
// the classroom login (Basic auth; the token comes back in the oauth_token/oauth_token_secret response
// headers), each user's fulfilled books with their thumbnail and fulfilment token, and per book the
// reading locations (one per device and app) and the annotations (merged by vector clock: an update
// that does not descend from the stored copy gets 409), with the _links (paths on this server) the
// program follows.
// Requests for a user's data must be OAuth1 HMAC-SHA1 signed by a consumer of data/cloud/consumers.txt
// with a token this server issued, or they get 401. Each error comes with a JSON body ({"error": ...}),
// as the server's do. Lists honour since, limit and skip. It keeps what
// it is sent in memory; classrooms come from data/cloud/classrooms.txt. An access token needs the
// request token's challenge signed with the user's activation certificate, which the licence stand-in
// never signs; issueToken stands for such an exchange done earlier on the device (tests only).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scribe.extractors.BaseStringExtractorImpl;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;
import org.scribe.services.HMACSha1SignatureService;
import org.scribe.utils.OAuthEncoder;

public class CloudServer {

    static final String AUTH = "/auth/";
    static final String BOOKS = "/books/fulfilled/";
    /** CloudService's classroom user namespace (name-based SHA-1 UUIDs of "classroom~student"). */
    private static final UUID CLASSROOM_NAMESPACE = UUID.fromString("a3b0c18e-5184-45eb-8de7-48395673edb1");
    /** CloudService's fulfilled book namespace (name-based SHA-1 UUIDs of "distributor&resource&user"). */
    static final UUID BOOK_NAMESPACE = UUID.fromString("b54ed53c-f53f-4095-bf1b-c8351f1eba62");
    private static final Pattern OAUTH_PARAM = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"");

    /** What a token stands for: the user and the device and app it was issued to. */
    private static class Grant {
        String user, secret, deviceId, deviceName, appId, appName;
    }

    private static class Book {
        JsonObject json;
        final Map<String, JsonObject> locations = new LinkedHashMap<>();
        final Map<String, JsonObject> annotations = new LinkedHashMap<>();
    }

    private final File dataDir;
    private final Map<String, String> consumers = new HashMap<>();
    /** classroom ID, then lower-case student name ("" for the teacher), to password. */
    private final Map<String, Map<String, String>> classrooms = new HashMap<>();
    private final Map<String, Grant> tokens = new HashMap<>();
    /** request_id to {user, challenge}. */
    private final Map<String, String[]> requests = new HashMap<>();
    /** user, then book UUID. */
    private final Map<String, Map<String, Book>> books = new HashMap<>();

    CloudServer(StubServer server) throws IOException {
        dataDir = new File(server.dataDir, "cloud");
        for (String[] c : server.dataLines("cloud/consumers.txt")) {
            consumers.put(c[0], c[1]);
        }
        for (String[] c : server.dataLines("cloud/classrooms.txt")) {
            classrooms.computeIfAbsent(c[0], k -> new HashMap<>()).put(c[1].toLowerCase(), c[2]);
        }
    }

    static boolean serves(String path) {
        return path.startsWith(AUTH) || path.startsWith(BOOKS);
    }

    /** Issues a token for the user on the given device and app, as an earlier token exchange did; returns {token, secret}. */
    public synchronized String[] issueToken(String user, String deviceId, String deviceName, String appId, String appName) {
        Grant grant = new Grant();
        grant.user = strip(user);
        grant.deviceId = deviceId;
        grant.deviceName = deviceName;
        grant.appId = appId;
        grant.appName = appName;
        grant.secret = UUID.randomUUID().toString().replace("-", "");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, grant);
        return new String[] { token, grant.secret };
    }

    /** The stored annotations of a user's book, as the server sends them. */
    public synchronized List<String> annotations(String user, String book) {
        return stored(user, book, true);
    }

    /** The stored reading locations of a user's book, as the server sends them. */
    public synchronized List<String> readingLocations(String user, String book) {
        return stored(user, book, false);
    }

    private List<String> stored(String user, String book, boolean annotations) {
        List<String> result = new ArrayList<>();
        Book b = books.getOrDefault(strip(user), new HashMap<>()).get(book);
        if (b != null) {
            (annotations ? b.annotations : b.locations).values().forEach(a -> result.add(a.toString()));
        }
        return result;
    }

    synchronized void handle(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        if (path.startsWith(AUTH)) {
            JsonObject body = readJson(ex);
            if (path.equals(AUTH + "request_token/") && method.equals("POST")) {
                requestToken(ex, body);
            } else if (path.equals(AUTH + "access_token/") && method.equals("POST")) {
                accessToken(ex, body);
            } else if (path.equals(AUTH + "login") && method.equals("POST")) {
                classroomLogin(ex, body);
            } else {
                StubServer.send(ex, 404, "application/json", "{\"error\":\"not found\"}");
            }
            return;
        }
        Grant grant = signedBy(ex);
        if (grant == null) {
            StubServer.send(ex, 401, "application/json", "{\"error\":\"Unauthorized.\"}");
            return;
        }
        Map<String, Book> shelf = books.computeIfAbsent(grant.user, k -> new LinkedHashMap<>());
        String[] parts = path.substring(BOOKS.length()).split("/", -1);
        Book book = shelf.get(parts[0]);
        if (parts[0].isEmpty()) {
            List<JsonObject> list = new ArrayList<>();
            for (Book b : shelf.values()) {
                JsonObject item = b.json.deepCopy();
                item.add("reading_locations", array(new ArrayList<>(b.locations.values())));
                list.add(item);
            }
            sendList(ex, "fulfilled_books", list, "modified");
        } else if (parts.length == 1 && method.equals("PUT")) {
            putBook(ex, grant, shelf, parts[0], readJson(ex));
        } else if (book == null) {
            StubServer.send(ex, 404, "application/json", "{\"error\":\"no such book\"}");
        } else if (parts.length == 1) {
            sendJson(ex, 200, book.json);
        } else if (parts[1].equals("thumbnail")) {
            File png = new File(dataDir, "thumbnails/" + strip(string(book.json, "resource")) + ".png");
            if (png.isFile()) {
                StubServer.send(ex, 200, "image/png", Files.readAllBytes(png.toPath()));
            } else {
                StubServer.send(ex, 404, "application/json", "{\"error\":\"no thumbnail\"}");
            }
        } else if (parts[1].equals("fulfillment_token")) {
            StubServer.send(ex, 200, "application/vnd.adobe.adept+xml", acsm(book.json).getBytes(StandardCharsets.UTF_8));
        } else if (parts[1].equals("reading_locations") && method.equals("POST")) {
            JsonObject location = readJson(ex);
            location.addProperty("device_id", grant.deviceId);
            location.addProperty("app_id", grant.appId);
            location.addProperty("device_name", grant.deviceName);
            location.addProperty("app_name", grant.appName);
            book.locations.put(grant.deviceId + "&" + grant.appId, location);
            sendJson(ex, 200, location);
        } else if (parts[1].equals("reading_locations")) {
            List<JsonObject> list = new ArrayList<>(book.locations.values());
            list.sort((a, b) -> Long.compare(date(b, "last_read_time"), date(a, "last_read_time")));
            sendList(ex, "reading_locations", list, "last_read_time");
        } else if (parts[1].equals("annotations") && parts.length == 3 && !parts[2].isEmpty()) {
            JsonObject stored = book.annotations.get(parts[2]);
            if (stored == null) {
                StubServer.send(ex, 404, "application/json", "{\"error\":\"no such annotation\"}");
            } else if (method.equals("PUT")) {
                putAnnotation(ex, grant, book, parts[0], stored, readJson(ex));
            } else {
                sendJson(ex, 200, stored);
            }
        } else if (parts[1].equals("annotations") && method.equals("POST")) {
            putAnnotation(ex, grant, book, parts[0], null, readJson(ex));
        } else if (parts[1].equals("annotations")) {
            sendList(ex, "annotations", new ArrayList<>(book.annotations.values()), "modified");
        } else {
            StubServer.send(ex, 404, "application/json", "{\"error\":\"not found\"}");
        }
    }

    private void requestToken(HttpExchange ex, JsonObject body) throws IOException {
        String user = strip(string(body, "user_uuid"));
        if (user.isEmpty()) {
            StubServer.send(ex, 400, "application/json", "{\"error\":\"user_uuid missing\"}");
            return;
        }
        byte[] challenge = new byte[32];
        new java.security.SecureRandom().nextBytes(challenge);
        String requestId = UUID.randomUUID().toString();
        String[] request = { user, Base64.getEncoder().encodeToString(challenge) };
        requests.put(requestId, request);
        JsonObject token = new JsonObject();
        token.addProperty("user_uuid", user);
        token.addProperty("request_id", requestId);
        token.addProperty("challenge", request[1]);
        token.add("modified", dateObject(System.currentTimeMillis()));
        sendJson(ex, 200, token);
    }

    /** Grants a token only for the challenge of an open request, signed with the user's certificate. */
    private void accessToken(HttpExchange ex, JsonObject body) throws IOException {
        String[] request = requests.remove(string(body, "request_id"));
        boolean signed = false;
        if (request != null && request[0].equals(strip(string(body, "user_uuid")))) {
            try {
                Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                        new java.io.ByteArrayInputStream(binary(body, "user_certificate")));
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initVerify(cert);
                signature.update(request[1].getBytes(StandardCharsets.UTF_8));
                signed = signature.verify(binary(body, "challenge_response"));
            } catch (Exception e) {
                signed = false;
            }
        }
        if (!signed) {
            StubServer.send(ex, 401, "application/json", "{\"error\":\"challenge not signed\"}");
            return;
        }
        sendJson(ex, 200, grantJson(request[0], body));
    }

    private void classroomLogin(HttpExchange ex, JsonObject body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            String[] name = pair[0].split("~", 2);
            String student = name.length > 1 ? name[1].toLowerCase() : "";
            Map<String, String> classroom = classrooms.get(name[0]);
            if (pair.length == 2 && classroom != null && pair[1].equals(classroom.get(student))) {
                user = nameUuid(CLASSROOM_NAMESPACE, student.isEmpty() ? name[0] : name[0] + "~" + student);
            }
        }
        if (user == null) {
            StubServer.send(ex, 401, "application/json", "{\"error\":\"Unauthorized.\"}");
            return;
        }
        JsonObject grant = grantJson(user, body);
        header(ex, "oauth_token", grant.get("token").getAsString());
        header(ex, "oauth_token_secret", grant.get("secret").getAsString());
        sendJson(ex, 200, grant);
    }

    /**
     * Sets a response header under exactly this name. The JDK server capitalises the names it is
     * given ("Oauth_token"), while the program looks the token headers up case-sensitively, as the
     * cloud server writes them ("oauth_token"); so the name goes into the header map as it is.
     */
    @SuppressWarnings("unchecked")
    private static void header(HttpExchange ex, String name, String value) {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, Headers.class.getDeclaredField("map"));
            ((Map<String, List<String>>) unsafeClass.getMethod("getObject", Object.class, long.class)
                    .invoke(unsafe, ex.getResponseHeaders(), offset)).put(name, new ArrayList<>(List.of(value)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject grantJson(String user, JsonObject body) {
        String[] token = issueToken(user, string(body, "device_id"), string(body, "device_name"),
                string(body, "app_id"), string(body, "app_name"));
        JsonObject json = new JsonObject();
        json.addProperty("user_uuid", user);
        json.addProperty("token", token[0]);
        json.addProperty("secret", token[1]);
        json.addProperty("realm", StubServer.url());
        return json;
    }

    private void putBook(HttpExchange ex, Grant grant, Map<String, Book> shelf, String uuid, JsonObject json) throws IOException {
        if (!grant.user.equals(strip(string(json, "user_uuid")))) {
            StubServer.send(ex, 403, "application/json", "{\"error\":\"book of another user\"}");
            return;
        }
        String self = BOOKS + uuid;
        JsonObject links = new JsonObject();
        links.add("self", href(self));
        links.add("thumbnail", href(self + "/thumbnail"));
        links.add("fulfillment_token", href(self + "/fulfillment_token"));
        links.add("reading_locations", href(self + "/reading_locations/"));
        links.add("annotations", href(self + "/annotations/"));
        json.addProperty("uuid", uuid);
        json.add("_links", links);
        json.add("modified", dateObject(System.currentTimeMillis()));
        json.remove("reading_locations");
        shelf.computeIfAbsent(uuid, k -> new Book()).json = json;
        sendJson(ex, 200, json);
    }

    /** Creates (stored == null) or updates an annotation; an update must descend from the stored vector clock. */
    private void putAnnotation(HttpExchange ex, Grant grant, Book book, String bookUuid, JsonObject stored, JsonObject json)
            throws IOException {
        if (stored != null && !descends(json.getAsJsonObject("vclock"), stored.getAsJsonObject("vclock"))) {
            StubServer.send(ex, 409, "application/json", "{\"error\":\"conflict\"}");
            return;
        }
        String uuid = stored != null ? string(stored, "uuid") : UUID.randomUUID().toString();
        json.addProperty("uuid", uuid);
        json.addProperty("book_uuid", bookUuid);
        json.addProperty("device_id", grant.deviceId);
        json.addProperty("device_name", grant.deviceName);
        json.addProperty("app_id", grant.appId);
        json.addProperty("app_name", grant.appName);
        json.add("modified", dateObject(System.currentTimeMillis()));
        JsonObject links = new JsonObject();
        links.add("self", href(BOOKS + bookUuid + "/annotations/" + uuid));
        json.add("_links", links);
        book.annotations.put(uuid, json);
        sendJson(ex, 200, json);
    }

    /** Whether the clock is equal to or later than the other in every key (a missing key counts as 0). */
    private static boolean descends(JsonObject clock, JsonObject other) {
        if (clock == null) {
            return false;
        }
        for (Map.Entry<String, JsonElement> e : other.entrySet()) {
            if (!clock.has(e.getKey()) || clock.get(e.getKey()).getAsLong() < e.getValue().getAsLong()) {
                return false;
            }
        }
        return true;
    }

    /** The grant of a request signed (OAuth1, HMAC-SHA1) with a known consumer and an issued token, or null. */
    private Grant signedBy(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> oauth = new HashMap<>();
        Matcher m = OAUTH_PARAM.matcher(header);
        while (m.find()) {
            oauth.put(m.group(1), OAuthEncoder.decode(m.group(2)));
        }
        Grant grant = tokens.get(oauth.get("oauth_token"));
        String consumerSecret = consumers.get(oauth.get("oauth_consumer_key"));
        String signature = oauth.remove("oauth_signature");
        if (grant == null || consumerSecret == null || signature == null
                || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            return null;
        }
        String uri = ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        OAuthRequest request = new OAuthRequest(Verb.valueOf(ex.getRequestMethod()),
                "http://" + ex.getRequestHeaders().getFirst("Host") + uri);
        oauth.forEach(request::addOAuthParameter);
        String expected = new HMACSha1SignatureService().getSignature(
                new BaseStringExtractorImpl().extract(request), consumerSecret, grant.secret);
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))
                ? grant : null;
    }

    /** Sends {name: [...]}: items of field dateField at or after since, then skip and limit applied. */
    private void sendList(HttpExchange ex, String name, List<JsonObject> items, String dateField) throws IOException {
        Map<String, String> params = StubServer.params(ex.getRequestURI().getRawQuery());
        long since = Long.parseLong(params.getOrDefault("since", "0"));
        int skip = Integer.parseInt(params.getOrDefault("skip", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", "0"));
        List<JsonObject> selected = new ArrayList<>();
        for (JsonObject item : items) {
            if (date(item, dateField) >= since) {
                selected.add(item);
            }
        }
        selected = selected.subList(Math.min(skip, selected.size()),
                limit > 0 ? Math.min(skip + limit, selected.size()) : selected.size());
        JsonObject json = new JsonObject();
        json.add(name, array(selected));
        sendJson(ex, 200, json);
    }

    private String acsm(JsonObject book) {
        JsonObject metadata = book.has("metadata") ? book.getAsJsonObject("metadata") : new JsonObject();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<fulfillmentToken fulfillmentType=\"buy\" auth=\"user\" xmlns=\"http://ns.adobe.com/adept\">\n"
                + "  <distributor>" + StubServer.xml(string(book, "distributor")) + "</distributor>\n"
                + "  <operatorURL>" + StubServer.xml(StubServer.url() + "/fulfillment/") + "</operatorURL>\n"
                + "  <transaction>" + StubServer.xml(string(book, "transaction")) + "</transaction>\n"
                + "  <resourceItemInfo>\n    <resource>" + StubServer.xml(string(book, "resource")) + "</resource>\n"
                + "    <metadata><dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + StubServer.xml(string(metadata, "title")) + "</dc:title></metadata>\n"
                + "  </resourceItemInfo>\n</fulfillmentToken>\n";
    }

    /** The name-based SHA-1 UUID that CloudService gives for this seed in this namespace. */
    static String nameUuid(UUID namespace, String seed) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(ByteBuffer.allocate(16).putLong(namespace.getMostSignificantBits())
                    .putLong(namespace.getLeastSignificantBits()).array());
            byte[] hash = sha1.digest(seed.getBytes(StandardCharsets.UTF_8));
            hash[6] = (byte) ((hash[6] & 0x0f) | 0x50);
            hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);
            ByteBuffer bits = ByteBuffer.wrap(hash, 0, 16);
            return new UUID(bits.getLong(), bits.getLong()).toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String strip(String uuid) {
        return uuid == null ? "" : uuid.startsWith("urn:uuid:") ? uuid.substring(9) : uuid;
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(StubServer.readAll(in), StandardCharsets.UTF_8);
            JsonElement json = body.trim().isEmpty() ? null : JsonParser.parseString(body);
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    private static byte[] binary(JsonObject json, String name) {
        return Base64.getDecoder().decode(json.getAsJsonObject(name).get("$binary").getAsString());
    }

    private static long date(JsonObject json, String name) {
        return json.has(name) ? json.getAsJsonObject(name).get("$date").getAsLong() : 0;
    }

    private static JsonObject dateObject(long millis) {
        JsonObject date = new JsonObject();
        date.addProperty("$date", millis);
        return date;
    }

    private static JsonObject href(String url) {
        JsonObject link = new JsonObject();
        link.addProperty("href", url);
        return link;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject json) throws IOException {
        StubServer.send(ex, status, "application/json", json.toString());
    }
}
