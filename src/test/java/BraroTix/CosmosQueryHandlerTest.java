/*
 * Tests the query handler's static builders and its execute step. They cover the HMAC master token
 * and its auth-scheme branches, the settings execute reads, the refusal of JSON select items,
 * schema lookups against a running document service, result-field filling, JSON path reads, and
 * the URI, path and name helpers. The run helper executes a new handler over a connection and an
 * input item, so tests can read its fields afterwards.
 */
package BraroTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class CosmosQueryHandlerTest {
    private static final String DATE = "Sat, 01 Aug 2026 00:00:00 GMT";

    private static CosmosQueryHandler run(DataConnection connection, DataItem input) throws Exception {
        CosmosQueryHandler handler = new CosmosQueryHandler();
        handler.execute(new RequestContext(connection, input));
        return handler;
    }

    @Test
    void masterTokenIsTheUrlEncodedHmacOfTheRequest() throws Exception {
        // The expected token is recomputed with the Base64-decoded key. The signed text is the
        // lower-cased verb, the lower-cased resource type, the resource id as given and the
        // lower-cased date, each ending in a newline, then one empty line.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(StandIn.KEY), "HmacSHA256"));
        String payload = "get\ndocs\nabc==\n" + DATE.toLowerCase() + "\n\n";
        String sig = Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        // The signature goes into type=master&ver=1.0&sig=..., and the whole string is then
        // form-URL-encoded.
        assertEquals(Utils.urlEncode("type=master&ver=1.0&sig=" + sig),
                CosmosQueryHandler.buildMasterToken("GET", "abc==", "DOCS", StandIn.KEY, DATE));
    }

    @Test
    void authTokenBranches() throws Exception {
        DataItem request = new DataItem();
        request.set("AuthScheme", "accountkey");
        request.set("AccountKey", StandIn.KEY);
        request.set("requesttype", "GET");
        // With account-key auth, a null verb gives the same token as GET, the requesttype set
        // above.
        assertEquals(CosmosQueryHandler.buildMasterToken("GET", "", "dbs", StandIn.KEY, DATE),
                CosmosQueryHandler.buildAuthToken(request, null, "", "dbs", DATE));
        request.set("tokenType", "Resource");
        // With tokenType Resource, the account key itself is the token and nothing is signed.
        assertEquals(StandIn.KEY, CosmosQueryHandler.buildAuthToken(request, "GET", "", "dbs", DATE));
        request.set("AuthScheme", "OAuth");
        request.set("OAuthAccessToken", "t0k");
        // OAuth puts the access token in sig of a type=aad string, URL-encoded as a whole.
        assertEquals("type%3Daad%26ver%3D1.0%26sig%3Dt0k", CosmosQueryHandler.buildAuthToken(request, "GET", "", "dbs", DATE));
        request.set("OAuthAccessToken", "");
        ProviderException ex = assertThrows(ProviderException.class,
                () -> CosmosQueryHandler.buildAuthToken(request, "GET", "", "dbs", DATE));
        assertTrue(ex.getMessage().startsWith("You must either provide the OAuthAccessToken"));
    }

    @Test
    void executeReadsTheSettings() throws Exception {
        DataItem input = new DataItem();
        // Input settings that turn type detection off, set the scan depth to 7 and make id the
        // partition key name.
        input.set("typeDetectionScheme", "NONE");
        input.set("rowScanDepth", "7");
        input.set("UseRidAsPK", "false");
        CosmosQueryHandler handler = run(StandIn.connection("AuthScheme", "OAuth"), input);
        assertEquals(StandIn.endpoint(), handler.accountEndpoint);
        // For OAuth the scope is the endpoint followed by /.default offline_access.
        assertEquals(StandIn.endpoint() + "/.default offline_access", handler.properties.get("scope"));
        assertFalse(handler.typeDetectionEnabled);
        assertEquals(7, handler.rowScanDepth);
        assertEquals("id", handler.partitionKeyName);
        // Without a query attribute, execute makes no request builder.
        assertNull(handler.requestBuilder);

        DataConnection plain = StandIn.connection("AccountEndpoint", StandIn.endpoint());
        handler = run(plain, new DataItem());
        assertEquals(StandIn.endpoint(), handler.accountEndpoint);
        assertNull(handler.properties.get("scope"));
        // Defaults when nothing is set: detection on, a scan depth of 100, and _rid as the
        // partition key name.
        assertTrue(handler.typeDetectionEnabled);
        assertEquals(100, handler.rowScanDepth);
        assertEquals("_rid", handler.partitionKeyName);
    }

    @Test
    void executeRefusesJsonExpressionsOnlyWhenNotFlattening() throws Exception {
        // A select list holding only a JSON expression, with TOP -1 and an empty GROUP BY.
        SqlStatement statement = new SelectStatement(new TableReference(null, "items"),
                new ItemList<SelectColumn>(List.of(new JsonExpression("obj", null))), null, null, -1, List.of());
        RequestContext context = new RequestContext(StandIn.connection("FlattenObjects", "false"), new DataItem());
        context.setAttribute("query", new QueryStatement(StatementType.SELECT, statement));
        // With FlattenObjects false, execute refuses the statement; with the connection's defaults
        // it builds a request instead.
        ProviderException ex = assertThrows(ProviderException.class, () -> new CosmosQueryHandler().execute(context));
        assertTrue(ex.getMessage().startsWith("Cannot flatten JSON expressions"));
        RequestContext flattening = new RequestContext(StandIn.connection(), new DataItem());
        flattening.setAttribute("query", new QueryStatement(StatementType.SELECT, statement));
        CosmosQueryHandler handler = new CosmosQueryHandler();
        handler.execute(flattening);
        assertNotNull(handler.requestBuilder);
    }

    @Test
    void schemaRidIsFoundByNameIgnoringCase() throws Exception {
        CosmosQueryHandler handler = run(StandIn.connection(), new DataItem());
        // Lookup ignores case, so STORE and archive each find their database's rid.
        assertEquals("gk2A1w==", handler.getSchemaRid("STORE"));
        assertEquals("ZvSATg==", handler.getSchemaRid("archive"));
        assertEquals("Schema 'nope' does not exist.",
                assertThrows(ProviderException.class, () -> handler.getSchemaRid("nope")).getMessage());
        // A _schemaRid setting on the connection is returned for any name, even one that does not
        // exist.
        assertEquals("given", run(StandIn.connection("_schemaRid", "given"), new DataItem()).getSchemaRid("nope"));
    }

    @Test
    void noDatabasesIsAnError() throws Exception {
        Path data = Files.createTempFile("empty", ".json");
        Files.writeString(data, "{\"databases\": []}");
        // The service runs over a data file that lists no databases and is reached through its own
        // port.
        DocumentServiceStandIn empty = DocumentServiceStandIn.start(0, StandIn.KEY, 2, data);
        try {
            CosmosQueryHandler handler = run(StandIn.connection("AccountEndpoint", "http://localhost:" + empty.getPort()), new DataItem());
            // The schema lookup then fails with the service's not-found text rather than the
            // unknown-schema message.
            assertEquals("The requested document, does not exist.",
                    assertThrows(ProviderException.class, () -> handler.getSchemaRid("store")).getMessage());
        } finally {
            // Runs in finally so that a failed assertion still shuts the service down.
            empty.stop();
        }
    }

    @Test
    void wronglySignedRequestGivesTheServiceError() throws Exception {
        // A different account key makes the signature fail, and the service's Unauthorized code
        // and message reach the ProviderException unchanged.
        CosmosQueryHandler handler = run(StandIn.connection("AccountKey", "b3RoZXIta2V5"), new DataItem());
        ProviderException ex = assertThrows(ProviderException.class, () -> handler.getSchemaRid("store"));
        assertEquals("Unauthorized", ex.getCode());
        assertEquals("The authorization signature is wrong for this request", ex.getMessage());
    }

    @Test
    void dottedNamesResolveToTheirSchemaUnlessKnown() throws Exception {
        CosmosQueryHandler handler = run(StandIn.connection(), new DataItem());
        // A dotted name whose first part is a known schema comes back whole and leaves
        // schemaAsPrefix false. An unknown first part is returned alone and sets schemaAsPrefix.
        assertEquals("store.items", handler.resolveSchemaName("store.items"));
        assertFalse(handler.schemaAsPrefix);
        assertEquals("items", handler.resolveSchemaName("items"));
        assertEquals("nope", handler.resolveSchemaName("nope.items"));
        assertTrue(handler.schemaAsPrefix);
    }

    @Test
    void resultFieldsFollowTheRowAndTheError() throws Exception {
        List<ColumnInfo> fields = List.of(new ColumnInfo("AffectedRows", "integer"), new ColumnInfo("Success", "boolean"),
                new ColumnInfo("ErrorStatusCode", null), new ColumnInfo("ErrorMessage", null), new ColumnInfo("name", null));
        DataItem row = new DataItem();
        row.set("_rid", "r1");
        row.set("name", "Saw");
        // Without an error, the row counts as one affected and successful, keeps its name, and
        // gets no error message.
        CosmosQueryHandler.applyResultFields(row, null, fields);
        assertEquals(List.of("1", "true", "Saw"), List.of(row.get("AffectedRows"), row.get("Success"), row.get("name")));
        assertNull(row.get("ErrorMessage"));
        // With an error, the same row counts as zero affected and unsuccessful, and takes the
        // error's code and message.
        CosmosQueryHandler.applyResultFields(row, new ProviderException("404", "gone"), fields);
        assertEquals(List.of("0", "false", "404", "gone"),
                List.of(row.get("AffectedRows"), row.get("Success"), row.get("ErrorStatusCode"), row.get("ErrorMessage")));
    }

    @Test
    void jsonValueIsReadByPath() throws Exception {
        String json = "{\"customer\": {\"id\": \"c1\", \"tags\": [1, 2]}}";
        // Paths are slash-separated: a scalar gives its text, an array gives compact JSON, and a
        // missing member gives null.
        assertEquals("c1", CosmosQueryHandler.extractJsonValue("pk", "/customer/id", json));
        assertEquals("[1,2]", CosmosQueryHandler.extractJsonValue("pk", "/customer/tags", json));
        assertNull(CosmosQueryHandler.extractJsonValue("pk", "/customer/name", json));
    }

    @Test
    void namesPathsAndKeys() throws Exception {
        // Database, collection and document id are each encoded as a path segment; with false and
        // no collection, the URI ends at colls and the id is left out.
        assertEquals("http://h/dbs/my%20db/colls/c/docs/a%2Fb", CosmosQueryHandler.buildResourceUri("http://h", "my db", "c", "a/b", true));
        assertEquals("http://h/dbs/d/colls", CosmosQueryHandler.buildResourceUri("http://h", "d", null, "x", false));
        assertEquals("dbs/d/colls/c", CosmosQueryHandler.buildResourcePath("d", "c", null));
        assertEquals("", CosmosQueryHandler.buildResourcePath("", "c", "x"));
        // Parts split on _ become a dotted path: a numeric part turns into an index, and a part
        // with a space is quoted in brackets.
        assertEquals("tags[0][\"first name\"].x", CosmosQueryHandler.buildColumnPath("tags_0_first name_x", ".", "_"));
        DataItem settings = new DataItem();
        assertEquals(".", CosmosQueryHandler.getSeparatorCharacter(settings));
        settings.set("SeparatorCharacter", "_");
        assertEquals("address_zip_code", CosmosQueryHandler.convertPath(settings, "/address/zip/code"));
        assertEquals("", CosmosQueryHandler.convertPath(settings, null));
        assertEquals("yyyy-MM-dd'T'HH:mm", CosmosQueryHandler.quoteDateTimeSeparator("yyyy-MM-ddTHH:mm"));
        assertEquals("_abc_d", CosmosQueryHandler.sanitizeIdentifier("9abc-d"));
        assertEquals("string", CosmosQueryHandler.buildFunctionCategories().get("upper"));
        assertEquals("en_US", CosmosQueryHandler.toLocaleCode("en-us"));

        DocumentRequestBuilder builder = new DocumentRequestBuilder(null, StatementType.SELECT, new TableSchema());
        DataItem request = new DataItem();
        // The partition key is a JSON array: [{}] with no filter, a quoted string for a string
        // column, and a bare number for an integer column. A null key leaves the earlier value in
        // place.
        builder.setPrimaryFilter(null, null);
        new CosmosQueryHandler().setPartitionKey(builder.getPartitionKeyValue(), request);
        assertEquals("[{}]", request.get("partitionkey"));
        builder.setPrimaryFilter("abc", new ColumnInfo("category", "string"));
        new CosmosQueryHandler().setPartitionKey(builder.getPartitionKeyValue(), request);
        assertEquals("[\"abc\"]", request.get("partitionkey"));
        builder.setPrimaryFilter("42", new ColumnInfo("year", "integer"));
        new CosmosQueryHandler().setPartitionKey(builder.getPartitionKeyValue(), request);
        assertEquals("[42]", request.get("partitionkey"));
        new CosmosQueryHandler().setPartitionKey(null, request);
        assertEquals("[42]", request.get("partitionkey"));
    }

    @Test
    void dataItemIsAPropertyStoreWithLists() throws Exception {
        // Property names ignore case; setting a name that ends in # twice collects both values
        // into a list, in order.
        PropertyStore store = new DataItem();
        store.setProperty("Name", "a");
        assertEquals("a", store.getProperty("NAME"));
        DataItem item = (DataItem) store;
        item.set("elementname#", "x");
        item.set("elementname#", "y");
        assertEquals(new Vector<>(List.of("x", "y")), item.getList("elementname#"));
        assertEquals("Parameter key cannot be null.", new NullArgumentException("key").getMessage());
    }
}
