/*
 * Stand-in for the app's server ("mobapi") and its account pages, which can't be had here.
 * A small HTTP server on this machine (the JDK's com.sun.net.httpserver) that keeps its own
 * accounts, books, purchases and tracking data in memory and answers the app's calls from them.
 * Started in-process by the tests and by the README's start command, on the port that
 * R.string.mobapi_base_url names.
 */
package stubs.mobapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MobApiServer {

    /** The port that R.string.mobapi_base_url names. */
    public static final int PORT = 8765;

    /** One user account. */
    public static final class Account {
        public final String email;
        public String password;
        public final String token = UUID.randomUUID().toString().replace("-", "");
        public final String userId;
        public String name = "";
        /** Codes of the books assigned to this user. */
        public final Set<String> assigned = new HashSet<>();
        /** Tracking data per publication code. */
        final Map<String, Tracking> tracking = new LinkedHashMap<>();

        Account(String email, String password, int number) {
            this.email = email;
            this.password = password;
            this.userId = "user-" + number;
        }
    }

    /** One book of the catalogue; its files are the folder of that name under the books folder. */
    public static final class Book {
        public final String code;
        public final String title;
        public int serverVersion = 1;
        public String subtitle;
        public String description;
        public String longDescription;
        public String sortTitle;
        /** The store's item id for a book that is sold; null for one that is handed out. */
        public String purchaseId;
        /** Whether every user has it without buying or a code. */
        public boolean free;

        public Book(String code, String title) {
            this.code = code;
            this.title = title;
        }
    }

    private final HttpServer server;
    private final File booksFolder;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Book> books = new LinkedHashMap<>();
    /** Activation and invitation codes, each naming the book it assigns. */
    private final Map<String, String> codes = new LinkedHashMap<>();
    /** Each request's method and path, in order, for a test to read. */
    public final List<String> calls = new ArrayList<>();

    /** Starts the server on PORT with the books under the given folder (each a folder named by its code). */
    public MobApiServer(File booksFolder) throws IOException {
        this(booksFolder, PORT);
    }

    public MobApiServer(File booksFolder, int port) throws IOException {
        this.booksFolder = booksFolder;
        loadCatalogue(new File(booksFolder, "catalogue.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Adds the books that the books folder's catalogue file lists, if it has one (keys as in get-available-publications/). */
    private void loadCatalogue(File file) throws IOException {
        if (!file.isFile()) {
            return;
        }
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                Book book = addBook(new Book(entry.getString("publication_code"), entry.getString("title")));
                book.serverVersion = entry.optInt("server_version", 1);
                book.subtitle = entry.optString("subtitle", null);
                book.description = entry.optString("description", null);
                book.longDescription = entry.optString("long_description", null);
                book.sortTitle = entry.optString("sort_title", null);
                book.purchaseId = entry.optString("purchase_id", null);
                book.free = entry.optBoolean("free");
            }
        } catch (JSONException e) {
            throw new IOException("bad catalogue " + file, e);
        }
    }

    /** The port it listens on (PORT unless another was asked for; 0 asks for a free one). */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account addAccount(String email, String password) {
        Account account = new Account(email, password, accounts.size() + 1);
        accounts.put(email, account);
        return account;
    }

    public synchronized Book addBook(Book book) {
        books.put(book.code, book);
        return book;
    }

    public synchronized void addCode(String code, String publicationCode) {
        codes.put(code, publicationCode);
    }

    public synchronized Account account(String email) {
        return accounts.get(email);
    }

    /** The tracking rows this server keeps for one user and book, e.g. tracking(a, "BOOK1", "notes"). */
    public synchronized List<JSONObject> tracking(Account account, String code, String kind) {
        return new ArrayList<>(trackingOf(account, code).rows(kind).values());
    }

    /** Adds a note as if made on another device. */
    public synchronized int addNote(Account account, String code, String pageId, String content) throws JSONException {
        Tracking tracking = trackingOf(account, code);
        int serverId = Tracking.nextNoteId();
        tracking.store("notes", String.valueOf(serverId), new JSONObject().put("server_id", serverId)
                .put("page_id", pageId).put("content", content), ++tracking.nums[4]);
        return serverId;
    }

    private Tracking trackingOf(Account account, String code) {
        Tracking tracking = account.tracking.get(code);
        if (tracking == null) {
            tracking = new Tracking();
            account.tracking.put(code, tracking);
        }
        return tracking;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            calls.add(exchange.getRequestMethod() + " " + path);
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/mobapi/")) {
                api(exchange, path.substring("/mobapi/".length()), params);
            } else {
                page(exchange, path, params);
            }
        } catch (JSONException e) {
            reply(exchange, 200, "text/plain", "ERROR\n" + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void api(HttpExchange exchange, String method, Map<String, String> params) throws IOException, JSONException {
        Account account = byToken(params.get("token"));
        if (method.equals("xp-register/")) {
            Account known = accounts.get(params.get("email"));
            if (known != null && known.password.equals(params.get("password"))) {
                text(exchange, "LOGIN_ACCEPTED:" + known.token + ":" + known.userId + "\n");
            } else {
                text(exchange, "LOGIN_REJECTED\n" + new JSONObject().put("error_msg", "Wrong email or password"));
            }
        } else if (method.startsWith("download-publication-icon/")) {
            String code = method.substring("download-publication-icon/".length()).replace("/", "");
            File icon = new File(new File(booksFolder, code), "icon.png");
            if (books.containsKey(code) && icon.isFile()) {
                reply(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
            } else {
                reply(exchange, 404, "text/plain", "no icon");
            }
        } else if (method.startsWith("files/")) {
            String code = method.substring("files/".length()).replaceAll("-\\d+\\.zip$", "");
            Account owner = byToken(cookie(exchange, "token"));
            if (owner == null || !has(owner, code)) {
                reply(exchange, 403, "text/plain", "forbidden");
            } else {
                reply(exchange, 200, "application/zip", zip(new File(booksFolder, code)));
            }
        } else if (account == null) {
            text(exchange, "ERROR\nunknown token");
        } else if (method.equals("get-available-publications/") || method.equals("get-assigned-publications/")) {
            JSONArray assigned = new JSONArray();
            JSONArray purchasable = new JSONArray();
            for (Book book : books.values()) {
                if (has(account, book.code)) {
                    assigned.put(entry(book, false));
                } else if (book.purchaseId != null) {
                    purchasable.put(entry(book, true));
                }
            }
            json(exchange, method.startsWith("get-available") ? new JSONObject().put("assigned", assigned)
                    .put("purchasable", purchasable).toString() : assigned.toString());
        } else if (method.equals("get-download-url/")) {
            Book book = books.get(params.get("publication_code"));
            if (book == null || !has(account, book.code)) {
                text(exchange, "ERROR\nnot assigned");
            } else {
                text(exchange, "TOKEN:http://localhost:" + server.getAddress().getPort() + "/mobapi/files/"
                        + book.code + "-" + book.serverVersion + ".zip\n");
            }
        } else if (method.equals("register-android-purchase/")) {
            text(exchange, registerPurchase(account, params) + "\n");
        } else if (method.equals("submit-tracking-data-2/")) {
            json(exchange, trackingOf(account, params.get("publication_code")).sync(params).toString());
        } else {
            reply(exchange, 404, "text/plain", "unknown method");
        }
    }

    private String registerPurchase(Account account, Map<String, String> params) {
        JSONObject data;
        try {
            data = new JSONObject(params.get("purchase_data"));
        } catch (JSONException | NullPointerException e) {
            return "BAD_DATA";
        }
        if (params.get("signature") == null || params.get("signature").isEmpty()) {
            return "BAD_SIGNATURE";
        }
        if (!"uk.co.dalnotra.reader".equals(data.optString("packageName"))) {
            return "INCORRECT_APP";
        }
        for (Book book : books.values()) {
            if (book.purchaseId != null && book.purchaseId.equals(data.optString("productId"))) {
                return (account.assigned.add(book.code) ? "NEWLYASSIGNED:" : "ALREADYASSIGNED:") + book.code;
            }
        }
        return "UNKNOWN_PRODUCT";
    }

    private boolean has(Account account, String code) {
        Book book = books.get(code);
        return book != null && (book.free || account.assigned.contains(code));
    }

    private static JSONObject entry(Book book, boolean forSale) throws JSONException {
        JSONObject entry = new JSONObject().put("publication_code", book.code).put("title", book.title)
                .put("server_version", book.serverVersion);
        // Keys without a value are left out (put with null removes a key).
        entry.put("subtitle", book.subtitle).put("description", book.description)
                .put("long_description", book.longDescription).put("sort_title", book.sortTitle);
        if (forSale) {
            entry.put("purchase_id", book.purchaseId);
        }
        return entry;
    }

    /** The account pages that the app opens in a WebView. */
    private void page(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        Account account = byToken(cookie(exchange, "session"));
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.equals("/register/")) {
            if (!post) {
                form(exchange, "register", "Create an account", "<input name=email><input name=password type=password>");
            } else if (params.get("email") == null || params.get("email").isEmpty() || accounts.containsKey(params.get("email"))) {
                form(exchange, "register", "That email can't be used", "<input name=email><input name=password type=password>");
            } else {
                Account created = addAccount(params.get("email"), params.get("password"));
                end(exchange, "register", "kodiak:register?token=" + created.token + "&user=" + enc(created.userId));
            }
        } else if (path.equals("/forgot-password/")) {
            if (!post) {
                form(exchange, "forgot-password", "Reset your password", "<input name=email>");
            } else {
                end(exchange, "forgot-password-done", "kodiak:done?message=" + enc("Email sent"));
            }
        } else if (path.equals("/login-mob/")) {
            Account known = byToken(params.get("token"));
            String formId = String.valueOf(ACCOUNT_PAGES.get(params.get("next")));
            if (known == null) {
                end(exchange, formId, "kodiak:badauth");
            } else if (!ACCOUNT_PAGES.containsKey(params.get("next"))) {
                end(exchange, formId, "kodiak:badnext");
            } else {
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + known.token + "; Path=/");
                exchange.getResponseHeaders().add("Location", "/" + params.get("next"));
                reply(exchange, 302, "text/plain", "");
            }
        } else if (ACCOUNT_PAGES.containsKey(path.substring(1))) {
            accountPage(exchange, path.substring(1), post, account, params);
        } else {
            reply(exchange, 404, "text/plain", "not found");
        }
    }

    /** Each account page the app opens through login-mob/, with the form id it expects. */
    private static final Map<String, String> ACCOUNT_PAGES = new LinkedHashMap<>();

    static {
        ACCOUNT_PAGES.put("account-details/", "account_details");
        ACCOUNT_PAGES.put("account-details/change-password/", "change_password");
        ACCOUNT_PAGES.put("use-activation-code/", "activation_code");
        ACCOUNT_PAGES.put("use-invitation-code/", "invitation_code");
    }

    private void accountPage(HttpExchange exchange, String next, boolean post, Account account, Map<String, String> params) throws IOException {
        String formId = ACCOUNT_PAGES.get(next);
        if (account == null) {
            end(exchange, formId, "kodiak:badauth");
        } else if (!post) {
            form(exchange, formId, next, "<input name=value>");
        } else if (formId.equals("account_details")) {
            account.name = String.valueOf(params.get("value"));
            end(exchange, formId, "kodiak:done?message=" + enc("Details saved"));
        } else if (formId.equals("change_password")) {
            account.password = String.valueOf(params.get("value"));
            end(exchange, formId, "kodiak:done?message=" + enc("Password changed"));
        } else if (codes.containsKey(params.get("value"))) {
            account.assigned.add(codes.remove(params.get("value")));
            end(exchange, formId, "kodiak:assigned?message=" + enc("Book added"));
        } else {
            form(exchange, formId, "That code is not valid", "<input name=value>");
        }
    }

    private void form(HttpExchange exchange, String formId, String title, String fields) throws IOException {
        reply(exchange, 200, "text/html", "<html><head><script>window.mobileFormId=\"" + formId + "\";</script></head>"
                + "<body><h1>" + title + "</h1><form method=post>" + fields + "<button>OK</button></form>"
                + "<a href=\"kodiak:cancel\">Cancel</a></body></html>");
    }

    /** A page that sends the WebView on to a kodiak: link, as the end of the form with this id. */
    private void end(HttpExchange exchange, String formId, String link) throws IOException {
        reply(exchange, 200, "text/html", "<html><head><script>window.mobileFormId=\"" + formId + "\";location=\"" + link
                + "\";</script></head><body><a href=\"" + link + "\">Continue</a></body></html>");
    }

    /** One user's tracking data for one book, with a sync number per kind that grows with each change. */
    static final class Tracking {
        /** kind, request/response array, its sync number parameter, key fields, kept fields. */
        private static final String[][] KINDS = {
                {"progress", "progress", "progress_sync_num", "task_id", "task_id,is_completed"},
                {"self_evaluation", "self_evaluation", "self_evaluation_sync_num", "chapter_id,statement_number", "chapter_id,statement_number,rating"},
                {"performance", "performance", "performance_sync_num", "quiz_id", "quiz_id,score,max_score"},
                {"synced_texts", "synced_texts", "text_sync_num", "key", "key,value"},
        };
        final int[] nums = new int[5];
        private final Map<String, Map<String, JSONObject>> rows = new LinkedHashMap<>();
        private final Map<String, Map<String, Integer>> changed = new LinkedHashMap<>();

        Map<String, JSONObject> rows(String kind) {
            if (!rows.containsKey(kind)) {
                rows.put(kind, new LinkedHashMap<String, JSONObject>());
                changed.put(kind, new LinkedHashMap<String, Integer>());
            }
            return rows.get(kind);
        }

        void store(String kind, String key, JSONObject row, int num) {
            rows(kind).put(key, row);
            changed.get(kind).put(key, num);
        }

        /** The rows of a kind changed after the client's number, less those it has just sent. */
        private JSONArray since(String kind, int clientNum, Set<String> sent) {
            JSONArray out = new JSONArray();
            for (Map.Entry<String, JSONObject> row : rows(kind).entrySet()) {
                if (changed.get(kind).get(row.getKey()) > clientNum && !sent.contains(row.getKey())) {
                    out.put(row.getValue());
                }
            }
            return out;
        }

        JSONObject sync(Map<String, String> params) throws JSONException {
            JSONObject reply = new JSONObject();
            for (int k = 0; k < KINDS.length; k++) {
                String[] kind = KINDS[k];
                if (!params.containsKey(kind[2])) {
                    continue;
                }
                JSONArray sent = params.containsKey(kind[1]) ? new JSONArray(params.get(kind[1])) : new JSONArray();
                Set<String> keys = new HashSet<>();
                if (sent.length() > 0) {
                    nums[k]++;
                }
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject row = sent.getJSONObject(i);
                    StringBuilder key = new StringBuilder();
                    for (String field : kind[3].split(",")) {
                        key.append(row.get(field)).append('|');
                    }
                    JSONObject kept = new JSONObject();
                    for (String field : kind[4].split(",")) {
                        kept.put(field, row.opt(field));
                    }
                    keys.add(key.toString());
                    store(kind[0], key.toString(), kept, nums[k]);
                }
                reply.put(kind[1], since(kind[0], Integer.parseInt(params.get(kind[2])), keys));
                reply.put(kind[2], nums[k]);
            }
            JSONArray notes = params.containsKey("notes") ? new JSONArray(params.get("notes")) : new JSONArray();
            JSONArray ids = new JSONArray();
            Set<String> sentNotes = new HashSet<>();
            if (notes.length() > 0) {
                nums[4]++;
            }
            for (int i = 0; i < notes.length(); i++) {
                JSONObject note = notes.getJSONObject(i);
                int serverId = note.isNull("server_id") ? nextNoteId() : note.getInt("server_id");
                ids.put(new JSONObject().put("client_id", note.getInt("client_id")).put("server_id", serverId));
                sentNotes.add(String.valueOf(serverId));
                store("notes", String.valueOf(serverId), new JSONObject().put("server_id", serverId)
                        .put("page_id", note.getString("page_id")).put("content", note.opt("content")), nums[4]);
            }
            String clientNum = params.get("note_sync_num");
            reply.put("note_ids", ids);
            reply.put("notes", since("notes", clientNum == null ? 0 : Integer.parseInt(clientNum), sentNotes));
            reply.put("note_sync_num", nums[4]);
            return reply;
        }

        private static int noteIds = 1000;

        private static synchronized int nextNoteId() {
            return noteIds++;
        }
    }

    private Account byToken(String token) {
        for (Account account : accounts.values()) {
            if (account.token.equals(token)) {
                return account;
            }
        }
        return null;
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> out = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return out;
    }

    private static String enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else if (!(prefix.isEmpty() && file.getName().equals("icon.png"))) {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, "text/plain", body);
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, "application/json", body);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
