/*
 * Keeps one server per test JVM, started on first use and reused by every later call. endpoint()
 * is synchronized so concurrent tests start only one. Port 0 lets the system pick a free port,
 * which getPort() reports back.
 */
package BraroTix;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Starts the service stand-in once for the tests, on a free localhost port with a page-size cap
 * of 2, and makes connections to it.
 */
public final class StandIn {
    /**
     * The base64 account key the server verifies signatures with and that connection() passes as
     * AccountKey. The two must match, or every request fails with 401.
     */
    public static final String KEY = "dGVzdC1hY2NvdW50LWtleS1mb3ItdGhlLXN0YW5kLWlu";
    private static DocumentServiceStandIn server;

    public static synchronized String endpoint() throws IOException {
        if (server == null) {
            server = DocumentServiceStandIn.start(0, KEY, 2, Path.of("stubs/data.json"));
        }
        return "http://localhost:" + server.getPort();
    }

    /**
     * Master-key settings for database "store", then the given name/value pairs.
     */
    public static DataConnection connection(String... settings) throws IOException {
        DataConnection connection = new DataConnection();
        connection.set("AccountEndpoint", endpoint() + "/");
        connection.set("AccountKey", KEY);
        connection.set("AuthScheme", "AccountKey");
        connection.set("schema", "store");
        // Extra settings are name/value pairs applied after the defaults. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            connection.set(settings[i], settings[i + 1]);
        }
        return connection;
    }

    /**
     * The rows TableMetadataLoader writes for a table of "store".
     */
    public static RequestContext loadColumns(DataConnection connection, String table) throws Exception {
        DataItem input = new DataItem();
        input.set("tableName", table);
        input.set("schemaname", "store");
        RequestContext context = new RequestContext(connection, input);
        new TableMetadataLoader().loadMetadata(context);
        return context;
    }
}
