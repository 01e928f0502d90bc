// Stand-in for the IPTV panel server, which can't be had for development and testing.
// Serves the panel's JSON API (login, categories, channels, EPG, movies, series, favourites,
// history, watch status) plus /api/config and /logo.png, all computed from a data file.
// Changes posted by the app are kept in memory only. JDK only, Java 17, binds 127.0.0.1.
// Run:  java stubs/panel/PanelServer.java <port> <data.json> [--fail section,section]
// e.g.  java stubs/panel/PanelServer.java 18080 stubs/panel/data.json --fail epg,movies
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PanelServer {
    static final Set<String> GETS = Set.of("config", "login", "categories", "channels", "epg", "movies",
            "movie", "series", "seasons", "episodes", "favorites", "history", "watch");
    static final Set<String> POSTS = Set.of("favorites", "history", "watch");

    static Map<String, Object> data;
    static Path dir;
    static String base;
    static final Set<String> failing = new HashSet<>();
    static final Map<String, UserState> states = new HashMap<>();

    /** Per-user state changed by the app (memory only). */
    static class UserState {
        List<Map<String, Object>> favorites = new ArrayList<>();
        final List<Map<String, Object>> history = new ArrayList<>();
        final Map<Long, Map<String, Object>> watch = new LinkedHashMap<>();
    }

    /** An error answer: status code plus JSON body. */
    static class Fail extends RuntimeException {
        final int code;
        final Object body;
        Fail(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java PanelServer.java <port> <data.json> [--fail section,section]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]).toAbsolutePath();
        dir = file.getParent();
        data = obj(Json.parse(Files.readString(file)));
        for (int i = 2; i < args.length; i++)
            if (args[i].equals("--fail") && i + 1 < args.length)
                for (String s : args[++i].split(",")) if (!s.isBlank()) failing.add(s.trim());
        for (Object u : arr(data.get("users"))) {
            UserState st = new UserState();
            for (Object f : arr(obj(u).getOrDefault("favorites", List.of()))) st.favorites.add(fav(f));
            states.put(str(obj(u).get("username")), st);
        }
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PanelServer::handle);
        server.start();
        System.out.println("panel stand-in on " + base + (failing.isEmpty() ? "" : ", failing " + failing));
    }

    // ---- request handling ----

    static synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int code = 200;
        Object body;
        try {
            if (path.equals("/logo.png") && method.equals("GET")) {
                Path logo = dir.resolve(str(obj(data.get("config")).get("logo")));
                if (Files.isRegularFile(logo)) {
                    send(ex, 200, "image/png", Files.readAllBytes(logo));
                    return;
                }
                throw new Fail(404, err("not found"));
            }
            body = route(method, path, query(ex.getRequestURI().getRawQuery()), ex);
        } catch (Fail f) {
            code = f.code;
            body = f.body;
        } catch (RuntimeException e) {
            code = 500;
            body = err(String.valueOf(e));
        }
        System.out.println(method + " " + ex.getRequestURI() + " -> " + code);
        send(ex, code, "application/json; charset=utf-8", Json.write(body).getBytes(UTF_8));
    }

    static Object route(String method, String path, Map<String, String> q, HttpExchange ex) throws IOException {
        String name = path.startsWith("/api/") ? path.substring(5) : "";
        boolean post = method.equals("POST");
        if (!GETS.contains(name)) throw new Fail(404, err("not found"));
        if (!method.equals("GET") && !(post && POSTS.contains(name))) throw new Fail(405, err("method not allowed"));
        Map<String, Object> user = name.equals("config") ? null : auth(q);
        if (!post && failing.contains(name)) throw new Fail(500, err("failed"));
        if (post) {
            Object in;
            try {
                in = Json.parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            } catch (IllegalArgumentException e) {
                throw bad();
            }
            UserState st = states.get(str(user.get("username")));
            switch (name) {
                case "favorites": return saveFavorites(st, in);
                case "history": return addHistory(st, in);
                default: return saveWatch(st, in);
            }
        }
        switch (name) {
            case "config": {
                Map<String, Object> c = obj(data.get("config"));
                return map("logo", base + "/logo.png", "qr", c.get("qr"), "message", c.get("message"));
            }
            case "login":
                return map("user", map("username", user.get("username"), "exp_date", expMs(user),
                                "live_player", user.getOrDefault("live_player", "")),
                        "server", map("url", base, "name", data.get("server_name")));
            case "categories": return pickAll(data.get("categories"), "id", "name", "type");
            case "channels": {
                List<Object> out = pickAll(data.get("channels"), "id", "name", "number", "logo", "epg_channel_id", "category_id");
                out.sort(Comparator.comparingLong(c -> num(obj(c).get("number"))));
                return out;
            }
            case "epg": return epg();
            case "movies": return pickAll(data.get("movies"), "id", "name", "icon", "category_id", "rating", "duration", "container");
            case "movie": return movie(user, idParam(q, "id"));
            case "series": return pickAll(data.get("series"), "id", "name", "cover", "category_id", "rating");
            case "seasons": return pickAll(series(idParam(q, "series")).get("seasons"), "id", "name");
            case "episodes": return episodes(user, idParam(q, "series"), idParam(q, "season"));
            case "favorites": return new ArrayList<>(state(user).favorites);
            case "history": {
                List<Map<String, Object>> h = new ArrayList<>(state(user).history);
                Collections.reverse(h); // newest posted first, then by time (stable sort)
                h.sort(Comparator.comparingLong((Map<String, Object> e) -> num(e.get("time"))).reversed());
                return h;
            }
            default: return new ArrayList<>(state(user).watch.values());
        }
    }

    /** Checks username/password; 401 when wrong, 403 when expired. */
    static Map<String, Object> auth(Map<String, String> q) {
        for (Object o : arr(data.get("users"))) {
            Map<String, Object> u = obj(o);
            if (!u.get("username").equals(q.get("username"))) continue;
            if (!u.get("password").equals(q.get("password"))) break;
            if (LocalDate.parse(str(u.get("exp_date"))).isBefore(LocalDate.now()))
                throw new Fail(403, map("error", "expired", "exp_date", expMs(u)));
            return u;
        }
        throw new Fail(401, err("invalid"));
    }

    /** The expiry date as epoch ms of its local midnight. */
    static long expMs(Map<String, Object> user) {
        return LocalDate.parse(str(user.get("exp_date"))).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static UserState state(Map<String, Object> user) { return states.get(str(user.get("username"))); }

    // ---- GET answers ----

    /** Day templates laid back to back from local midnight, for yesterday, today and tomorrow. */
    static List<Object> epg() {
        List<Object> out = new ArrayList<>();
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        for (int d = 0; d < 3; d++) {
            LocalDate day = today.plusDays(d - 1);
            long start = day.atStartOfDay(zone).toInstant().toEpochMilli();
            long dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
            int c = 0;
            for (Map.Entry<String, Object> e : obj(data.get("epg")).entrySet()) {
                List<Object> tpl = arr(e.getValue());
                long t = start;
                for (int slot = 0; t < dayEnd && !tpl.isEmpty(); slot++) {
                    Map<String, Object> p = obj(tpl.get(slot % tpl.size()));
                    long end = Math.min(dayEnd, t + Math.max(1, num(p.get("minutes"))) * 60_000);
                    out.add(map("id", d * 10_000_000 + c * 10_000 + slot + 1, "epg_channel_id", e.getKey(),
                            "title", p.get("title"), "description", p.getOrDefault("description", ""),
                            "start", t, "end", end));
                    t = end;
                }
                c++;
            }
        }
        return out;
    }

    static Map<String, Object> movie(Map<String, Object> user, long id) {
        Map<String, Object> m = find(data.get("movies"), id);
        if (m == null) throw new Fail(404, err("not found"));
        UserState st = state(user);
        Map<String, Object> w = st.watch.get(id);
        Map<String, Object> out = pick(m, "id", "name", "icon", "category_id", "rating", "duration", "container", "plot");
        out.put("position", w == null ? 0L : w.get("position"));
        out.put("status", w == null ? "" : w.get("status"));
        out.put("favorite", st.favorites.contains(map("type", "movie", "stream_id", id)));
        return out;
    }

    static Map<String, Object> series(long id) {
        Map<String, Object> s = find(data.get("series"), id);
        if (s == null) throw new Fail(404, err("not found"));
        return s;
    }

    static List<Object> episodes(Map<String, Object> user, long seriesId, long seasonId) {
        Map<String, Object> season = find(series(seriesId).get("seasons"), seasonId);
        if (season == null) throw new Fail(404, err("not found"));
        List<Object> out = pickAll(season.get("episodes"), "id", "title", "container", "duration");
        for (Object o : out) {
            Map<String, Object> w = state(user).watch.get(num(obj(o).get("id")));
            obj(o).put("position", w == null ? 0L : w.get("position"));
        }
        return out;
    }

    // ---- POST answers ----

    /** New order must be a permutation of the current favourites. */
    static Object saveFavorites(UserState st, Object in) {
        if (!(in instanceof List)) throw bad();
        List<Map<String, Object>> order = new ArrayList<>();
        for (Object f : arr(in)) order.add(fav(f));
        if (order.size() != st.favorites.size() || new HashSet<>(order).size() != order.size()
                || !new HashSet<>(order).equals(new HashSet<>(st.favorites))) throw bad();
        st.favorites = order;
        return map("saved", (long) order.size());
    }

    static Object addHistory(UserState st, Object in) {
        if (!(in instanceof Map)) throw bad();
        Map<String, Object> b = obj(in);
        if (!(b.get("id") instanceof Number) || !(b.get("type") instanceof String)) throw bad();
        Object time = b.getOrDefault("time", System.currentTimeMillis());
        if (!(time instanceof Number)) throw bad();
        st.history.add(map("id", num(b.get("id")), "type", b.get("type"), "name", text(b.get("name")),
                "icon", text(b.get("icon")), "time", num(time)));
        return map("count", (long) st.history.size());
    }

    static Object saveWatch(UserState st, Object in) {
        if (!(in instanceof Map)) throw bad();
        Map<String, Object> b = obj(in);
        Object status = b.get("status");
        if (!(b.get("id") instanceof Number) || !(b.get("position") instanceof Number)
                || !("watching".equals(status) || "watched".equals(status))) throw bad();
        long id = num(b.get("id"));
        Map<String, Object> w = map("id", id, "position", num(b.get("position")), "status", status);
        st.watch.remove(id); // latest wins, and moves to the end
        st.watch.put(id, w);
        return w;
    }

    /** A favourite as {type, stream_id}; 400 unless well formed. */
    static Map<String, Object> fav(Object o) {
        if (!(o instanceof Map) || !(obj(o).get("type") instanceof String) || !(obj(o).get("stream_id") instanceof Number))
            throw bad();
        return map("type", obj(o).get("type"), "stream_id", num(obj(o).get("stream_id")));
    }

    // ---- helpers ----

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                q.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
            }
        return q;
    }

    static long idParam(Map<String, String> q, String key) {
        try {
            return Long.parseLong(q.getOrDefault(key, ""));
        } catch (NumberFormatException e) {
            throw bad();
        }
    }

    static Map<String, Object> find(Object list, long id) {
        for (Object o : arr(list)) if (num(obj(o).get("id")) == id) return obj(o);
        return null;
    }

    /** Copies the given keys; image fields starting with "/" become URLs on this server. */
    static Map<String, Object> pick(Map<String, Object> src, String... keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) {
            Object v = src.get(k);
            if (k.equals("logo") || k.equals("icon") || k.equals("cover")) {
                String s = text(v);
                v = s.startsWith("/") ? base + s : s;
            }
            out.put(k, v);
        }
        return out;
    }

    static List<Object> pickAll(Object list, String... keys) {
        List<Object> out = new ArrayList<>();
        for (Object o : arr(list)) out.add(pick(obj(o), keys));
        return out;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            m.put((String) kv[i], v instanceof Integer n ? (Object) n.longValue() : v);
        }
        return m;
    }

    static Map<String, Object> err(String msg) { return map("error", msg); }
    static Fail bad() { return new Fail(400, err("bad request")); }
    static String text(Object o) { return o instanceof String s ? s : ""; }
    static String str(Object o) { return String.valueOf(o); }
    static long num(Object o) { return o instanceof Number n ? n.longValue() : 0; }
    @SuppressWarnings("unchecked") static Map<String, Object> obj(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked") static List<Object> arr(Object o) { return o == null ? List.of() : (List<Object>) o; }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    // ---- minimal JSON reader/writer (objects keep key order; integers read as Long) ----

    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.error();
            return v;
        }

        private Object value() {
            ws();
            char c = peek();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (skip('}')) return m;
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (skip(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (skip(']')) return l;
                do l.add(value()); while (skip(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : (Object) w.equals("true");
                }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.matches("-?\\d{1,18}")) return Long.parseLong(n);
            if (!n.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) throw error();
            return Double.parseDouble(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = next()) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = next();
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error();
                        try { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
                        catch (NumberFormatException x) { throw error(); }
                        i += 4;
                        break;
                    default:
                        if (e != '"' && e != '\\' && e != '/') throw error();
                        b.append(e);
                }
            }
            return b.toString();
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private char peek() { if (i >= s.length()) throw error(); return s.charAt(i); }
        private char next() { char c = peek(); i++; return c; }
        private boolean skip(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!skip(c)) throw error(); }
        private IllegalArgumentException error() { return new IllegalArgumentException("bad JSON at " + i); }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    b.append(sep);
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof Collection<?> l) {
                b.append('[');
                String sep = "";
                for (Object v : l) { b.append(sep); write(v, b); sep = ","; }
                b.append(']');
            } else if (o instanceof String s) quote(s, b);
            else b.append(o); // numbers, booleans, null
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
