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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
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
 * A stand-in for the document service, not the service itself, for tests and the example: serves
 * the databases, collections and documents of a JSON data file over HTTP on the loopback
 * interface, checks request signatures, pages feeds and runs a small SQL subset over the documents.
 */
public class DocumentServiceStandIn implements HttpHandler {
    private static final Pattern TOKEN = Pattern.compile(
            "\\G\\s*(?:(['\"])(.*?)\\1|(-?\\d[\\w.]*|@?\\w+|[!<>]=|[*,.\\[\\]()=<>]))\\s*", Pattern.DOTALL);
    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<", "<=", ">", ">=");
    private static final String[] LEVELS = {"databases", "collections", "documents"};
    private static final String[] PATHS = {"dbs/", "colls/", "docs/"};
    private final Map<JsonObject, JsonArray> children = new IdentityHashMap<JsonObject, JsonArray>();
    private final Map<String, JsonObject> resources = new HashMap<String, JsonObject>();
    private final JsonObject root;
    private final HttpServer server;
    private final byte[] accountKey;
    private final int pageSize;
    private long timestamp = 1714000000;

    private DocumentServiceStandIn(int port, byte[] accountKey, int pageSize, Path dataFile) throws IOException {
        this.accountKey = accountKey;
        this.pageSize = pageSize;
        root = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        register(root, 0, new byte[0], "", "", "");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
        DocumentServiceStandIn standIn =
                start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), Path.of(args[3]));
        System.out.println("http://localhost:" + standIn.getPort());
    }

    /**
     * Gives the parent's databases, collections or documents a _rid and a _self link, finds each by
     * its id path and its rid path, then does the same below it; documents also get _etag and _ts.
     */
    private void register(JsonObject parent, int level, byte[] parentRid, String parentLink, String parentPath,
            String parentNames) {
        children.put(parent, (JsonArray) parent.remove(LEVELS[level]));
        for (JsonElement element : children.get(parent)) {
            JsonObject resource = element.getAsJsonObject();
            String id = resource.get("id").getAsString();
            String path = parentPath + PATHS[level] + id;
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
                resource.addProperty("_ts", timestamp);
                timestamp++;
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
        String encoded = encodeRid(rid);
        return encoded.equals(encoded.toLowerCase(Locale.ROOT)) ? makeRid(prefix, length, name + "#") : rid;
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

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Answer answer;
        try {
            answer = serve(exchange);
        } catch (Exception ex) {
            status = ex instanceof Failure ? ((Failure) ex).status : 400;
            JsonObject error = new JsonObject();
            error.addProperty("code", status == 400 ? "BadRequest" : status == 401 ? "Unauthorized" : "NotFound");
            error.addProperty("message", String.valueOf(ex.getMessage()));
            answer = new Answer(error, 0);
        }
        byte[] body = answer.body.toString().getBytes(StandardCharsets.UTF_8);
        String charge = String.format(Locale.ROOT, "%.1f", 1 + 0.5 * answer.documentsRead);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-ms-request-charge", charge);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Checks the signature, then lists a feed, returns one document or runs a posted query.
     */
    private Answer serve(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String path = exchange.getRequestURI().getRawPath();
        List<String> segments = new ArrayList<String>();
        for (String segment : path.substring(1).split("/")) {
            segments.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        int count = segments.size();
        String method = exchange.getRequestMethod();
        boolean isQuery = method.equals("POST") && count == 5;
        if (!path.matches("/dbs(/[^/]+/colls(/[^/]+/docs(/[^/]+)?)?)?/?") || !method.equals("GET") && !isQuery) {
            throw new Failure(404, "Unknown path");
        }
        // The resource signed for: the document itself, else the one whose feed the path names.
        String named = String.join("/", segments.subList(0, count == 6 ? 6 : count - 1));
        JsonObject resource = count == 1 ? root : resources.get(named);
        boolean byRid = count > 1 && resource != null && resource.get("_self").getAsString().equals(named + "/");
        String resourceId = byRid ? segments.get(count == 6 ? 5 : count - 2).toLowerCase(Locale.ROOT) : named;
        checkSignature(exchange, count == 1 ? "dbs" : count == 3 ? "colls" : "docs", resourceId);
        if (resource == null) {
            throw new Failure(404, "Resource not found");
        }
        if (count < 4) {
            String rid = count == 1 ? "" : resource.get("_rid").getAsString();
            String feed = count == 1 ? "Databases" : "DocumentCollections";
            return new Answer(list(rid, feed, children.get(resource)), 0);
        }
        JsonObject collection = count == 5 ? resource : resources.get(String.join("/", segments.subList(0, 4)));
        List<JsonElement> documents = partitionDocuments(exchange, collection);
        if (count == 6) {
            if (!documents.contains(resource)) {
                throw new Failure(404, "Resource not found in this partition");
            }
            return new Answer(resource, 1);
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
        int to = Math.min(documents.size(), from + (maxItems > 0 ? Math.min(pageSize, maxItems) : pageSize));
        if (to < documents.size()) {
            exchange.getResponseHeaders().set("x-ms-continuation", String.valueOf(to));
        }
        JsonObject page = list(collection.get("_rid").getAsString(), "Documents", documents.subList(from, to));
        return new Answer(page, query == null ? to - from : query.scanned);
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
            } else if (part instanceof Integer && value.isJsonArray() && (Integer) part >= 0
                    && (Integer) part < value.getAsJsonArray().size()) {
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
        if (!OPERATORS.contains(operator)) {
            throw new Failure(400, "Unknown operator " + operator);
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
        if (value == null || operator.equals("=") || operator.equals("!=")) {
            boolean equal = value != null && (order == null ? value.equals(operand) : order == 0);
            return value != null && equal == operator.equals("=");
        }
        return order != null && (operator.contains("<") && order < 0 || operator.contains(">") && order > 0
                || operator.endsWith("=") && order == 0);
    }

    /**
     * An answer's body and the number of documents read for it.
     */
    private static final class Answer {
        private final JsonObject body;
        private final int documentsRead;

        Answer(JsonObject body, int documentsRead) {
            this.body = body;
            this.documentsRead = documentsRead;
        }
    }

    /**
     * A failed request with its HTTP status.
     */
    private static final class Failure extends RuntimeException {
        private final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One posted query: SELECT [TOP n] * or paths FROM a collection and its alias, then WHERE
     * comparisons and IN lists joined by AND and OR, read from its tokens.
     */
    private static final class Query {
        private final List<String> tokens = new ArrayList<String>();
        private final Map<String, JsonElement> parameters = new HashMap<String, JsonElement>();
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
            if (body.has("parameters")) {
                for (JsonElement parameter : body.getAsJsonArray("parameters")) {
                    JsonObject named = parameter.getAsJsonObject();
                    parameters.put(named.get("name").getAsString(), named.get("value"));
                }
            }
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
            String alias = readName();
            if (position < tokens.size() && !isNext("WHERE")) {
                alias = readName();
            }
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

        private boolean isNext(String token) {
            return position < tokens.size() && tokens.get(position).equalsIgnoreCase(token);
        }

        private boolean accept(String token) {
            if (isNext(token)) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new Failure(400, "Expected " + token);
            }
        }

        private String next() {
            if (position >= tokens.size()) {
                throw new Failure(400, "Unexpected end of query");
            }
            position++;
            return tokens.get(position - 1);
        }

        private String readName() {
            String name = next();
            if (!name.matches("[A-Za-z_]\\w*")) {
                throw new Failure(400, "Expected a name at " + name);
            }
            return name;
        }

        /**
         * A path such as c.dims.w, c.tags[0] or c["odd name"]: its root, then names and indexes.
         */
        private List<Object> readPath() {
            List<Object> path = new ArrayList<Object>();
            path.add(readName());
            while (isNext(".") || isNext("[")) {
                if (accept(".")) {
                    path.add(readName());
                } else {
                    expect("[");
                    String index = next();
                    path.add(index.startsWith("'") ? index.substring(1) : Integer.valueOf(index));
                    expect("]");
                }
            }
            roots.add(path.get(0));
            return path;
        }

        /**
         * Reads the WHERE, OR joining groups of comparisons joined by AND, and tells whether the
         * document meets it; it is read again for each document.
         */
        private boolean readWhere(JsonElement document) {
            boolean met = readAllOf(document);
            while (accept("OR")) {
                met = readAllOf(document) || met;
            }
            return met;
        }

        private boolean readAllOf(JsonElement document) {
            boolean met = readComparison(document);
            while (accept("AND")) {
                met = readComparison(document) && met;
            }
            return met;
        }

        private boolean readComparison(JsonElement document) {
            JsonElement value = valueAt(document, readPath());
            if (!accept("IN")) {
                String operator = next();
                return matches(value, operator, readOperand());
            }
            expect("(");
            boolean met = matches(value, "=", readOperand());
            while (accept(",")) {
                met = matches(value, "=", readOperand()) || met;
            }
            expect(")");
            return met;
        }

        private JsonElement readOperand() {
            String token = next();
            if (token.startsWith("@")) {
                if (!parameters.containsKey(token)) {
                    throw new Failure(400, "Unknown parameter " + token);
                }
                return parameters.get(token);
            }
            if (token.startsWith("'")) {
                return new JsonPrimitive(token.substring(1));
            }
            if (token.matches("-?\\d.*")) {
                return new JsonPrimitive(new BigDecimal(token));
            }
            if (!token.matches("(?i)true|false|null")) {
                throw new Failure(400, "Unexpected " + token);
            }
            return JsonParser.parseString(token.toLowerCase(Locale.ROOT));
        }
    }
}
