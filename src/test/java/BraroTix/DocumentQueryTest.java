/*
 * Runs SELECT statements through the query handler against the document service and checks the
 * results. It covers single-document reads guarded by the partition key, posted queries and their
 * request charge, and aggregates folded across pages into output rows. The execute helper builds a
 * SELECT * over items with the given WHERE and runs it, so the handler's schema and request
 * builder are ready.
 */
package BraroTix;

import static BraroTix.ComparisonOperator.*;
import static BraroTix.DocumentRequestBuilderTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class DocumentQueryTest {
    /**
     * Resource path of the items collection by database and collection rid; a document rid or
     * placeholder id is appended.
     */
    private static final String COLLECTION = "/dbs/gk2A1w==/colls/gk2A1ynDJq8=/docs/";

    private static CosmosQueryHandler execute(SqlExpression where) throws Exception {
        RequestContext context = new RequestContext(StandIn.connection(), new DataItem());
        context.setAttribute("query", new QueryStatement(StatementType.SELECT, select(where, -1, List.of(), new WildcardColumn("items"))));
        CosmosQueryHandler handler = new CosmosQueryHandler();
        handler.execute(context);
        return handler;
    }

    @Test
    void readDocumentSendsThePartitionKeyTheStatementFiltersOn() throws Exception {
        String rake = "gk2A1ynDJq8UrXhrJwInvA==";
        CosmosQueryHandler handler = execute(and(is("category", EQUAL, text("garden")), is("_rid", EQUAL, text(rake))));
        // The collection's own rid is stored as a property of the _rid column.
        assertEquals("gk2A1ynDJq8=", handler.collectionInfo.getColumnProperty("_rid", "OTHER:COLLRID"));
        // The read passes the lower-cased rid as the resource id and reads JSON under /json; the
        // first item carries the request charge and holds the document as a child.
        DataItem[] data = handler.readDocument(StandIn.endpoint() + COLLECTION + rake, rake.toLowerCase(), "docs", "/json", false);
        assertEquals("1.5", data[0].get("RequestCharge"));
        DataItem document = data[0].getChildren().get(0);
        assertEquals("Rake", document.get("name"));
        assertTrue(document.get("result").contains("\"dims\":{\"w\":40,\"h\":150}"));

        // Filtering on another category sends a partition key that the document does not match, so
        // the service answers NotFound.
        CosmosQueryHandler other = execute(is("category", EQUAL, text("tools")));
        ProviderException ex = assertThrows(ProviderException.class,
                () -> other.readDocument(StandIn.endpoint() + COLLECTION + rake, rake.toLowerCase(), "docs", "/json", false));
        assertEquals("NotFound", ex.getCode());
    }

    @Test
    void queryDocumentsPostsTheParameterizedQuery() throws Exception {
        CosmosQueryHandler handler = execute(is("stock", GREATER, number("5")));
        DataItem[] data = handler.queryDocuments(StandIn.endpoint() + COLLECTION + "x", "docs", null, "/json/Documents");
        assertEquals("gk2A1ynDJq8u1wHtg14MDw==", data[0].getChildren().get(0).get("_rid"));
        assertEquals("3.5", data[0].get("RequestCharge"));

        // Adding the category filter makes a different document come first.
        handler = execute(and(is("category", EQUAL, text("garden")), is("stock", GREATER, number("5"))));
        data = handler.queryDocuments(StandIn.endpoint() + COLLECTION + "x", "docs", null, "/json/Documents");
        assertEquals("gk2A1ynDJq+6K4-OMOm4+Q==", data[0].getChildren().get(0).get("_rid"));

        // No document has stock over 100, so the empty result surfaces as the not-found error.
        CosmosQueryHandler none = execute(is("stock", GREATER, number("100")));
        assertEquals("The requested document, does not exist.", assertThrows(ProviderException.class,
                () -> none.queryDocuments(StandIn.endpoint() + COLLECTION + "x", "docs", null, "/json/Documents")).getMessage());
    }

    @Test
    void aggregatesFoldAcrossPagesIntoOneRow() throws Exception {
        AggregateColumn count = new AggregateColumn("COUNT", "n", List.of(new ColumnReference("*")));
        AggregateColumn min = new AggregateColumn("MIN", "lo", List.of(new ColumnReference("stock")));
        AggregateColumn max = new AggregateColumn("MAX", "hi", List.of(new ColumnReference("price")));
        AggregateColumn sum = new AggregateColumn("SUM", "total", List.of(new ColumnReference("price")));
        AggregateColumn last = new AggregateColumn("MAX", "last", List.of(new ColumnReference("name")));
        CosmosQueryHandler handler = new CosmosQueryHandler();
        handler.collectionInfo = schema();
        handler.requestBuilder = new DocumentRequestBuilder(select(null, -1, List.of(), count, min, max, sum, last),
                StatementType.SELECT, handler.collectionInfo);
        handler.requestBuilder.build();
        // index maps each output alias to its position in a row vector, and id is the row's
        // leading column.
        handler.setIdColumn("id");
        Hashtable<AggregateColumn, String> values = new Hashtable<AggregateColumn, String>();
        HashMap<String, Integer> index = new HashMap<String, Integer>(Map.of("id", 0, "n", 1, "lo", 2, "hi", 3, "total", 4, "last", 5));
        // The first row sets count 3, MIN 10, MAX 9.5, SUM 1.5 and MAX of name Hammer.
        handler.applyAggregateRow(values, index, new Vector<>(List.of("1", "3", "10", "9.5", "1.5", "Hammer")));
        DataItem page = new DataItem();
        for (String[] field : new String[][] {{"id", "2"}, {"n", "2"}, {"lo", "9"}, {"hi", "12.5"}, {"total", "2"}, {"last", "Saw"}}) {
            page.set(field[0], field[1]);
        }
        // The page brings the count to 5, the sum to 3.5, MIN down to 9 and MAX up to 12.5;
        // comparing text, MAX of name becomes Saw.
        handler.applyAggregateValues(values, page);
        RequestContext writer = new RequestContext(StandIn.connection(), new DataItem());
        // Writes one row from the current values; the values stay in place for the next write.
        handler.writeValues(writer, values);
        // a row whose id is 0 adds an empty value: nothing to COUNT, MAX and SUM, and 0 to MIN
        handler.applyAggregateRow(values, index, new Vector<>(List.of("0", "9", "20", "99", "99", "Zzz")));
        handler.writeValues(writer, values);
        assertEquals(2, writer.getRows().size());
        for (DataItem row : writer.getRows()) {
            assertEquals(Arrays.asList("5", "12.5", "3.5", "Saw"), Arrays.asList(row.get("n"), row.get("hi"), row.get("total"), row.get("last")));
        }
        assertEquals("9", writer.getRows().get(0).get("lo"));
        // After the id-0 row, the second output has no lo value, while the other four values match
        // the first row.
        assertNull(writer.getRows().get(1).get("lo"));
    }
}
