/*
 * Holds one command's state and sends its HTTP requests. Callers put the request's settings into a
 * DataItem (url, requesttype, postdata, header values by setting name, element names and paths)
 * and call execute. execute sends the request with the shared HttpClient, retries throttled
 * answers, turns an error status into a ProviderException and reads the JSON body into DataItems
 * through JsonReader. Metadata loaders write result rows with writeField and endRow, and callers
 * collect them with getRows. Every response read on one context fills the same column map.
 */
package BraroTix;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One command run on a connection: its input, its attributes ("connection", "query",
 * "opSettings"), the requests it sends to the service and the rows it writes.
 */
public class RequestContext {
    /**
     * One client is shared by all contexts.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final String API_VERSION = "2018-12-31";
    /**
     * Counts the retries after the first send, so at most four sends are made in all.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Request header, and the request setting that holds its value.
     */
    private static final String[][] HEADERS = {
        {"Authorization", "token"},
        {"x-ms-date", "x-ms-date"},
        {"x-ms-max-item-count", "x-ms-max-item-count"},
        {"x-ms-continuation", "x-ms-continuation"},
        {"x-ms-documentdb-partitionkey", "partitionkey"},
        {"x-ms-documentdb-query-enablecrosspartition", "enablecrosspartition"},
        {"x-ms-documentdb-isquery", "x-ms-documentdb-isquery"},
        {"x-ms-consistency-level", "consistencyLevel"}};

    private final DataItem input;
    /**
     * Holds what callers set, such as query and opSettings; the connection is put in at
     * construction. Hashtable throws on a null name or a null value.
     */
    private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    /**
     * Shared by every execute on this context, so all pages of one command fill one column map.
     */
    private final HashMap responseColumns = new LinkedHashMap();
    private final List<DataItem> rows = new ArrayList<DataItem>();
    /**
     * The row being written; fields written after the last endRow are not yet in getRows.
     */
    private DataItem row = new DataItem();

    public RequestContext(DataConnection connection, DataItem input) {
        this.input = input;
        attributes.put("connection", connection);
    }

    public DataItem getInput() {
        return input;
    }

    public String getParameter(String name) {
        return input.get(name);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public DataItem createItem() {
        return new DataItem();
    }

    public void writeField(String name, String value) {
        row.setValue(name, value);
    }

    public void endRow() {
        rows.add(row);
        row = new DataItem();
    }

    /**
     * The rows written so far, one per endRow.
     */
    public List<DataItem> getRows() {
        return rows;
    }

    public DataItem[] execute(ResponseTracker tracker, DataItem request) throws ProviderException {
        // When opSettings was never set, settings is null, and execute then neither flattens nor
        // keeps raw element text.
        return execute(tracker, request, (OperationSettings) getAttribute("opSettings"));
    }

    /**
     * Sends the request its settings describe (url, requesttype, postdata, headers) and reads the
     * answer into items. An error status throws with the code and message read from the answer;
     * a throttled request is retried after the time the service asks for.
     */
    DataItem[] execute(ResponseTracker tracker, DataItem request, OperationSettings settings) throws ProviderException {
        // x-ms-version is always sent; each other header is sent only when its setting is
        // non-empty.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(request.get("url"))).header("x-ms-version", API_VERSION);
        // For example, the token setting is sent as Authorization, and partitionkey as
        // x-ms-documentdb-partitionkey.
        for (String[] header : HEADERS) {
            if (!Utils.isNullOrEmpty(request.get(header[1]))) {
                builder.header(header[0], request.get(header[1]));
            }
        }
        String body = request.get("postdata");
        // A body adds Content-Type, application/json unless contenttype is given.
        if (body != null) {
            builder.header("Content-Type", Utils.defaultIfEmpty(request.get("contenttype"), "application/json"));
        }
        // The method defaults to GET; without postdata the request carries no body, whatever the
        // method.
        builder.method(Utils.defaultIfEmpty(request.get("requesttype"), "GET"),
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // ThrottleCodes is a comma-separated list of statuses to send again; with no list, the
        // first answer is returned as it is.
        HttpResponse<String> response = send(builder.build(), Utils.split(Utils.defaultIfNull(request.get("ThrottleCodes"), ""), ","));
        // Tracking comes before the status check, so the charge and continuation of a failed
        // answer are recorded too.
        tracker.track(response);
        // Any status of 400 or more throws, including a throttled status that was still returned
        // after the last retry.
        if (response.statusCode() >= 400) {
            throw error(request, response);
        }
        ReaderSettings reader = new ReaderSettings();
        reader.columns = responseColumns;
        reader.separator = CosmosQueryHandler.getSeparatorCharacter(request);
        // Flattening needs settings whose parse mode is JSON_STREAM_FLATTEN. Raw element text
        // needs RAW output and is kept under ResponseSettings.resultElementName.
        reader.flatten = settings != null && settings.getParseMode() == ParseMode.JSON_STREAM_FLATTEN;
        reader.lowercaseKeys = Utils.toBoolean(request.get("UseLowercaseKeys"), false);
        reader.rawElementName = settings != null && settings.getOutputFormat() == OutputFormat.RAW ? ResponseSettings.resultElementName : null;
        Map<String, String> paths = new LinkedHashMap<String, String>();
        // elementname# and elementpath# are parallel lists, and the i-th path is read into the
        // field with the i-th name. A path list shorter than the name list throws an index error.
        // Paths are map keys, so a repeated path keeps only its last name.
        Vector<String> names = request.getList("elementname#");
        for (int i = 0; i < names.size(); i++) {
            paths.put(request.getList("elementpath#").get(i), names.get(i));
        }
        JsonReader json = new JsonReader(reader);
        // Items repeat at repeatelementxpath, /json when unset; PushRawJsonValues defaults to
        // false.
        json.read(response.body(), paths, Utils.defaultIfEmpty(request.get("repeatelementxpath"), "/json"),
                Utils.toBoolean(request.get("PushRawJsonValues"), false));
        return (DataItem[]) json.getItems().toArray(new DataItem[0]);
    }

    private static HttpResponse<String> send(HttpRequest request, String[] throttleCodes) throws ProviderException {
        try {
            // The loop ends only by return or exception: attempt 0 is the first send, and at
            // attempt MAX_RETRIES the answer is returned whatever its status.
            for (int attempt = 0; ; attempt++) {
                HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                // A status not in throttleCodes returns at once; for example, two throttled
                // answers followed by a success make three sends.
                if (attempt == MAX_RETRIES || Utils.indexOf(throttleCodes, String.valueOf(response.statusCode())) < 0) {
                    return response;
                }
                // Waits the time in x-ms-retry-after-ms, with 1000 ms passed to Utils.toLong as
                // the fallback.
                Thread.sleep(Utils.toLong(response.headers().firstValue("x-ms-retry-after-ms").orElse(null), 1000L));
            }
        } catch (IOException | InterruptedException ex) {
            // Network failures and interruption both become a ProviderException with code 500 that
            // names the URI.
            throw Errors.create("500", "The request to {0} failed: {1}", request.uri(), Utils.errorMessage(ex));
        }
    }

    /**
     * The code and message at the error paths the request names, else the status and the body.
     */
    private static ProviderException error(DataItem request, HttpResponse<String> response) {
        Map<String, String> paths = new LinkedHashMap<String, String>();
        for (String kind : new String[] {"Code", "Message"}) {
            // Code and Message may each list several comma-separated paths, defaulting to
            // /json/code and /json/message. All of the paths go into one map from path to field
            // name.
            for (String path : Utils.split(Utils.defaultIfEmpty(request.get("Error" + kind + "Path"), "/json/" + kind.toLowerCase()), ",")) {
                paths.put(path, kind);
            }
        }
        DataItem answer = new DataItem();
        // When parsing fails, answer stays empty, so the code falls back to the status number and
        // the message to the raw body.
        try {
            JsonReader json = new JsonReader(new ReaderSettings());
            json.read(response.body(), paths, "/json", false);
            // Only the first item is used; if there are no items, get(0) fails, and that failure
            // is caught below like any runtime error.
            answer = (DataItem) json.getItems().get(0);
        } catch (ProviderException | RuntimeException ex) {
            // not a JSON error answer: the status and the body are used
        }
        return new ProviderException(Utils.defaultIfNull(answer.get("Code"), String.valueOf(response.statusCode())),
                Utils.defaultIfNull(answer.get("Message"), response.body()));
    }
}
