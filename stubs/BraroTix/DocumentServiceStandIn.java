/*
 * Serves stubs/data.json over plain HTTP through the JDK HttpServer and answers only GET reads and
 * POSTed queries. Creates, replaces and deletes all get 404, although the real document service
 * supports them.
 */
package BraroTix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in for the document service, not the service itself: serves the databases, collections
 * and documents of a JSON data file on localhost, checks request signatures, pages feeds and runs
 * a small SQL subset.
 */
public class DocumentServiceStandIn implements HttpHandler {
    private static final Pattern TOKEN = Pattern.compile(
            "\\G\\s*(?:(['\"])(.*?)\\1|(-?\\d[\\w.]*|@?\\w+|[!<>]=|[*,.\\[\\]()=<>]))\\s*", Pattern.DOTALL);
    private static final String[] LEVELS = {"databases", "collections", "documents"};
    private static final String[] PATHS = {"dbs/", "colls/", "docs/"};
    private final Map<JsonObject, JsonArray> children = new IdentityHashMap<JsonObject, JsonArray>();
    private final Map<String, JsonObject> resources = new HashMap<String, JsonObject>();
    private final HttpServer server;
    private final byte[] accountKey;
    private final int pageSize;
    /**
     * _ts counts up from a fixed start, one per document in file order, unlike the real service,
     * which stamps the time of the last write.
     */
    private long timestamp = 1714000000;

    private DocumentServiceStandIn(int port, byte[] accountKey, int pageSize, Path dataFile) throws IOException {
        this.accountKey = accountKey;
        this.pageSize = pageSize;
        JsonObject root = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        root.addProperty("_rid", "");
        resources.put("", root);
        register(root, 0, new byte[0], "", "", "");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static DocumentServiceStandIn start(int port, String accountKey, int pageSize, Path dataFile)
            throws IOException {
        return new DocumentServiceStandIn(port, Base64.getDecoder().decode(accountKey), pageSize, dataFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), Path.of(args[3])).getPort();
        System.out.println("http://localhost:" + port);
    }

    /**
     * Gives each database, collection or document under the parent a _rid and _self (documents also
     * _etag and _ts), finds it by its id path and rid path, and goes on below it.
     */
    private void register(JsonObject parent, int level, byte[] parentRid, String parentLink, String parentPath,
            String parentNames) {
        children.put(parent, (JsonArray) parent.remove(LEVELS[level]));
        for (JsonElement element : children.get(parent)) {
            JsonObject resource = element.getAsJsonObject();
            String id = resource.get("id").getAsString();
            String path = parentPath + PATHS[level] + id;
            // Rids come from SHA-256 of the id path, so they are the same on every run, whereas
            // the real service assigns its own.
            byte[] rid = makeRid(parentRid, level == 2 ? 8 : 4, parentNames + id);
            String encodedRid = encodeRid(rid);
            String link = parentLink + PATHS[level] + encodedRid;
            resource.addProperty("_rid", encodedRid);
            resource.addProperty("_self", link + "/");
            resources.put(path, resource);
            resources.put(link, resource);
            if (level < 2) {
                register(resource, level + 1, rid, link + "/", path + "/", parentNames + id + "/");
            } else {
                resource.addProperty("_etag", "\"" + HexFormat.of().formatHex(rid, 8, 16) + "\"");
                resource.addProperty("_ts", timestamp++);
            }
        }
    }

    /**
     * The prefix plus bytes of SHA-256(name), salted until the rid text has an upper-case letter.
     */
    private static byte[] makeRid(byte[] prefix, int length, String name) {
        byte[] rid = Arrays.copyOf(prefix, prefix.length + length);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
            System.arraycopy(hash, 0, rid, prefix.length, length);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
        return encodeRid(rid).matches("[^A-Z]*") ? makeRid(prefix, length, name + "#") : rid;
    }

    private static String encodeRid(byte[] rid) {
        return Base64.getEncoder().encodeToString(rid).replace('/', '-');
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private static int numberHeader(HttpExchange exchange, String name) {
        String value = header(exchange, name);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    private static void charge(HttpExchange exchange, int documentsRead) {
        // The charge is a fixed 1 plus 0.5 per document read, not the request-unit cost the real
        // service computes.
        exchange.getResponseHeaders().set("x-ms-request-charge", String.format(Locale.ROOT, "%.1f", 1 + 0.5 * documentsRead));
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        charge(exchange, 0);
        try {
            answer = serve(exchange);
        } catch (Exception ex) {
            status = ex instanceof Failure ? ((Failure) ex).status : 400;
            answer = new JsonObject();
            answer.addProperty("code", status == 400 ? "BadRequest" : status == 401 ? "Unauthorized" : "NotFound");
            answer.addProperty("message", String.valueOf(ex.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Checks the signature, then lists a feed, returns one document or runs a posted query.
     */
    private JsonObject serve(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String path = exchange.getRequestURI().getPath();
        List<String> segments = Arrays.asList(path.substring(1).split("/"));
        int count = segments.size();
        String method = exchange.getRequestMethod();
        boolean isQuery = method.equals("POST") && count == 5;
        if (!path.matches("/dbs(/[^/]+/colls(/[^/]+/docs(/[^/]+)?)?)?/?") || !method.equals("GET") && !isQuery) {
            throw new Failure(404, "Unknown path");
        }
        // The resource signed for: the document itself, else the one whose feed the path names.
        String named = String.join("/", segments.subList(0, count == 6 ? 6 : count - 1));
        JsonObject resource = resources.get(named);
        String last = named.substring(named.lastIndexOf('/') + 1);
        boolean byRid = resource != null && resource.get("_rid").getAsString().equals(last);
        checkSignature(exchange, count == 1 ? "dbs" : count == 3 ? "colls" : "docs", byRid ? last.toLowerCase(Locale.ROOT) : named);
        if (resource == null) {
            throw new Failure(404, "Resource not found");
        }
        if (count < 4) {
            String feed = count == 1 ? "Databases" : "DocumentCollections";
            return list(resource.get("_rid").getAsString(), feed, children.get(resource));
        }
        JsonObject collection = count == 5 ? resource : resources.get(String.join("/", segments.subList(0, 4)));
        List<JsonElement> documents = partitionDocuments(exchange, collection);
        if (count == 6) {
            if (!documents.contains(resource)) {
                throw new Failure(404, "Resource not found in this partition");
            }
            charge(exchange, 1);
            return resource;
        }
        Query query = null;
        if (isQuery) {
            if (!"true".equalsIgnoreCase(header(exchange, "x-ms-documentdb-isquery"))) {
                throw new Failure(400, "Only queries can be posted");
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            query = new Query(JsonParser.parseString(text).getAsJsonObject());
            documents = query.run(documents);
        }
        int maxItems = numberHeader(exchange, "x-ms-max-item-count");
        int from = numberHeader(exchange, "x-ms-continuation");
        // The continuation is the plain decimal offset of the next document, unlike the real
        // service's opaque token. Every page is also capped at pageSize, whatever
        // x-ms-max-item-count asks for.
        int to = Math.min(documents.size(), from + (maxItems > 0 ? Math.min(pageSize, maxItems) : pageSize));
        if (to < documents.size()) {
            exchange.getResponseHeaders().set("x-ms-continuation", String.valueOf(to));
        }
        charge(exchange, query == null ? to - from : query.scanned);
        return list(collection.get("_rid").getAsString(), "Documents", documents.subList(from, to));
    }

    private void checkSignature(HttpExchange exchange, String resourceType, String resourceId)
            throws GeneralSecurityException {
        String date = header(exchange, "x-ms-date");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(accountKey, "HmacSHA256"));
        String payload = exchange.getRequestMethod().toLowerCase(Locale.ROOT) + "\n" + resourceType + "\n"
                + resourceId + "\n" + String.valueOf(date).toLowerCase(Locale.ROOT) + "\n\n";
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        String token = URLEncoder.encode("type=master&ver=1.0&sig=" + signature, StandardCharsets.UTF_8);
        // Only the signature over the date is compared; the age of x-ms-date is never checked. The
        // real service refuses requests whose date is too far from its clock.
        if (date == null || !token.equals(header(exchange, "Authorization"))) {
            throw new Failure(401, "The authorization signature is wrong for this request");
        }
    }

    private List<JsonElement> partitionDocuments(HttpExchange exchange, JsonObject collection) {
        String partitionKey = header(exchange, "x-ms-documentdb-partitionkey");
        JsonElement keyValue = partitionKey == null ? null : JsonParser.parseString(partitionKey).getAsJsonArray().get(0);
        String keyPath = collection.getAsJsonObject("partitionKey").getAsJsonArray("paths").get(0).getAsString();
        List<Object> path = Arrays.asList((Object[]) keyPath.split("/"));
        List<JsonElement> documents = new ArrayList<JsonElement>();
        for (JsonElement document : children.get(collection)) {
            if (keyValue == null || matches(valueAt(document, path), "=", keyValue)) {
                documents.add(document);
            }
        }
        return documents;
    }

    private static JsonObject list(String rid, String name, Iterable<JsonElement> items) {
        JsonArray array = new JsonArray();
        for (JsonElement item : items) {
            array.add(item);
        }
        JsonObject feed = new JsonObject();
        feed.addProperty("_rid", rid);
        feed.add(name, array);
        feed.addProperty("_count", array.size());
        return feed;
    }

    /**
     * The value at the path of names and indexes (its first part, the root, skipped), or null.
     */
    private static JsonElement valueAt(JsonElement document, List<Object> path) {
        JsonElement value = document;
        for (int i = 1; i < path.size() && value != null; i++) {
            Object part = path.get(i);
            if (part instanceof String && value.isJsonObject()) {
                value = value.getAsJsonObject().get((String) part);
            } else if (part instanceof Integer && value.isJsonArray() && (Integer) part < value.getAsJsonArray().size()) {
                value = value.getAsJsonArray().get((Integer) part);
            } else {
                value = null;
            }
        }
        return value;
    }

    /**
     * Two numbers or two strings compare by order, other values by equality; null matches nothing.
     */
    private static boolean matches(JsonElement value, String operator, JsonElement operand) {
        if (!operator.matches("!?=|[<>]=?")) {
            throw new Failure(400, "Unknown operator " + operator);
        }
        if (value == null) {
            return false;
        }
        Integer order = null;
        if (value instanceof JsonPrimitive && operand instanceof JsonPrimitive) {
            JsonPrimitive left = (JsonPrimitive) value;
            JsonPrimitive right = (JsonPrimitive) operand;
            if (left.isNumber() && right.isNumber()) {
                order = left.getAsBigDecimal().compareTo(right.getAsBigDecimal());
            } else if (left.isString() && right.isString()) {
                order = left.getAsString().compareTo(right.getAsString());
            }
        }
        if (operator.equals("=") || operator.equals("!=")) {
            return (order == null ? value.equals(operand) : order == 0) == operator.equals("=");
        }
        return order != null && (operator.contains("<") && order < 0 || operator.contains(">") && order > 0
                || operator.endsWith("=") && order == 0);
    }

    private static final class Failure extends RuntimeException {
        private final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One posted query, read from its tokens: SELECT [TOP n] * or paths FROM a collection and its
     * alias, then WHERE comparisons and IN lists joined by AND and OR.
     */
    private static final class Query {
        private final List<String> tokens = new ArrayList<String>();
        private final JsonArray parameters;
        private final List<List<Object>> selected = new ArrayList<List<Object>>();
        private final List<Object> roots = new ArrayList<Object>();
        private int whereStart;
        private int position;
        private int top = -1;
        private int scanned;

        Query(JsonObject body) {
            String text = body.get("query").getAsString();
            Matcher matcher = TOKEN.matcher(text);
            int end = 0;
            while (matcher.find()) {
                tokens.add(matcher.group(1) != null ? "'" + matcher.group(2) : matcher.group(3));
                end = matcher.end();
            }
            if (end < text.length()) {
                throw new Failure(400, "Cannot read the query at " + end);
            }
            parameters = body.has("parameters") ? body.getAsJsonArray("parameters") : new JsonArray();
            expect("SELECT");
            if (accept("TOP")) {
                top = Integer.parseInt(next());
            }
            if (!accept("*")) {
                do {
                    selected.add(readPath());
                } while (accept(","));
            }
            expect("FROM");
            next();
            String alias = next();
            if (accept("WHERE")) {
                whereStart = position;
                readWhere(null);
            }
            if (position < tokens.size()) {
                throw new Failure(400, "Unexpected " + tokens.get(position));
            }
            roots.removeAll(List.of(alias));
            if (!roots.isEmpty()) {
                throw new Failure(400, "Unknown name " + roots.get(0));
            }
        }

        /**
         * The documents that meet the WHERE, or their selected fields, up to TOP; counts those scanned.
         */
        List<JsonElement> run(List<JsonElement> documents) {
            List<JsonElement> results = new ArrayList<JsonElement>();
            for (JsonElement document : documents) {
                if (results.size() == top) {
                    break;
                }
                scanned++;
                position = whereStart;
                if (whereStart > 0 && !readWhere(document)) {
                    continue;
                }
                JsonObject fields = new JsonObject();
                for (List<Object> path : selected) {
                    String field = "";
                    for (Object part : path) {
                        field = part instanceof String ? (String) part : field;
                    }
                    JsonElement value = valueAt(document, path);
                    if (value != null) {
                        fields.add(field, value);
                    }
                }
                results.add(selected.isEmpty() ? document : fields);
            }
            return results;
        }

        private boolean accept(String token) {
            boolean found = position < tokens.size() && tokens.get(position).equalsIgnoreCase(token);
            if (found) {
                position++;
            }
            return found;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new Failure(400, "Expected " + token);
            }
        }

        private String next() {
            if (position == tokens.size()) {
                throw new Failure(400, "Unexpected end of query");
            }
            return tokens.get(position++);
        }

        /**
         * A path such as c.dims.w, c.tags[0] or c["odd name"]: its root, then names and indexes.
         */
        private List<Object> readPath() {
            List<Object> path = new ArrayList<Object>();
            path.add(next());
            boolean more = true;
            while (more) {
                if (accept(".")) {
                    path.add(next());
                } else if (accept("[")) {
                    String index = next();
                    path.add(index.startsWith("'") ? index.substring(1) : Integer.parseUnsignedInt(index));
                    expect("]");
                } else {
                    more = false;
                }
            }
            roots.add(path.get(0));
            return path;
        }

        /**
         * Reads the WHERE (OR over groups joined by AND) again and tells whether the document meets it.
         */
        private boolean readWhere(JsonElement document) {
            boolean met = false;
            do {
                boolean allMet = true;
                do {
                    allMet = readComparison(document) && allMet;
                } while (accept("AND"));
                met = met || allMet;
            } while (accept("OR"));
            return met;
        }

        private boolean readComparison(JsonElement document) {
            JsonElement value = valueAt(document, readPath());
            if (!accept("IN")) {
                return matches(value, next(), readOperand());
            }
            expect("(");
            boolean met = false;
            do {
                met = matches(value, "=", readOperand()) || met;
            } while (accept(","));
            expect(")");
            return met;
        }

        private JsonElement readOperand() {
            String token = next();
            if (token.startsWith("'")) {
                return new JsonPrimitive(token.substring(1));
            }
            if (token.matches("-?\\d.*")) {
                return new JsonPrimitive(new BigDecimal(token));
            }
            if (token.matches("(?i)true|false|null")) {
                return JsonParser.parseString(token.toLowerCase(Locale.ROOT));
            }
            for (JsonElement parameter : parameters) {
                if (parameter.getAsJsonObject().get("name").getAsString().equals(token)) {
                    return parameter.getAsJsonObject().get("value");
                }
            }
            throw new Failure(400, (token.startsWith("@") ? "Unknown parameter " : "Unexpected ") + token);
        }
    }
}
