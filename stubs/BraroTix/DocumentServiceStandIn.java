package BraroTix;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the document service for tests and the example: serves the databases,
 * collections and documents of a JSON data file over HTTP on the loopback interface, checks
 * request signatures, pages feeds and runs a small SQL subset over the documents.
 */
public class DocumentServiceStandIn {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(['\"])(.*?)\\1|(-?\\d[\\w.]*|@?\\w+|[!<>]=|<>|[*,.\\[\\]()=<>]))\\s*", Pattern.DOTALL);
    private final Map<JsonObject, JsonArray> kids = new IdentityHashMap<>();
    private final JsonObject root = new JsonObject();
    private final HttpServer server;
    private final byte[] key;
    private final int pageSize;

    private DocumentServiceStandIn(int port, byte[] key, int pageSize, Path file) throws IOException {
        this.key = key;
        this.pageSize = pageSize;
        kids.put(root, JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("databases"));
        long ts = 1714000000;
        for (JsonElement d : kids.get(root)) {
            JsonObject db = d.getAsJsonObject();
            byte[] dbRid = rid(new byte[0], 4, db.get("id").getAsString());
            String dbSelf = ids(db, dbRid, "dbs/");
            kids.put(db, (JsonArray) db.remove("collections"));
            for (JsonElement c : kids.get(db)) {
                JsonObject coll = c.getAsJsonObject();
                String name = db.get("id").getAsString() + "/" + coll.get("id").getAsString();
                byte[] collRid = rid(dbRid, 4, name);
                String pk = "{\"paths\": [" + coll.get("partitionKey") + "], \"kind\": \"Hash\"}";
                coll.add("partitionKey", JsonParser.parseString(pk));
                coll.add("indexingPolicy", JsonParser.parseString("{\"indexingMode\": " + coll.remove("indexingMode") + "}"));
                String self = ids(coll, collRid, dbSelf + "colls/") + "docs/";
                kids.put(coll, (JsonArray) coll.remove("documents"));
                for (JsonElement e : kids.get(coll)) {
                    JsonObject doc = e.getAsJsonObject();
                    byte[] r = rid(collRid, 8, name + "/" + doc.get("id").getAsString());
                    ids(doc, r, self);
                    doc.addProperty("_etag", "\"" + HexFormat.of().formatHex(r, 8, 16) + "\"");
                    doc.addProperty("_ts", ts++);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static DocumentServiceStandIn start(int port, String accountKey, int pageSize, Path dataFile)
            throws IOException {
        DocumentServiceStandIn s =
                new DocumentServiceStandIn(port, Base64.getDecoder().decode(accountKey), pageSize, dataFile);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** args: port accountKey pageSize dataFile; prints "http://localhost:<port>" and keeps serving. */
    public static void main(String[] args) throws Exception {
        DocumentServiceStandIn s = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), Path.of(args[3]));
        System.out.println("http://localhost:" + s.getPort());
    }

    /** Sets _rid and _self (under the parent link) on o; returns the self link. */
    private static String ids(JsonObject o, byte[] rid, String parent) {
        o.addProperty("_rid", enc(rid));
        o.addProperty("_self", parent + enc(rid) + "/");
        return parent + enc(rid) + "/";
    }

    /** The prefix plus bytes of SHA-256(name), salted until the rid text has an upper-case letter. */
    private static byte[] rid(byte[] prefix, int extra, String name) {
        for (int salt = 0; ; salt++) {
            byte[] b = Arrays.copyOf(prefix, prefix.length + extra);
            try {
                String text = salt == 0 ? name : name + "#" + salt;
                byte[] h = MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8));
                System.arraycopy(h, 0, b, prefix.length, extra);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (!enc(b).equals(enc(b).toLowerCase(Locale.ROOT))) return b;
        }
    }

    private static String enc(byte[] b) {
        return Base64.getEncoder().encodeToString(b).replace('/', '-');
    }

    private static String hdr(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    private void handle(HttpExchange ex) throws IOException {
        int[] read = {0, 200};
        JsonObject body = new JsonObject();
        try {
            body = serve(ex, read);
        } catch (Exception e) {
            read[1] = e instanceof Fail f ? f.status : 400;
            body.addProperty("code", read[1] == 400 ? "BadRequest" : read[1] == 401 ? "Unauthorized" : "NotFound");
            body.addProperty("message", String.valueOf(e.getMessage()));
        }
        byte[] b = body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.getResponseHeaders().set("x-ms-request-charge", String.format(Locale.ROOT, "%.1f", 1 + 0.5 * read[0]));
        ex.sendResponseHeaders(read[1], b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** Answers one request; read[0] gets the number of documents read, read[1] the status. */
    private JsonObject serve(HttpExchange ex, int[] read) throws Exception {
        String path = ex.getRequestURI().getRawPath(), h;
        boolean get = ex.getRequestMethod().equals("GET");
        if (!path.matches("/dbs(/[^/]+/colls(/[^/]+/docs(/[^/]+)?)?)?/?") || !get
                && !(ex.getRequestMethod().equals("POST") && path.matches("/dbs/[^/]+/colls/[^/]+/docs/?")))
            throw new Fail(404, "Unknown path");
        List<String> s = new ArrayList<>();
        for (String p : path.substring(1).split("/")) s.add(URLDecoder.decode(p.replace("+", "%2B"), UTF_8));
        int n = s.size(), k = n == 6 ? 6 : n - 1;
        JsonObject[] r = resolve(s, true);
        boolean byRid = k > 0 && r[k / 2 - 1] != null;
        if (!byRid) r = resolve(s, false);
        auth(ex, n == 1 ? "dbs" : n == 3 ? "colls" : "docs",
                k == 0 ? "" : byRid ? s.get(k - 1).toLowerCase(Locale.ROOT) : String.join("/", s.subList(0, k)));
        if (k > 0 && r[k / 2 - 1] == null) throw new Fail(404, "Resource not found");
        if (n < 4) return list(n == 1 ? "" : r[0].get("_rid").getAsString(), n == 1 ? "Databases" : "DocumentCollections",
                kids.get(n == 1 ? root : r[0]));
        List<JsonElement> res = docs(ex, r[1]);
        if (n == 6) {
            if (!res.contains(r[2])) throw new Fail(404, "Resource not found in this partition");
            read[0] = 1;
            return r[2];
        }
        if (!get) {
            if (!"true".equalsIgnoreCase(hdr(ex, "x-ms-documentdb-isquery")))
                throw new Fail(400, "Only queries can be posted");
            String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Query q = new Query(JsonParser.parseString(text).getAsJsonObject());
            res = q.run(res);
            read[0] = q.scanned;
        }
        int size = pageSize;
        if ((h = hdr(ex, "x-ms-max-item-count")) != null && Integer.parseInt(h.trim()) > 0)
            size = Math.min(size, Integer.parseInt(h.trim()));
        h = hdr(ex, "x-ms-continuation");
        int from = h == null ? 0 : Integer.parseInt(h.trim()), to = Math.min(res.size(), from + size);
        List<JsonElement> page = res.subList(from, to);
        if (get) read[0] = page.size();
        if (to < res.size()) ex.getResponseHeaders().set("x-ms-continuation", String.valueOf(to));
        return list(r[1].get("_rid").getAsString(), "Documents", page);
    }

    /** Finds database, collection and document of the path by rid or by id (null when missing). */
    private JsonObject[] resolve(List<String> s, boolean byRid) {
        JsonObject[] r = new JsonObject[3];
        for (int i = 1; i < s.size() && (i == 1 || r[i / 2 - 1] != null); i += 2)
            for (JsonElement e : kids.get(i == 1 ? root : r[i / 2 - 1]))
                if (s.get(i).equals(e.getAsJsonObject().get(byRid ? "_rid" : "id").getAsString()))
                    r[i / 2] = e.getAsJsonObject();
        return r;
    }

    private void auth(HttpExchange ex, String type, String id) throws Exception {
        String date = hdr(ex, "x-ms-date");
        Map<String, String> kv = new HashMap<>();
        try {
            for (String p : URLDecoder.decode(String.valueOf(hdr(ex, "Authorization")), UTF_8).split("&"))
                kv.put(p.split("=", 2)[0], p.substring(p.indexOf('=') + 1));
        } catch (IllegalArgumentException e) {
            kv.clear();
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        String payload = ex.getRequestMethod().toLowerCase(Locale.ROOT) + "\n" + type + "\n" + id + "\n"
                + String.valueOf(date).toLowerCase(Locale.ROOT) + "\n\n";
        if (date == null || !"master".equals(kv.get("type"))
                || !Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(UTF_8))).equals(kv.get("sig")))
            throw new Fail(401, "The authorization signature is wrong for this request");
    }

    /** The collection's documents; only those of the request's partition key when it gives one. */
    private List<JsonElement> docs(HttpExchange ex, JsonObject coll) {
        String h = hdr(ex, "x-ms-documentdb-partitionkey");
        JsonElement v = h == null ? null : JsonParser.parseString(h).getAsJsonArray().get(0);
        String pk = coll.getAsJsonObject("partitionKey").getAsJsonArray("paths").get(0).getAsString();
        List<Object> path = List.of((Object[]) pk.split("/"));
        List<JsonElement> r = new ArrayList<>();
        for (JsonElement d : kids.get(coll))
            if (v == null || eq(get(d, path), v)) r.add(d);
        return r;
    }

    private static JsonObject list(String rid, String name, Iterable<JsonElement> items) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        o.addProperty("_rid", rid);
        o.add(name, a);
        o.addProperty("_count", a.size());
        return o;
    }

    /** The value at the path (whose first segment, the root, is skipped), or null when missing. */
    private static JsonElement get(JsonElement e, List<Object> path) {
        for (Object p : path.subList(1, path.size())) {
            if (p instanceof String n && e instanceof JsonObject o) e = o.get(n);
            else if (p instanceof Integer i && e instanceof JsonArray a && i >= 0 && i < a.size())
                e = a.get(i);
            else return null;
            if (e == null) return null;
        }
        return e;
    }

    /** Compares two numbers or two strings; null for other pairs. */
    private static Integer cmp(JsonElement a, JsonElement b) {
        if (!(a instanceof JsonPrimitive x && b instanceof JsonPrimitive y)) return null;
        if (x.isNumber() && y.isNumber()) return x.getAsBigDecimal().compareTo(y.getAsBigDecimal());
        return x.isString() && y.isString() ? x.getAsString().compareTo(y.getAsString()) : null;
    }

    /** JSON equality, numbers by value; a missing value (null) equals nothing. */
    private static boolean eq(JsonElement a, JsonElement b) {
        Integer c = cmp(a, b);
        return a != null && (c == null ? a.equals(b) : c == 0);
    }

    /** Applies a comparison operator; a missing value satisfies none. */
    private static boolean test(JsonElement a, String op, JsonElement b) {
        Integer c = cmp(a, b);
        if (a == null || op.equals("=")) return eq(a, b);
        if (op.equals("!=") || op.equals("<>")) return !eq(a, b);
        return c != null && (op.contains("<") && c < 0 || op.contains(">") && c > 0 || op.contains("=") && c == 0);
    }

    /** A failed request with its HTTP status. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One query: tokens, a recursive-descent parser building the filter, and a runner. */
    private static final class Query {
        final List<String> t = new ArrayList<>();
        final Map<String, JsonElement> params = new HashMap<>();
        final List<List<Object>> paths = new ArrayList<>();
        List<List<Object>> select;
        Predicate<JsonElement> where = d -> true;
        int p, top = -1, scanned;

        Query(JsonObject body) {
            String q = body.get("query").getAsString();
            Matcher m = TOKEN.matcher(q);
            for (int i = 0; i < q.length(); i = m.end()) {
                if (!m.region(i, q.length()).lookingAt()) throw new Fail(400, "Cannot read the query at " + i);
                t.add(m.group(1) != null ? "'" + m.group(2) : m.group(3));
            }
            if (body.has("parameters"))
                for (JsonElement e : body.getAsJsonArray("parameters"))
                    params.put(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject().get("value"));
            need("SELECT");
            if (take("TOP")) top = Integer.parseInt(next());
            if (!take("*")) {
                select = new ArrayList<>();
                do select.add(path()); while (take(","));
            }
            need("FROM");
            String alias = ident();
            if (p < t.size() && !is("WHERE")) alias = ident();
            if (take("WHERE")) where = or();
            if (p < t.size()) throw new Fail(400, "Unexpected " + t.get(p));
            for (List<Object> x : paths)
                if (!x.get(0).equals(alias)) throw new Fail(400, "Unknown name " + x.get(0));
        }

        List<JsonElement> run(List<JsonElement> docs) {
            List<JsonElement> r = new ArrayList<>();
            for (JsonElement d : docs) {
                if (r.size() == top) break;
                scanned++;
                if (!where.test(d)) continue;
                JsonObject o = new JsonObject();
                for (List<Object> x : select == null ? List.<List<Object>>of() : select) {
                    String name = "";
                    for (Object s : x) name = s instanceof String n ? n : name;
                    if (get(d, x) != null) o.add(name, get(d, x));
                }
                r.add(select == null ? d : o);
            }
            return r;
        }

        boolean is(String s) {
            return p < t.size() && t.get(p).equalsIgnoreCase(s);
        }

        boolean take(String s) {
            return is(s) && ++p > 0;
        }

        void need(String s) {
            if (!take(s)) throw new Fail(400, "Expected " + s);
        }

        String next() {
            if (p >= t.size()) throw new Fail(400, "Unexpected end of query");
            return t.get(p++);
        }

        String ident() {
            String s = next();
            if (!s.matches("[A-Za-z_]\\w*")) throw new Fail(400, "Expected a name at " + s);
            return s;
        }

        List<Object> path() {
            List<Object> r = new ArrayList<>(List.of(ident()));
            while (is(".") || is("["))
                if (take(".")) r.add(ident());
                else if (take("[")) {
                    String s = next();
                    r.add(s.startsWith("'") ? s.substring(1) : Integer.valueOf(s));
                    need("]");
                }
            paths.add(r);
            return r;
        }

        Predicate<JsonElement> or() {
            Predicate<JsonElement> c = and();
            while (take("OR")) c = c.or(and());
            return c;
        }

        Predicate<JsonElement> and() {
            Predicate<JsonElement> c = prim();
            while (take("AND")) c = c.and(prim());
            return c;
        }

        Predicate<JsonElement> prim() {
            if (take("(")) {
                Predicate<JsonElement> c = or();
                need(")");
                return c;
            }
            List<Object> path = path();
            if (take("IN")) {
                need("(");
                List<JsonElement> vs = new ArrayList<>();
                do vs.add(operand()); while (take(","));
                need(")");
                return d -> vs.stream().anyMatch(v -> eq(get(d, path), v));
            }
            String op = next();
            if (!Set.of("=", "!=", "<>", "<", "<=", ">", ">=").contains(op))
                throw new Fail(400, "Unknown operator " + op);
            JsonElement v = operand();
            return d -> test(get(d, path), op, v);
        }

        JsonElement operand() {
            String s = next();
            char c = s.charAt(0);
            if (c == '@' && !params.containsKey(s)) throw new Fail(400, "Unknown parameter " + s);
            return c == '@' ? params.get(s) : c == '\'' ? new JsonPrimitive(s.substring(1))
                    : c == '-' || Character.isDigit(c) ? new JsonPrimitive(new BigDecimal(s))
                    : switch (s.toLowerCase(Locale.ROOT)) {
                        case "true", "false" -> new JsonPrimitive(Boolean.valueOf(s));
                        case "null" -> JsonNull.INSTANCE;
                        default -> throw new Fail(400, "Unexpected " + s);
                    };
        }
    }
}
