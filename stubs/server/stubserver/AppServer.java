/*
 * Replacement of the app's server (AirApplication.URL) and of the Qiniu upload host, for running
 * the app here (tests and the launcher). Contract: /work/shared/api.md. It runs on the JDK's
 * HttpServer bound to 127.0.0.1, keeps everything in memory, is seeded from seed.json beside this
 * file, and computes every answer from the request and its stored data.
 *
 * This file: start/stop/reset, the public accessors, request parsing, sessions, the router and
 * the shared helpers. The handlers live in Account, Social, Records, Content, Pages and Qiniu.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {

    // ------------------------------------------------------------------ public API

    /** Starts a server on a free port. */
    public static AppServer start() { return start(0); }

    /** Starts a server on the given port (0 = any free port). */
    public static AppServer start(int port) {
        try {
            AppServer s = new AppServer();
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            s.http.createContext("/", s::exchange);
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            s.http.setExecutor(s.pool);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stub server", e);
        }
    }

    /** "http://127.0.0.1:PORT": the value for AirApplication.URL. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** "127.0.0.1:PORT": the Qiniu upload host (for a FixedZone); form uploads go to its "/". */
    public String uploadHost() { return "127.0.0.1:" + http.getAddress().getPort(); }

    /** Reloads the seed data and drops sessions, SMS codes and uploads. */
    public synchronized void reset() {
        Object seed = Json.parse(readSeed());
        db.load(seed, this);
        sessions.clear();
        sms.clear();
        Qiniu.clear(this);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The SMS gateway stand-in: the code last issued to this phone, or null. */
    public synchronized String smsCode(String phone) {
        Sms s = sms.get(phone);
        return s == null ? null : s.code;
    }

    /** Bytes uploaded under this key (Qiniu form or chunked upload), or null. */
    public synchronized byte[] uploaded(String key) {
        byte[] b = uploads.get(key);
        return b == null ? null : b.clone();
    }

    /** A table's rows as JSON text, e.g. dump("healthrecords"), dump("reminds"), dump("users"). */
    public synchronized String dump(String table) { return Json.write(db.t(table)); }

    /** Names of all tables. */
    public synchronized List<String> tables() { return new ArrayList<>(db.tables.keySet()); }

    /** Fixes the server clock (epoch millis) for "today", the 14:00 PEF split and timestamps; null = real clock. */
    public synchronized void setNow(Long epochMillis) { fixedNow = epochMillis; }

    /** Time zone for "today" and the 14:00 split (default: JVM default, or -Dstubserver.tz). */
    public synchronized void setZone(ZoneId z) { zone = z; }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        AppServer s = start(port);
        System.out.println(s.url());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ state

    final Db db = new Db();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<String, Sms> sms = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, ByteArrayOutputStream> chunks = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final byte[] secret = new byte[20];
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;
    private Long fixedNow;
    ZoneId zone = ZoneId.of(System.getProperty("stubserver.tz", ZoneId.systemDefault().getId()));

    static final class Sms {
        String code;
        long issued;
        LocalDate day;
        int countToday;
        boolean used;
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final Handler h;
        final boolean session;

        Route(Handler h, boolean session) { this.h = h; this.session = session; }
    }

    private AppServer() {
        random.nextBytes(secret);
        Account.register(this);
        Social.register(this);
        Records.register(this);
        Content.register(this);
        Pages.register(this);
        Qiniu.register(this);
        reset();
    }

    /** Registers "/Home/<area>/<action>", e.g. on("user/login", false, h). Matching ignores case. */
    void on(String areaAction, boolean session, Handler h) {
        routes.put(areaAction.toLowerCase(Locale.ROOT), new Route(h, session));
    }

    long nowMillis() { return fixedNow != null ? fixedNow : System.currentTimeMillis(); }

    long now() { return nowMillis() / 1000; }

    ZonedDateTime zNow() { return Instant.ofEpochMilli(nowMillis()).atZone(zone); }

    /** Local midnight of the day `daysFromToday` away, in seconds. */
    long midnight(int daysFromToday) {
        return zNow().toLocalDate().plusDays(daysFromToday).atStartOfDay(zone).toEpochSecond();
    }

    /** Local midnight of the day holding `sec`. */
    long dayOf(long sec) {
        return Instant.ofEpochSecond(sec).atZone(zone).toLocalDate().atStartOfDay(zone).toEpochSecond();
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 255));
        return s.toString();
    }

    // ------------------------------------------------------------------ request / response

    /** One request: method, parameters (query, form, multipart text, /name/value path pairs). */
    static final class Req {
        String method, path, base, sid;
        Long uid;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> headers = new HashMap<>();
        final List<String[]> outHeaders = new ArrayList<>();
        byte[] body = new byte[0];

        String s(String name) { return params.get(name); }

        String s(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        boolean has(String name) { return params.containsKey(name); }

        /** Lenient integer: leading digits of the text ("170cm" = 170), 0 when missing. */
        long l(String name) { return num(params.get(name)); }

        String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
    }

    /** A non-JSON answer. */
    static final class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Raw html(String html) {
            return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Raw json(int status, Object v) {
            return new Raw(status, "application/json", Json.write(v).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NUM = Pattern.compile("^\\s*(-?\\d+)");

    static long num(Object v) {
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        Matcher m = NUM.matcher(v.toString());
        if (!m.find()) return 0;
        try {
            return Long.parseLong(m.group(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String str(Object v) { return v == null ? "" : v.toString(); }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = Json.obj("state", "0");
        m.putAll(Json.obj(kv));
        return m;
    }

    static Map<String, Object> state(int code, Object... kv) {
        Map<String, Object> m = Json.obj("state", String.valueOf(code));
        m.putAll(Json.obj(kv));
        return m;
    }

    private void exchange(HttpExchange ex) throws IOException {
        Object out;
        Req r = new Req();
        try {
            parse(ex, r);
            out = dispatch(r);
        } catch (Exception e) {
            e.printStackTrace();
            out = state(10000);
        }
        Raw raw = out instanceof Raw ? (Raw) out
                : new Raw(200, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
        for (String[] h : r.outHeaders) ex.getResponseHeaders().add(h[0], h[1]);
        ex.getResponseHeaders().set("Content-Type", raw.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(raw.status, head || raw.body.length == 0 ? -1 : raw.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) os.write(raw.body);
        }
    }

    private void parse(HttpExchange ex, Req r) throws IOException {
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.path = ex.getRequestURI().getPath();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet())
            if (!e.getValue().isEmpty()) r.headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
        String host = r.header("host");
        r.base = host != null ? "http://" + host : url();
        form(ex.getRequestURI().getRawQuery(), r.params);
        try (InputStream in = ex.getRequestBody()) {
            r.body = readAll(in);
        }
        String ct = str(r.header("content-type")).toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/form-data")) {
            multipart(r, ex.getRequestHeaders().getFirst("Content-Type"));
        } else if (r.body.length > 0 && (ct.isEmpty() || ct.startsWith("application/x-www-form-urlencoded"))) {
            form(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        String cookie = r.header("cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("PHPSESSID")) r.sid = kv[1];
            }
        }
    }

    static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void multipart(Req r, String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) return;
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            start += 2; // CRLF
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(b, delim, headEnd + 4);
            if (next < 0) break;
            byte[] data = java.util.Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (nm.find()) {
                String name = nm.group(1);
                if (head.contains("filename=")) r.files.put(name, data);
                else r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        return o.toByteArray();
    }

    /**
     * Routing per api.md 0.1: an optional "/index.php" prefix, case-insensitive "/Home/<area>/<action>",
     * an optional ".html" suffix, and "/name/value" pairs after the action as parameters. Anything
     * else is the Qiniu upload host (multipart POST, mkblk/bput/mkfile) or a stored file.
     */
    /** List keys that legacy code reads without checking state: sent as [] on every failure too (api.md 0.4). */
    private static final Map<String, String> LIST_KEYS = new HashMap<>();

    static {
        LIST_KEYS.put("user/get_knowledge", "article");
        LIST_KEYS.put("user/get_notice", "notice");
        LIST_KEYS.put("user/get_myorder", "orders");
        LIST_KEYS.put("user/get_diagnosisrecord", "diagnosisrecords");
    }

    /**
     * The reads that the five tabs make when MainActivity opens. A visitor (a request with no
     * session cookie at all) gets them as user 0, who owns nothing: public lists as for anyone,
     * its own lists empty, no records. A session cookie the server doesn't know still gets 10001.
     */
    private static final Set<String> VISITOR_READS = new HashSet<>(Arrays.asList("user/my_doctor", "user/my_group",
            "user/getrecommenddoctors", "user/getuserhomepage", "user/get_week_pef", "user/get_notice"));

    @SuppressWarnings("unchecked")
    private Object dispatch(Req r) throws Exception {
        String p = r.path;
        if (p.toLowerCase(Locale.ROOT).startsWith("/index.php")) p = p.substring("/index.php".length());
        String[] seg = p.replaceAll("^/+|/+$", "").split("/+");
        if (seg.length >= 3 && seg[0].equalsIgnoreCase("home")) {
            String action = seg[2].replaceAll("(?i)\\.html$", "");
            String name = (seg[1] + "/" + action).toLowerCase(Locale.ROOT);
            Route route = routes.get(name);
            if (route != null) {
                for (int i = 3; i + 1 < seg.length; i += 2)
                    r.params.putIfAbsent(seg[i], seg[i + 1].replaceAll("(?i)\\.html$", ""));
                Object out;
                synchronized (this) {
                    r.uid = r.sid == null ? null : sessions.get(r.sid);
                    if (r.uid != null && db.get("users", r.uid) == null) r.uid = null;
                    if (r.sid == null && VISITOR_READS.contains(name)) r.uid = 0L;
                    try {
                        out = route.session && r.uid == null ? state(10001) : route.h.handle(r);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        out = state(10000);
                    }
                }
                String listKey = LIST_KEYS.get(name);
                if (listKey != null && out instanceof Map) ((Map<String, Object>) out).putIfAbsent(listKey, new ArrayList<>());
                return out;
            }
        }
        synchronized (this) {
            return Qiniu.hostOrFile(this, r);
        }
    }

    // ------------------------------------------------------------------ sessions & users

    void login(Req r, long uid) {
        String sid = randomHex(16);
        sessions.put(sid, uid);
        r.sid = sid;
        r.uid = uid;
        r.outHeaders.add(new String[] {"Set-Cookie", "PHPSESSID=" + sid + "; Path=/; HttpOnly"});
    }

    void logout(Req r) {
        if (r.sid != null) sessions.remove(r.sid);
        r.outHeaders.add(new String[] {"Set-Cookie", "PHPSESSID=deleted; Path=/; Max-Age=0"});
    }

    Map<String, Object> user(long uid) { return db.get("users", uid); }

    Map<String, Object> record(long uid) { return db.first("healthrecords", "user_id", uid); }

    /** A user's display name: health-record name, else nickname. */
    String displayName(long uid) {
        Map<String, Object> rec = record(uid);
        if (rec != null && !str(rec.get("name")).isEmpty()) return str(rec.get("name"));
        Map<String, Object> u = user(uid);
        return u == null ? "" : str(u.get("nickname"));
    }

    /** An image key for output: null when empty (api.md 0.7: null/""/"null" show the placeholder). */
    static Object key(Object k) {
        String s = str(k);
        return s.isEmpty() ? null : s;
    }

    // ------------------------------------------------------------------ seed file

    private String readSeed() {
        try {
            String prop = System.getProperty("stubserver.seed");
            if (prop != null) return new String(Files.readAllBytes(new File(prop).toPath()), StandardCharsets.UTF_8);
            try (InputStream in = AppServer.class.getResourceAsStream("seed.json")) {
                if (in != null) return new String(readAll(in), StandardCharsets.UTF_8);
            }
            List<File> starts = new ArrayList<>();
            starts.add(new File("").getAbsoluteFile());
            try {
                starts.add(new File(AppServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            } catch (Exception ignored) {
                // no code source
            }
            for (File dir : starts)
                for (File d = dir; d != null; d = d.getParentFile()) {
                    File f = new File(d, "stubs/server/stubserver/seed.json");
                    if (f.isFile()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
        throw new IllegalStateException("seed.json not found (stubs/server/stubserver/seed.json or -Dstubserver.seed)");
    }

    // ------------------------------------------------------------------ in-memory tables

    /** Tables of rows (ordered maps), with per-table id counters. */
    static final class Db {
        final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
        private final Map<String, Long> nextId = new HashMap<>();
        private static final Pattern REL = Pattern.compile("^(now|today)((?:[+-]\\d+[dhms])*)$");
        private static final Pattern PART = Pattern.compile("([+-])(\\d+)([dhms])");

        @SuppressWarnings("unchecked")
        void load(Object seed, AppServer s) {
            tables.clear();
            nextId.clear();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) seed).entrySet()) {
                if (e.getKey().startsWith("_") || !(e.getValue() instanceof List)) continue;
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object o : (List<Object>) e.getValue()) rows.add((Map<String, Object>) resolve(Json.copy(o), s));
                tables.put(e.getKey(), rows);
            }
        }

        /** Turns "now-2d" / "today+9h" texts into epoch seconds. */
        @SuppressWarnings("unchecked")
        private static Object resolve(Object v, AppServer s) {
            if (v instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) e.setValue(resolve(e.getValue(), s));
            } else if (v instanceof List) {
                List<Object> l = (List<Object>) v;
                for (int i = 0; i < l.size(); i++) l.set(i, resolve(l.get(i), s));
            } else if (v instanceof String) {
                Matcher m = REL.matcher((String) v);
                if (m.matches()) {
                    long t = m.group(1).equals("now") ? s.now() : s.midnight(0);
                    Matcher p = PART.matcher(m.group(2));
                    while (p.find()) {
                        long unit = p.group(3).equals("d") ? 86400 : p.group(3).equals("h") ? 3600 : p.group(3).equals("m") ? 60 : 1;
                        long n = Long.parseLong(p.group(2)) * unit;
                        t += p.group(1).equals("-") ? -n : n;
                    }
                    return t;
                }
            }
            return v;
        }

        List<Map<String, Object>> t(String name) {
            return tables.computeIfAbsent(name, k -> new ArrayList<>());
        }

        Map<String, Object> insert(String table, Map<String, Object> row) {
            List<Map<String, Object>> rows = t(table);
            long id = nextId.computeIfAbsent(table, k -> {
                long max = 0;
                for (Map<String, Object> x : rows) max = Math.max(max, num(x.get("id")));
                return max + 1;
            });
            nextId.put(table, id + 1);
            Map<String, Object> full = new LinkedHashMap<>();
            full.put("id", id);
            full.putAll(row);
            full.put("id", id);
            rows.add(full);
            return full;
        }

        Map<String, Object> get(String table, long id) { return first(table, "id", id); }

        Map<String, Object> first(String table, String key, Object value) {
            for (Map<String, Object> row : t(table)) if (same(row.get(key), value)) return row;
            return null;
        }

        List<Map<String, Object>> where(String table, String key, Object value) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> row : t(table)) if (same(row.get(key), value)) out.add(row);
            return out;
        }

        int delete(String table, Predicate<Map<String, Object>> p) {
            int n = 0;
            for (Iterator<Map<String, Object>> it = t(table).iterator(); it.hasNext(); )
                if (p.test(it.next())) {
                    it.remove();
                    n++;
                }
            return n;
        }

        static boolean same(Object a, Object b) {
            if (a instanceof Number || b instanceof Number) return a != null && b != null && num(a) == num(b) && !str(a).isEmpty();
            return a == null ? b == null : a.equals(b);
        }
    }

    /** Sorts rows by a numeric field, newest (largest) first unless ascending. */
    static List<Map<String, Object>> sorted(List<Map<String, Object>> rows, String key, boolean ascending) {
        List<Map<String, Object>> l = new ArrayList<>(rows);
        Comparator<Map<String, Object>> c = Comparator.comparingLong(m -> num(m.get(key)));
        c = c.thenComparingLong(m -> num(m.get("id")));
        l.sort(ascending ? c : Collections.reverseOrder(c));
        return l;
    }

    static <T> List<T> page(List<T> rows, int index, int size) {
        int from = index * size;
        if (from >= rows.size() || from < 0) return new ArrayList<>();
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }
}
