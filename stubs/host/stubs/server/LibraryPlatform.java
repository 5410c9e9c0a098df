// Stand-in for the library platform the reader program logs in to (libraries and partner libraries,
// credential fields, login with a JSESSIONID session, active loans, the OPAC pages with their
// registration, book files, ACSM loan tokens, the online reader, the audiobook session key and loan
// return). Libraries, users, loans (of book files, audiobooks, and books read online) and books come
// from stubs/host/data (libraries.txt, users.txt, books.txt, books/) and from what tests add; a
// library whose path is empty is served at the server root, the others under their path.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class LibraryPlatform {

    // Paths as the program's resources name them (src/main/res/values/settings.xml).
    static final String LIBRARIES_API = "/api/libraries";
    static final String PARTNER_LIBRARIES_API = "/api/partnerlibraries";
    static final String CREDENTIALS_API = "/api/credentials";
    static final String LOGIN_PATH = "/opac/rest/v1/login";
    static final String ACTIVE_LOANS_PATH = "/opac/rest/v1/LoanService/activeLoans";
    // Paths the program's code builds itself.
    static final String OPAC = "/opac/";
    static final String LOAN_SERVICE = "/opac/rest/v1/LoanService/";
    static final String SESSION_KEY = LOAN_SERVICE + "quanerel/session-key/";
    static final String RETURN_LOAN = LOAN_SERVICE + "Return_Loan";
    static final String FILES = "/files/";
    static final String RESTRICTED_FILES = "/restrictedFiles/";
    static final String FULFILLMENT = "/fulfillment/";
    static final String REGISTER = OPAC + "register";
    // The online reader: the web store opens links to a host named so in its reader screen.
    static final String ONLINE_READER = "/nubereader/";
    static final String ONLINE_READER_HOST = "nubereader.localhost";

    static final String SESSION_COOKIE = "JSESSIONID";

    private static class Library {
        String id, name, path, partnerOf;
        String[] appsId, credentials;
        Map<String, String> passwords = new LinkedHashMap<>();
        // The licence server's user id that a user's loans were fulfilled to on an earlier activation.
        Map<String, String> drmUsers = new LinkedHashMap<>();
    }

    private static class Book {
        String file, resourceId, title;
        boolean restricted;
    }

    private static class Loan {
        String id, libraryId, user, audiobookId;
        Book book;
        boolean online;
    }

    private static class Session {
        String libraryId, user;

        Session(String libraryId, String user) {
            this.libraryId = libraryId;
            this.user = user;
        }
    }

    private final StubServer server;
    private final Map<String, Library> libraries = new LinkedHashMap<>();
    private final Map<String, Book> books = new LinkedHashMap<>();
    private final List<Loan> loans = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Session> sessionKeys = new LinkedHashMap<>();
    private int lastLoanId;

    LibraryPlatform(StubServer server) throws IOException {
        this.server = server;
        for (String[] l : server.dataLines("libraries.txt")) {
            Library library = new Library();
            library.id = l[0];
            library.name = l[1];
            library.path = l[2];
            library.appsId = l[3].split(",");
            library.partnerOf = l[4];
            library.credentials = l[5].isEmpty() ? new String[0] : l[5].split(",");
            libraries.put(library.id, library);
        }
        for (String[] b : server.dataLines("books.txt")) {
            Book book = new Book();
            book.file = b[0];
            book.resourceId = b[1];
            book.title = b[2];
            book.restricted = "restricted".equals(b[3]);
            books.put(book.file, book);
        }
        for (String[] u : server.dataLines("users.txt")) {
            addUser(u[0], u[1], u[2]);
            for (String file : u[3].split(",")) {
                if (!file.isEmpty()) {
                    addLoan(u[0], u[1], file);
                }
            }
            for (String audiobookId : u[4].split(",")) {
                if (!audiobookId.isEmpty()) {
                    newLoan(u[0], u[1], null).audiobookId = audiobookId;
                }
            }
            for (String file : u[5].split(",")) {
                if (!file.isEmpty()) {
                    newLoan(u[0], u[1], books.get(file)).online = true;
                }
            }
            if (!u[6].isEmpty()) {
                library(u[0]).drmUsers.put(u[1], u[6]);
            }
        }
    }

    synchronized void addUser(String libraryId, String user, String password) {
        library(libraryId).passwords.put(user, password);
    }

    synchronized String addLoan(String libraryId, String user, String bookFile) {
        if (!library(libraryId).passwords.containsKey(user) || !books.containsKey(bookFile)) {
            throw new IllegalArgumentException("no user " + user + " at " + libraryId + " or no book " + bookFile);
        }
        return newLoan(libraryId, user, books.get(bookFile)).id;
    }

    private Loan newLoan(String libraryId, String user, Book book) {
        Loan loan = new Loan();
        loan.id = String.valueOf(++lastLoanId);
        loan.libraryId = libraryId;
        loan.user = user;
        loan.book = book;
        loans.add(loan);
        return loan;
    }

    synchronized List<String> loans(String libraryId, String user) {
        List<String> ids = new ArrayList<>();
        for (Loan loan : loansOf(libraryId, user)) {
            ids.add(loan.id);
        }
        return ids;
    }

    /** The library an audiobook session key was given out at, or null (for the audiobook service). */
    synchronized String sessionKeyLibrary(String key) {
        Session session = sessionKeys.get(key);
        return session == null ? null : session.libraryId;
    }

    /** The library and user of a login session cookie, or null (for the audiobook service). */
    synchronized String[] loginSession(String cookie) {
        Session session = sessions.get(cookie);
        return session == null ? null : new String[] { session.libraryId, session.user };
    }

    private Library library(String libraryId) {
        Library library = libraries.get(libraryId);
        if (library == null) {
            throw new IllegalArgumentException("no library " + libraryId);
        }
        return library;
    }

    private List<Loan> loansOf(String libraryId, String user) {
        List<Loan> result = new ArrayList<>();
        for (Loan loan : loans) {
            if (loan.libraryId.equals(libraryId) && loan.user.equals(user)) {
                result.add(loan);
            }
        }
        return result;
    }

    private String baseUrl(Library library) {
        return StubServer.url() + library.path;
    }

    synchronized void handle(HttpExchange ex, String path) throws IOException {
        if (path.equals(LIBRARIES_API)) {
            send(ex, 200, "application/json", librariesJson(false));
            return;
        } else if (path.equals(PARTNER_LIBRARIES_API)) {
            send(ex, 200, "application/json", librariesJson(true));
            return;
        } else if (path.equals(CREDENTIALS_API)) {
            send(ex, 200, "application/json", credentialsJson());
            return;
        }
        // The library is the one whose path starts the request path (the longest such path).
        Library library = null;
        for (Library l : libraries.values()) {
            if (path.startsWith(l.path + "/") && (library == null || l.path.length() > library.path.length())) {
                library = l;
            }
        }
        if (library == null) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String route = path.substring(library.path.length());
        Session session = sessions.get(StubServer.cookie(ex, SESSION_COOKIE));
        if (session != null && !session.libraryId.equals(library.id)) {
            session = null;
        }
        if (route.equals(LOGIN_PATH)) {
            logIn(ex, library);
        } else if (route.equals(ACTIVE_LOANS_PATH)) {
            activeLoans(ex, library, session);
        } else if (route.equals(OPAC) || route.equals("/opac")) {
            opac(ex, library, session);
        } else if (route.equals(REGISTER) && "POST".equals(ex.getRequestMethod())) {
            register(ex, library);
        } else if (route.startsWith(ONLINE_READER)) {
            onlineReader(ex, route.substring(ONLINE_READER.length()));
        } else if (route.startsWith(SESSION_KEY)) {
            sessionKey(ex, library, session, route.substring(SESSION_KEY.length()));
        } else if (route.equals(RETURN_LOAN)) {
            returnLoan(ex, session, StubServer.params(ex).get("loanId"));
        } else if (route.startsWith(FILES)) {
            bookFile(ex, route.substring(FILES.length()), false);
        } else if (route.startsWith(RESTRICTED_FILES)) {
            if (session == null) {
                send(ex, 401, "text/plain", "Login required");
            } else {
                bookFile(ex, route.substring(RESTRICTED_FILES.length()), true);
            }
        } else if (route.startsWith(FULFILLMENT) && route.endsWith(".acsm")) {
            fulfillment(ex, library, route.substring(FULFILLMENT.length(), route.length() - ".acsm".length()));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private String librariesJson(boolean partners) {
        StringBuilder json = new StringBuilder("[");
        for (Library l : libraries.values()) {
            if (l.partnerOf.isEmpty() == partners) {
                continue;
            }
            json.append(json.length() > 1 ? "," : "").append("{\"clientId\":").append(StubServer.json(l.id))
                    .append(",\"name\":").append(StubServer.json(l.name))
                    .append(",\"url\":").append(StubServer.json(baseUrl(l)))
                    .append(",\"appsId\":[");
            for (int i = 0; i < l.appsId.length; i++) {
                json.append(i > 0 ? "," : "").append(StubServer.json(l.appsId[i]));
            }
            json.append("]");
            if (partners) {
                json.append(",\"partnerOf\":").append(StubServer.json(l.partnerOf));
            }
            json.append("}");
        }
        return json.append("]").toString();
    }

    /** Each credential field is written type:user, type:password or just type in libraries.txt. */
    private String credentialsJson() {
        StringBuilder json = new StringBuilder("[");
        for (Library l : libraries.values()) {
            if (l.credentials.length == 0) {
                continue;
            }
            json.append(json.length() > 1 ? "," : "").append("{\"clientId\":").append(StubServer.json(l.id))
                    .append(",\"credentials\":[");
            for (int i = 0; i < l.credentials.length; i++) {
                String[] field = l.credentials[i].split(":");
                String use = field.length > 1 ? field[1] : "";
                json.append(i > 0 ? "," : "").append("{\"type\":").append(StubServer.json(field[0]))
                        .append(",\"forUserId\":").append("user".equals(use))
                        .append(",\"forUserPassword\":").append("password".equals(use)).append("}");
            }
            json.append("]}");
        }
        return json.append("]").toString();
    }

    private void logIn(HttpExchange ex, Library library) throws IOException {
        Map<String, String> params = StubServer.params(ex);
        String user = params.get("user");
        String password = library.passwords.get(user);
        if (password == null || !password.equals(params.get("pass"))) {
            send(ex, 401, "application/json", "{\"error\":\"invalid user or password\"}");
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessions.put(id, new Session(library.id, user));
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/; HttpOnly");
        send(ex, 200, "application/json", "{\"user\":" + StubServer.json(user) + "}");
    }

    private String fulfillmentUrl(Library library, Loan loan) {
        return baseUrl(library) + FULFILLMENT + loan.id + ".acsm?resid="
                + URLEncoder.encode(loan.book.resourceId, StandardCharsets.UTF_8);
    }

    private void activeLoans(HttpExchange ex, Library library, Session session) throws IOException {
        if (session == null) {
            send(ex, 401, "application/xml", "<error>Login required</error>");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<loans>\n");
        for (Loan loan : loansOf(library.id, session.user)) {
            if (loan.book == null || loan.online) {
                continue;
            }
            xml.append("  <loan><id>").append(loan.id).append("</id><title>").append(StubServer.xml(loan.book.title))
                    .append("</title><url>").append(StubServer.xml(fulfillmentUrl(library, loan))).append("</url></loan>\n");
        }
        send(ex, 200, "application/xml", xml.append("</loans>\n").toString());
    }

    /**
     * The OPAC single page: #1 catalogue, #2 the user's loans (a book file's download and, where the
     * user's licence server id is known, the store's link that removes the fulfilled book from the device;
     * an audiobook's loan link; a book read online in the online reader), #3 holds, #4 registration.
     */
    private void opac(HttpExchange ex, Library library, Session session) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(StubServer.xml(library.name)).append("</title></head><body>\n<h1>")
                .append(StubServer.xml(library.name)).append("</h1>\n<section id=\"1\"><h2>Catalogue</h2><ul>\n");
        for (Book book : books.values()) {
            html.append("<li>").append(StubServer.xml(book.title)).append(" <a href=\"")
                    .append(StubServer.xml(baseUrl(library) + (book.restricted ? RESTRICTED_FILES : FILES) + book.file))
                    .append("\">").append(StubServer.xml(book.file)).append("</a></li>\n");
        }
        html.append("</ul></section>\n<section id=\"2\"><h2>Loans</h2>\n");
        if (session == null) {
            html.append("<p>Log in to see your loans.</p>\n");
        } else {
            html.append("<ul>\n");
            String drmUser = library.drmUsers.get(session.user);
            for (Loan loan : loansOf(library.id, session.user)) {
                if (loan.audiobookId != null) {
                    html.append("<li>").append(StubServer.xml(server.audiobooks.title(loan.audiobookId))).append(" <a href=\"")
                            .append(StubServer.xml(AudiobookService.loanLink(loan.audiobookId))).append("\">Listen</a></li>\n");
                } else if (loan.online) {
                    html.append("<li>").append(StubServer.xml(loan.book.title)).append(" <a href=\"")
                            .append(StubServer.xml(baseUrl(library).replace("//localhost", "//" + ONLINE_READER_HOST)
                                    + ONLINE_READER + loan.id)).append("\">Read online</a></li>\n");
                } else {
                    html.append("<li>").append(StubServer.xml(loan.book.title)).append(" <a href=\"")
                            .append(StubServer.xml(fulfillmentUrl(library, loan))).append("\">Download</a>");
                    if (drmUser != null) {
                        // The cloud's id of the book fulfilled from this loan (CloudService's formula).
                        html.append(" <a href=\"x-dlreader://store/book/").append(CloudServer.nameUuid(CloudServer.BOOK_NAMESPACE,
                                library.id + "&" + loan.book.resourceId + "&" + drmUser)).append("/delete\">Remove from device</a>");
                    }
                    html.append("</li>\n");
                }
            }
            html.append("</ul>\n");
        }
        html.append("</section>\n<section id=\"3\"><h2>Holds</h2><ul></ul></section>\n<section id=\"4\"><h2>Register</h2>\n")
                .append("<form method=\"post\" action=\"").append(StubServer.xml(baseUrl(library) + REGISTER)).append("\">")
                .append("<input name=\"user\"> <input name=\"pass\" type=\"password\"> <button>Register</button></form>\n")
                .append("</section>\n</body></html>\n");
        send(ex, 200, "text/html", html.toString());
    }

    /** A new user registers with a user name and password, and is sent to the catalogue. */
    private void register(HttpExchange ex, Library library) throws IOException {
        Map<String, String> params = StubServer.params(ex);
        String user = params.getOrDefault("user", "");
        if (user.isEmpty() || params.getOrDefault("pass", "").isEmpty() || library.passwords.containsKey(user)) {
            send(ex, 400, "text/plain", "Choose another user name, and a password");
            return;
        }
        library.passwords.put(user, params.get("pass"));
        ex.getResponseHeaders().set("Location", baseUrl(library) + OPAC + "?client=app#1");
        send(ex, 303, "text/plain", "");
    }

    /** The online reader shows the book of an online loan. */
    private void onlineReader(HttpExchange ex, String loanId) throws IOException {
        for (Loan loan : loans) {
            if (loan.id.equals(loanId) && loan.online) {
                StubServer.send(ex, 200, mimeType(loan.book.file), Files.readAllBytes(new File(server.dataDir, "books/" + loan.book.file).toPath()));
                return;
            }
        }
        send(ex, 404, "text/plain", "Not found");
    }

    private void sessionKey(HttpExchange ex, Library library, Session session, String user) throws IOException {
        if (session == null || !session.user.equals(user)) {
            send(ex, 401, "application/json", "{\"error\":\"not logged in as " + user + "\"}");
            return;
        }
        String key = UUID.randomUUID().toString();
        sessionKeys.put(key, session);
        send(ex, 200, "application/json", "{\"session\":" + StubServer.json(key) + ",\"response\":{\"account_id\":"
                + StubServer.json(library.id) + ",\"session_key\":" + StubServer.json(key) + "}}");
    }

    private void returnLoan(HttpExchange ex, Session session, String loanId) throws IOException {
        if (session == null) {
            send(ex, 401, "application/json", "{\"error\":\"login required\"}");
            return;
        }
        for (Loan loan : loansOf(session.libraryId, session.user)) {
            if (loan.id.equals(loanId)) {
                loans.remove(loan);
                send(ex, 200, "application/json", "{\"returned\":" + StubServer.json(loanId) + "}");
                return;
            }
        }
        send(ex, 404, "application/json", "{\"error\":\"no loan " + loanId + "\"}");
    }

    private void bookFile(HttpExchange ex, String name, boolean restricted) throws IOException {
        Book book = books.get(name);
        if (book == null || book.restricted != restricted) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        StubServer.send(ex, 200, mimeType(name), Files.readAllBytes(new File(server.dataDir, "books/" + name).toPath()));
    }

    private static String mimeType(String name) {
        if (name.endsWith(".epub")) {
            return "application/epub+zip";
        } else if (name.endsWith(".pdf")) {
            return "application/pdf";
        }
        return "application/vnd.adobe.adept+xml";
    }

    /** The ACSM fulfilment token of a loan, as BookDownloader and the web store fetch it (no cookie). */
    private void fulfillment(HttpExchange ex, Library library, String loanId) throws IOException {
        for (Loan loan : loans) {
            if (loan.id.equals(loanId) && loan.libraryId.equals(library.id) && loan.book != null && !loan.online) {
                String acsm = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<fulfillmentToken fulfillmentType=\"loan\" auth=\"user\" xmlns=\"http://ns.adobe.com/adept\">\n"
                        + "  <distributor>" + StubServer.xml(library.id) + "</distributor>\n"
                        + "  <operatorURL>" + StubServer.xml(baseUrl(library) + FULFILLMENT) + "</operatorURL>\n"
                        + "  <transaction>" + loan.id + "</transaction>\n"
                        + "  <resourceItemInfo>\n"
                        + "    <resource>" + StubServer.xml(loan.book.resourceId) + "</resource>\n"
                        + "    <resourceItem>0</resourceItem>\n"
                        + "    <metadata>\n"
                        + "      <dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + StubServer.xml(loan.book.title) + "</dc:title>\n"
                        + "      <dc:format xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + mimeType(loan.book.file) + "</dc:format>\n"
                        + "    </metadata>\n"
                        + "  </resourceItemInfo>\n"
                        + "</fulfillmentToken>\n";
                StubServer.send(ex, 200, "application/vnd.adobe.adept+xml", acsm.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 404, "text/plain", "Not found");
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        StubServer.send(ex, status, contentType, body);
    }
}
