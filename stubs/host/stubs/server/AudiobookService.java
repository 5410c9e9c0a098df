// Stand-in for the audiobook service the audio engine and the audiobook download screen call: its audio
// API (sessions, audiobook metadata and lists, accounts, checkouts, audio key, playlist), the chapter
// files and covers, its listening API (keys, events), and the library platform's audiobook loan link,
// which checks the audiobook out for the logged-in library user. Audiobooks, chapters, accounts and the
// plain audio come from stubs/host/data/audio; a download asking for encryption gets the chapter as the
// engine reads it (per chunk a random 16-byte IV, then the chunk's AES/CFB8 ciphertext under the
// chapter key). It keeps the sessions, audio keys, checkouts and listened events it gives out or is
// sent, and checks the session and the signed URL of each request.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves every path that handles accepts through the synchronized handle, so requests run one at a
 * time and, after the constructor, the maps and lists below change only under this object's lock;
 * checkedOut and listenedEvents take the same lock to read them.
 */
public class AudiobookService {

    // Addresses as this build's resources name them (src/main/res/values/audiobook_values.xml).
    static final String API = "/v3/";
    static final String LISTENING_API = "/listening/v1/";
    // Addresses this service gives out itself.
    static final String FILES = "/audio/files/";
    static final String COVERS = "/audio/covers/";
    // The library platform's audiobook loan link (under a library's path), as the web store hands it on.
    static final String LOAN_LINK = "/opac/audiobook";

    /**
     * Default plaintext chunk for encrypted downloads when a request names no chunk_size;
     * content() always reports sizes at this chunk size.
     */
    static final int CHUNK_SIZE = 20480;
    /**
     * Fourteen days, 20160 minutes: the loan link always uses it, and an API checkout uses it when
     * it asks for no positive period.
     */
    static final int LOAN_MINUTES = 14 * 24 * 60;

    /**
     * One line of audio/accounts.txt; libraryId ties the account to a library, which is how
     * library session keys and the loan link find it.
     */
    private static class Account {
        String id, name, libraryId, consumerKey;
    }

    /**
     * part and number name the chapter in its file name; key is hex text that encrypt parses into
     * the AES key; audio is a whole WAV file, header included.
     */
    private static class Chapter {
        int part, number;
        String key;
        byte[] audio;
    }

    /**
     * licences is the count every account holds for this book; at 0 or below the book drops out of
     * licensed(). chapters keep the order of chapters.txt.
     */
    private static class Audiobook {
        String id, title, publisher, language, cover, description;
        String[] authors, narrators;
        int licences;
        List<Chapter> chapters = new ArrayList<>();
    }

    /**
     * user is the library user for loan-link checkouts and null for audio API checkouts; a null
     * checkinDate means the checkout is still live.
     */
    private static class Checkout {
        String id, audiobookId, accountId, consumerKey, user;
        Date checkoutDate, checkinDate, expirationDate;
        int loanMinutes;
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Audiobook> audiobooks = new LinkedHashMap<>();
    /**
     * Only keys made by createSession; library session keys are not stored but resolved through
     * server.library on each request.
     */
    private final Map<String, Account> sessions = new LinkedHashMap<>();
    /**
     * One hex audio key per session key, made on the first audioKey request and then kept, so
     * every later signature of that session uses the same key.
     */
    private final Map<String, String> audioKeys = new LinkedHashMap<>();
    /**
     * Keys given out by the listening API's keys route, each standing for the account of the
     * session that asked; posted events must carry one.
     */
    private final Map<String, Account> listeningKeys = new LinkedHashMap<>();
    /**
     * Never shrinks: checking in only sets checkinDate, which lets newCheckout number ids by list
     * size.
     */
    private final List<Checkout> checkouts = new ArrayList<>();
    private final List<JsonObject> listenedEvents = new ArrayList<>();

    /**
     * Reads accounts, then audiobooks, then chapters, by column position. Chapters must come last,
     * because each chapter line finds its audiobook by the id in its first column; an id with no
     * audiobook makes get return null and add throw NullPointerException.
     */
    AudiobookService(StubServer server) throws IOException {
        this.server = server;
        for (String[] a : server.dataLines("audio/accounts.txt")) {
            Account account = new Account();
            account.id = a[0];
            account.name = a[1];
            account.libraryId = a[2];
            account.consumerKey = a[3];
            accounts.put(account.id, account);
        }
        for (String[] b : server.dataLines("audio/audiobooks.txt")) {
            Audiobook book = new Audiobook();
            book.id = b[0];
            book.title = b[1];
            // Comma-separated with no trimming, so "Ada Quill,Bo Lee" gives two names and a space
            // after a comma stays in the next name.
            book.authors = b[2].split(",");
            book.narrators = b[3].split(",");
            book.publisher = b[4];
            book.language = b[5];
            book.licences = Integer.parseInt(b[6]);
            book.cover = b[7];
            book.description = b[8];
            audiobooks.put(book.id, book);
        }
        for (String[] c : server.dataLines("audio/chapters.txt")) {
            Chapter chapter = new Chapter();
            chapter.part = Integer.parseInt(c[1]);
            chapter.number = Integer.parseInt(c[2]);
            chapter.key = c[3];
            // Column five names the audio file relative to the data folder's audio directory; the
            // whole file is held in memory.
            chapter.audio = Files.readAllBytes(new File(server.dataDir, "audio/" + c[4]).toPath());
            audiobooks.get(c[0]).chapters.add(chapter);
        }
    }

    /** The audiobook service of the running stand-in server. */
    public static AudiobookService of(StubServer server) {
        return server.audiobooks;
    }

    /** The library platform's loan link of an audiobook, as the library's web pages give it. */
    public static String loanLink(String audiobookId) {
        // Built at the server root with no library path before it; handles still accepts it
        // because it matches the loan link by its ending.
        return StubServer.url() + LOAN_LINK + "?TIPO_AUDIO=1&action=download&id=" + audiobookId;
    }

    /** The title of an audiobook (for the library platform's loans page). */
    String title(String audiobookId) {
        return audiobooks.get(audiobookId).title;
    }

    /**
     * The service's own trees are matched by prefix; the loan link is matched by its ending
     * because on the library platform it sits under a library's own path.
     */
    static boolean handles(String path) {
        return path.startsWith(API) || path.startsWith(FILES) || path.startsWith(COVERS) || path.startsWith(LISTENING_API)
                || path.endsWith(LOAN_LINK);
    }

    /** Ids of the audiobooks the library user has checked out and not yet checked in. */
    public synchronized List<String> checkedOut(String libraryId, String user) {
        List<String> ids = new ArrayList<>();
        for (Checkout checkout : checkouts) {
            // API checkouts have a null user and never match; the library is found through the
            // checkout's account, not stored on the checkout.
            if (checkout.checkinDate == null && user.equals(checkout.user)
                    && libraryId.equals(accounts.get(checkout.accountId).libraryId)) {
                ids.add(checkout.audiobookId);
            }
        }
        return ids;
    }

    /** The listened events the listening API was sent, oldest first. */
    public synchronized List<JsonObject> listenedEvents() {
        // Copies under the lock, so the list the caller holds does not change as later events
        // arrive.
        return new ArrayList<>(listenedEvents);
    }

    synchronized void handle(HttpExchange ex, String path) throws IOException {
        // The loan link is tested first because it is matched by ending and its path may begin
        // with anything; every path left after the three prefix tests starts with API, since
        // handles let it in.
        if (path.endsWith(LOAN_LINK)) {
            loan(ex);
        } else if (path.startsWith(COVERS)) {
            Audiobook book = null;
            // Scans for the book whose cover file name follows COVERS; if two books share a cover
            // the last one wins, and the same file is served either way.
            for (Audiobook b : audiobooks.values()) {
                if (path.equals(COVERS + b.cover)) {
                    book = b;
                }
            }
            if (book == null) {
                error(ex, 404, "not_found", "No cover " + path);
            } else {
                // Always labelled image/png, whatever the cover file holds.
                StubServer.send(ex, 200, "image/png", Files.readAllBytes(new File(server.dataDir, "audio/" + book.cover).toPath()));
            }
        } else if (path.startsWith(FILES)) {
            chapterFile(ex, path.substring(FILES.length()));
        } else if (path.startsWith(LISTENING_API)) {
            listening(ex, path.substring(LISTENING_API.length()));
        } else {
            // The route is the path after the API prefix, such as "accounts/7/audiobooks".
            api(ex, path.substring(API.length()));
        }
    }

    // ---- the audio API ----

    private void api(HttpExchange ex, String route) throws IOException {
        String method = ex.getRequestMethod();
        Map<String, String> query = StubServer.params(ex.getRequestURI().getRawQuery());
        // Creating a session is the only route that needs no Session-Key, so it is handled before
        // the key check.
        if (route.equals("sessions") && method.equals("POST")) {
            createSession(ex);
            return;
        }
        Account account = account(ex.getRequestHeaders().getFirst("Session-Key"));
        if (account == null) {
            error(ex, 401, "unauthorized", "Unknown or missing Session-Key.");
            return;
        }
        // String.split drops trailing empty parts, so "accounts/7/" splits like "accounts/7".
        String[] parts = route.split("/");
        // Lists every audiobook, those without licences included; the per-account route lists only
        // licensed ones.
        if (route.equals("audiobooks")) {
            List<Audiobook> books = new ArrayList<>(audiobooks.values());
            contentList(ex, books, query);
        } else if (parts.length == 2 && parts[0].equals("audiobooks")) {
            Audiobook book = audiobooks.get(parts[1]);
            if (book == null) {
                error(ex, 404, "not_found", "No audiobook " + parts[1]);
            } else {
                sendJson(ex, 200, content(book));
            }
        } else if (parts[0].equals("accounts") && parts.length >= 2) {
            // The account in the path must be the session's own; a session for account 7 asking
            // for accounts/8 gets 403 even when account 8 exists.
            if (!account.id.equals(parts[1])) {
                error(ex, 403, "forbidden", "The session does not act for account " + parts[1]);
            } else if (parts.length == 2) {
                sendJson(ex, 200, accountJson(account));
            } else if (parts.length == 3 && parts[2].equals("audiobooks")) {
                contentList(ex, licensed(), query);
            } else if (parts.length == 4 && parts[2].equals("audiobooks") && licensed().contains(audiobooks.get(parts[3]))) {
                sendJson(ex, 200, content(audiobooks.get(parts[3])));
            } else {
                error(ex, 404, "not_found", "Not found " + route);
            }
        } else if (route.equals("audioKey")) {
            // The key is stored under the Session-Key header's text; chapterFile later looks it up
            // by the sid query parameter, so sid must carry that same session key.
            String session = ex.getRequestHeaders().getFirst("Session-Key");
            if (!audioKeys.containsKey(session)) {
                audioKeys.put(session, HexFormat.of().formatHex(randomBytes(16)));
            }
            JsonObject key = new JsonObject();
            key.addProperty("audio_key", audioKeys.get(session));
            // chapterFile does not check this date; it only puts the audio_date a request sends
            // into the signed message.
            key.addProperty("audio_date", isoDates().format(new Date()));
            sendJson(ex, 200, key);
        } else if (parts.length == 2 && parts[0].equals("playlist")) {
            playlist(ex, account, audiobooks.get(parts[1]), query);
        } else if (route.equals("checkouts") && method.equals("POST")) {
            checkout(ex, account);
        } else if (route.equals("checkouts")) {
            JsonArray list = new JsonArray();
            for (Checkout checkout : checkouts) {
                if (checkout.accountId.equals(account.id)) {
                    list.add(checkoutJson(checkout, engineDates()));
                }
            }
            sendJson(ex, 200, list);
        } else if (parts.length == 2 && parts[0].equals("checkouts") && method.equals("PUT")) {
            Checkout checkout = checkout(parts[1]);
            if (checkout == null || !checkout.accountId.equals(account.id)) {
                error(ex, 404, "not_found", "No checkout " + parts[1]);
            } else {
                // A second check-in keeps the first checkinDate and answers 200 again.
                if (checkout.checkinDate == null) {
                    checkout.checkinDate = new Date();
                }
                sendJson(ex, 200, checkoutJson(checkout, engineDates()));
            }
        } else {
            error(ex, 404, "not_found", "Not found " + route);
        }
    }

    /** Body {consumer_key, account_ids, restrictions}, sent with the partner's Api-Key. */
    private void createSession(HttpExchange ex) throws IOException {
        // The account is any listed id whose consumer key equals the body's; if several match, the
        // last in the list wins. Api-Key is only checked to be present and not empty.
        JsonObject body = body(ex);
        String apiKey = ex.getRequestHeaders().getFirst("Api-Key");
        Account account = null;
        if (body != null && body.has("account_ids") && body.has("consumer_key")) {
            for (JsonElement id : body.getAsJsonArray("account_ids")) {
                Account a = accounts.get(id.getAsString());
                if (a != null && a.consumerKey.equals(body.get("consumer_key").getAsString())) {
                    account = a;
                }
            }
        }
        if (apiKey == null || apiKey.isEmpty() || account == null) {
            error(ex, 401, "unauthorized", "Unknown consumer key or account, or no Api-Key.");
            return;
        }
        String key = UUID.randomUUID().toString();
        sessions.put(key, account);
        JsonObject session = new JsonObject();
        session.addProperty("session_key", key);
        sendJson(ex, 200, session);
    }

    /** The account a session key acts for: one this service gave out, or a library's audiobook session key. */
    private Account account(String sessionKey) {
        if (sessionKey == null) {
            return null;
        }
        if (sessions.containsKey(sessionKey)) {
            return sessions.get(sessionKey);
        }
        // Keys this service did not make go to the library platform; if it names no library
        // (null), no account's libraryId equals null, so the result is null.
        return accountOfLibrary(server.library.sessionKeyLibrary(sessionKey));
    }

    private Account accountOfLibrary(String libraryId) {
        // The first account in file order for that library wins.
        for (Account account : accounts.values()) {
            if (account.libraryId.equals(libraryId)) {
                return account;
            }
        }
        return null;
    }

    /** Every account holds licences for every audiobook whose licence count is above 0. */
    private List<Audiobook> licensed() {
        List<Audiobook> books = new ArrayList<>();
        for (Audiobook book : audiobooks.values()) {
            // Live checkouts do not lower the count here; accountJson reports them separately as
            // in_use_licenses.
            if (book.licences > 0) {
                books.add(book);
            }
        }
        return books;
    }

    /**
     * page counts from 1. match is a JSON object of field names and values, {"author":["Ada Quill"]}: an
     * audiobook is listed when each named field (a value or a list of values) holds one of the values.
     */
    private void contentList(HttpExchange ex, List<Audiobook> books, Map<String, String> query) throws IOException {
        // Default page size 20 and first page 1, read from the query as decimal numbers.
        int pageSize = query.containsKey("page_size") ? Integer.parseInt(query.get("page_size")) : 20;
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        JsonObject match = query.containsKey("match") ? JsonParser.parseString(query.get("match")).getAsJsonObject() : new JsonObject();
        List<JsonObject> found = new ArrayList<>();
        for (Audiobook book : books) {
            JsonObject content = content(book);
            if (matches(content, match)) {
                found.add(content);
            }
        }
        JsonArray list = new JsonArray();
        // Page p covers indexes (p-1)*size to p*size-1; page 2 of size 20 gives 20 to 39. A page
        // past the end gives an empty list, and so does page 0, whose start of -20 fails i >= 0 at
        // once.
        for (int i = (page - 1) * pageSize; i >= 0 && i < found.size() && i < page * pageSize; i++) {
            list.add(found.get(i));
        }
        sendJson(ex, 200, list);
    }

    /**
     * Every match field must hold, and within a field one listed value is enough. An array field
     * such as author is searched as it is, a primitive such as language is wrapped in a
     * one-element array, and a missing field matches nothing. Values compare by JSON equality, so
     * {"author":["Ada Quill","Bo"]} matches a book whose author array holds "Ada Quill".
     */
    private static boolean matches(JsonObject content, JsonObject match) {
        for (Map.Entry<String, JsonElement> field : match.entrySet()) {
            JsonElement held = content.get(field.getKey());
            JsonArray values = held != null && held.isJsonArray() ? held.getAsJsonArray() : new JsonArray();
            if (held != null && held.isJsonPrimitive()) {
                values.add(held);
            }
            boolean holds = false;
            for (JsonElement wanted : field.getValue().getAsJsonArray()) {
                holds |= values.contains(wanted);
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sizes and runtime are those of an encrypted download at the default chunk size, whatever
     * chunk size a later playlist request asks for.
     */
    private JsonObject content(Audiobook book) {
        JsonObject json = new JsonObject();
        json.addProperty("id", book.id);
        json.addProperty("title", book.title);
        json.add("author", strings(book.authors));
        json.add("narrator", strings(book.narrators));
        json.addProperty("publisher", book.publisher);
        json.addProperty("language", book.language);
        json.addProperty("description", book.description);
        json.addProperty("cover_url", StubServer.url() + COVERS + book.cover);
        json.addProperty("chapterized", true);
        JsonArray chapters = new JsonArray();
        long size = 0;
        long seconds = 0;
        for (Chapter chapter : book.chapters) {
            JsonObject c = chapterJson(chapter, CHUNK_SIZE);
            chapters.add(c);
            size += c.get("size").getAsLong();
            seconds += c.get("duration").getAsLong();
        }
        json.add("chapters", chapters);
        json.addProperty("actual_size", size);
        // Built from the sum of whole-second chapter durations: 3725 seconds gives 01:02:05.
        json.addProperty("runtime", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        return json;
    }

    /** Size is that of the download with this chunk size (0: unencrypted); duration in whole seconds. */
    private static JsonObject chapterJson(Chapter chapter, int chunkSize) {
        JsonObject json = new JsonObject();
        json.addProperty("part_number", chapter.part);
        json.addProperty("chapter_number", chapter.number);
        // Milliseconds divided by 1000, so a 10900 ms chapter counts as 10 seconds.
        json.addProperty("duration", wavMillis(chapter.audio) / 1000);
        long length = chapter.audio.length;
        // Adds one 16-byte IV per chunk, rounding the chunk count up: 50000 bytes at 20480 is 3
        // chunks, so 50048. This equals encrypt's output length, because CFB8 without padding
        // keeps each chunk's length.
        json.addProperty("size", chunkSize == 0 ? length : length + 16 * ((length + chunkSize - 1) / chunkSize));
        return json;
    }

    /** Length of a PCM WAV file's sound: its data size over its byte rate. */
    private static long wavMillis(byte[] wav) {
        // Reads the byte rate as the little-endian 32-bit field at offset 28 of a canonical WAV
        // header, and treats everything after a 44-byte header as sound. A byte rate of 176400
        // over 1764044 bytes gives 10000 ms.
        int byteRate = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
        return (wav.length - 44) * 1000L / byteRate;
    }

    private JsonObject accountJson(Account account) {
        JsonObject json = new JsonObject();
        // Sent as a JSON number, so account ids in the data must be decimal digits, or parseLong
        // throws.
        json.addProperty("id", Long.parseLong(account.id));
        json.addProperty("name", account.name);
        JsonArray licences = new JsonArray();
        for (Audiobook book : licensed()) {
            // Counts this account's live checkouts of the book; total_licenses stays the book's
            // own count.
            int inUse = 0;
            for (Checkout checkout : checkouts) {
                if (checkout.checkinDate == null && checkout.accountId.equals(account.id) && checkout.audiobookId.equals(book.id)) {
                    inUse++;
                }
            }
            JsonObject licence = new JsonObject();
            licence.addProperty("audiobook_id", book.id);
            licence.addProperty("total_licenses", book.licences);
            licence.addProperty("in_use_licenses", inUse);
            licences.add(licence);
        }
        json.add("licenses", licences);
        return json;
    }

    /** The chapters' paths and (for downloads) keys; only for a live checkout or an account holding licences. */
    private void playlist(HttpExchange ex, Account account, Audiobook book, Map<String, String> query) throws IOException {
        if (book == null) {
            error(ex, 404, "not_found", "No such audiobook.");
            return;
        }
        if (!mayListen(account, book, query.get("account_id"), query.get("checkout_id"))) {
            error(ex, 403, "forbidden", "No checkout or licence for this audiobook.");
            return;
        }
        boolean encrypted = "1".equals(query.get("encryption"));
        // Without encryption=1 the chunk size is 0, so chapterJson reports the plain file size and
        // chunk_size is ignored.
        int chunkSize = encrypted ? Integer.parseInt(query.getOrDefault("chunk_size", String.valueOf(CHUNK_SIZE))) : 0;
        JsonArray chapters = new JsonArray();
        for (Chapter chapter : book.chapters) {
            JsonObject c = chapterJson(chapter, chunkSize);
            // The name is "<id>-<part>-<number>.mp3" under the book's folder, which chapterFile
            // splits back into id, part and number; the bytes served are WAV despite the .mp3
            // name.
            c.addProperty("path", StubServer.url() + FILES + book.id + "/" + book.id + "-" + chapter.part + "-" + chapter.number + ".mp3");
            if (encrypted) {
                c.addProperty("key", chapter.key);
            }
            chapters.add(c);
        }
        JsonObject playlist = new JsonObject();
        playlist.add("playlist", chapters);
        sendJson(ex, 200, playlist);
    }

    private boolean mayListen(Account account, Audiobook book, String accountId, String checkoutId) {
        // A checkout_id, when sent, decides alone: it must be live, belong to the session's
        // account and be for this book, and account_id is then ignored. Otherwise account_id must
        // be the session's own and the book must be licensed.
        if (checkoutId != null) {
            Checkout checkout = checkout(checkoutId);
            return checkout != null && checkout.checkinDate == null && checkout.accountId.equals(account.id)
                    && checkout.audiobookId.equals(book.id);
        }
        return account.id.equals(accountId) && licensed().contains(book);
    }

    /** Body {account_id, consumer_key, audiobook_id, loan_period_minutes[, checkout_date]}. */
    private void checkout(HttpExchange ex, Account account) throws IOException {
        JsonObject body = body(ex);
        // The body must name a known audiobook plus the session account's own id and consumer key;
        // any mismatch gives 400.
        if (body == null || !body.has("audiobook_id") || !audiobooks.containsKey(body.get("audiobook_id").getAsString())
                || !body.has("consumer_key") || !account.consumerKey.equals(body.get("consumer_key").getAsString())
                || !body.has("account_id") || !account.id.equals(body.get("account_id").getAsString())) {
            error(ex, 400, "invalid_request", "A checkout needs this session's account and consumer key and a known audiobook.");
            return;
        }
        // A missing, null or non-positive loan_period_minutes falls back to LOAN_MINUTES.
        int minutes = body.has("loan_period_minutes") && !body.get("loan_period_minutes").isJsonNull()
                ? body.get("loan_period_minutes").getAsInt() : 0;
        // No library user is set, so checkedOut and the loan link never count this checkout.
        Checkout checkout = newCheckout(account, audiobooks.get(body.get("audiobook_id").getAsString()), null,
                minutes > 0 ? minutes : LOAN_MINUTES);
        sendJson(ex, 201, checkoutJson(checkout, engineDates()));
    }

    private Checkout newCheckout(Account account, Audiobook book, String user, int minutes) {
        Checkout checkout = new Checkout();
        // Ids run 1, 2, 3 from the list size; they stay unique because checkouts are never
        // removed.
        checkout.id = String.valueOf(checkouts.size() + 1);
        checkout.audiobookId = book.id;
        checkout.accountId = account.id;
        checkout.consumerKey = account.consumerKey;
        checkout.user = user;
        checkout.loanMinutes = minutes;
        checkout.checkoutDate = new Date();
        // Computed in long milliseconds: 20160 minutes puts expiry 1209600000 ms after the
        // checkout.
        checkout.expirationDate = new Date(checkout.checkoutDate.getTime() + minutes * 60000L);
        checkouts.add(checkout);
        return checkout;
    }

    private Checkout checkout(String id) {
        for (Checkout checkout : checkouts) {
            if (checkout.id.equals(id)) {
                return checkout;
            }
        }
        return null;
    }

    /**
     * The caller picks the date format: zoneless local time for the audio API, UTC for the loan
     * link.
     */
    private static JsonObject checkoutJson(Checkout checkout, SimpleDateFormat dates) {
        JsonObject json = new JsonObject();
        json.addProperty("id", checkout.id);
        json.addProperty("audiobook_id", checkout.audiobookId);
        json.addProperty("account_id", checkout.accountId);
        json.addProperty("consumer_key", checkout.consumerKey);
        json.addProperty("loan_period_minutes", checkout.loanMinutes);
        json.addProperty("checkout_date", dates.format(checkout.checkoutDate));
        json.addProperty("expiration_date", dates.format(checkout.expirationDate));
        if (checkout.checkinDate != null) {
            json.addProperty("checkin_date", dates.format(checkout.checkinDate));
        }
        return json;
    }

    /** The audio API's checkout dates: local time without a zone. */
    private static SimpleDateFormat engineDates() {
        // A new format on each call, in the JVM's default time zone, with no zone written.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    /** The loan link's dates and the audio key's date: UTC, ISO 8601. */
    private static SimpleDateFormat isoDates() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso;
    }

    // ---- the chapter files ----

    /**
     * name is "id/id-part-chapter.mp3"; the query carries signature, audio_date, sid, checkout_id or
     * account_id, encryption and chunk_size. The signature is Base64 of the hex HMAC-SHA1 of the file name
     * and audio_date under the audio key given to the session sid; it is read as sent, without decoding.
     */
    private void chapterFile(HttpExchange ex, String name) throws IOException {
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> query = StubServer.params(rawQuery);
        // For "42/42-1-3.mp3", the text after the first slash gives {"42","1","3"}; the audiobook
        // comes from the file name, not from the folder.
        String[] ids = name.substring(name.indexOf('/') + 1).replace(".mp3", "").split("-");
        Audiobook book = audiobooks.get(ids[0]);
        Chapter chapter = null;
        // Only a three-part name can match; fewer or more dashes leave chapter null and give 404
        // before any authorization check.
        for (int i = 0; book != null && ids.length == 3 && i < book.chapters.size(); i++) {
            Chapter c = book.chapters.get(i);
            if (String.valueOf(c.part).equals(ids[1]) && String.valueOf(c.number).equals(ids[2])) {
                chapter = c;
            }
        }
        // sid may also be a library session key, but that key has an audio key only if it asked
        // the audioKey route with the same text.
        Account account = account(query.get("sid"));
        String audioKey = audioKeys.get(query.get("sid"));
        if (chapter == null) {
            error(ex, 404, "not_found", "No chapter " + name);
        } else if (account == null || audioKey == null || query.get("audio_date") == null
                || !sign(name.substring(name.lastIndexOf('/') + 1) + query.get("audio_date"), audioKey).equals(rawParam(rawQuery, "signature"))) {
            error(ex, 401, "unauthorized", "Bad session or signature.");
        } else if (!mayListen(account, book, query.get("account_id"), query.get("checkout_id"))) {
            error(ex, 403, "forbidden", "No checkout or licence for this audiobook.");
        } else if ("1".equals(query.get("encryption"))) {
            // The chunk size must be the one the playlist request used, or the sizes reported
            // there will differ from this file.
            int chunkSize = Integer.parseInt(query.getOrDefault("chunk_size", String.valueOf(CHUNK_SIZE)));
            StubServer.send(ex, 200, "audio/wav", encrypt(chapter.audio, chapter.key, chunkSize));
        } else {
            StubServer.send(ex, 200, "audio/wav", chapter.audio);
        }
    }

    private static String sign(String message, String audioKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The HMAC key is the ASCII bytes of the audio key's hex text itself, not the bytes it
            // spells.
            mac.init(new SecretKeySpec(audioKey.getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
            String hex = HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.US_ASCII)));
            // The MAC is hex-encoded and that text is Base64-encoded: 20 MAC bytes give 40 hex
            // characters, then 56 Base64 characters.
            return Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String rawParam(String rawQuery, String name) {
        // A null query gives no pairs and so null; the first pair named exactly "name=" wins.
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private byte[] encrypt(byte[] plain, String hexKey, int chunkSize) {
        try {
            // The hex key's length picks AES-128, AES-192 or AES-256.
            SecretKeySpec key = new SecretKeySpec(HexFormat.of().parseHex(hexKey), "AES");
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Cuts the plaintext into chunks of chunkSize with a shorter last one. Each chunk gets
            // a fresh random IV, written before its ciphertext, so each chunk can be decrypted
            // alone. Empty audio gives an empty result.
            for (int offset = 0; offset < plain.length; offset += chunkSize) {
                byte[] iv = randomBytes(16);
                // Re-initializing for each chunk restarts the CFB state from that chunk's IV.
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                out.write(iv);
                out.write(cipher.doFinal(plain, offset, Math.min(chunkSize, plain.length - offset)));
            }
            return out.toByteArray();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    // ---- the listening API ----

    private void listening(HttpExchange ex, String route) throws IOException {
        if (route.equals("keys")) {
            // The session comes from the session_key query parameter, not a header; it may be a
            // service session or a library session key.
            Account account = account(StubServer.params(ex.getRequestURI().getRawQuery()).get("session_key"));
            if (account == null) {
                error(ex, 401, "unauthorized", "Unknown session_key.");
                return;
            }
            // Each call makes a new key, and earlier keys stay valid.
            String key = UUID.randomUUID().toString();
            listeningKeys.put(key, account);
            JsonObject json = new JsonObject();
            json.addProperty("partner_name", account.name);
            json.addProperty("key", key);
            sendJson(ex, 200, json);
        } else if (route.equals("events") && ex.getRequestMethod().equals("POST")) {
            // Events need a POST carrying a key from the keys route in the DAILYPLANET-KEY header.
            Account account = listeningKeys.get(ex.getRequestHeaders().getFirst("DAILYPLANET-KEY"));
            JsonObject body = body(ex);
            if (account == null || body == null || !body.has("events")) {
                error(ex, 401, "unauthorized", "Unknown DAILYPLANET-KEY or no events.");
                return;
            }
            for (JsonElement event : body.getAsJsonArray("events")) {
                // Stored as sent, in order of arrival.
                listenedEvents.add(event.getAsJsonObject());
            }
            sendJson(ex, 200, new JsonObject());
        } else {
            error(ex, 404, "not_found", "Not found " + route);
        }
    }

    // ---- the library platform's audiobook loan link ----

    /**
     * For the library user of the session cookie: checks the audiobook out (or finds the user's live
     * checkout) and answers {otk_loan_id, audiobook, checkout}; dates in UTC ISO 8601. A request without
     * a logged-in user or for an unknown audiobook gets a checkout with code invalid_request.
     */
    private void loan(HttpExchange ex) throws IOException {
        // The login array is read as [library id, user name], and null means no logged-in user for
        // the cookie.
        String[] login = server.library.loginSession(StubServer.cookie(ex, LibraryPlatform.SESSION_COOKIE));
        Audiobook book = audiobooks.get(StubServer.params(ex.getRequestURI().getRawQuery()).get("id"));
        Account account = login == null ? null : accountOfLibrary(login[0]);
        JsonObject json = new JsonObject();
        // The login is checked before the audiobook, so with both missing the message says a login
        // is required.
        if (account == null || book == null) {
            JsonObject refused = new JsonObject();
            refused.addProperty("code", "invalid_request");
            refused.addProperty("message", account == null ? "Login required." : "No such audiobook.");
            json.add("checkout", refused);
            sendJson(ex, 400, json);
            return;
        }
        Checkout checkout = null;
        for (Checkout c : checkouts) {
            // A repeat request while a checkout is live returns that checkout, so in_use_licenses
            // does not rise; if several match, the last one wins.
            if (c.checkinDate == null && login[1].equals(c.user) && c.accountId.equals(account.id) && c.audiobookId.equals(book.id)) {
                checkout = c;
            }
        }
        if (checkout == null) {
            checkout = newCheckout(account, book, login[1], LOAN_MINUTES);
        }
        // Sent as a number parsed from the checkout's decimal id.
        json.addProperty("otk_loan_id", Integer.parseInt(checkout.id));
        json.add("audiobook", content(book));
        json.add("checkout", checkoutJson(checkout, isoDates()));
        sendJson(ex, 200, json);
    }

    // ---- helpers ----

    private static JsonArray strings(String[] values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        // The whole body is read first; an empty or malformed body, or JSON that is not an object,
        // gives null, and callers answer that with 400 or 401.
        String text = new String(StubServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        try {
            JsonElement json = JsonParser.parseString(text);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The audio API's error body: {error_number, message, code}. */
    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        JsonObject json = new JsonObject();
        // error_number repeats the HTTP status, next to the text code.
        json.addProperty("error_number", status);
        json.addProperty("message", message);
        json.addProperty("code", code);
        sendJson(ex, status, json);
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        StubServer.send(ex, status, "application/json", json.toString());
    }
}
