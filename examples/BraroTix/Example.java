/*
 * Runs one full pass against DocumentServiceStandIn. It starts the service on port 0 with a key
 * and stubs/data.json, then points a DataConnection at the port the service reports. A
 * RequestContext naming the items table goes through TableMetadataLoader, and its rows are read
 * back through a JDBC statement. Then a hand-built SELECT tree runs through CosmosQueryHandler,
 * and the same handler queries the collection's documents directly. The finally block stops the
 * service whether or not any step throws.
 */
package BraroTix;

import cdata.jdbc.cosmosdb.CosmosDBStatement;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;

/**
 * Starts the service stand-in from stubs/, loads the columns of the "items" collection, prints
 * them through a JDBC statement's result set, and runs one query.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String key = "ZXhhbXBsZS1hY2NvdW50LWtleQ==";
        DocumentServiceStandIn service = DocumentServiceStandIn.start(0, key, 2, Path.of("stubs/data.json"));
        try {
            DataConnection connection = new DataConnection();
            // The endpoint is built from getPort rather than a fixed number, since start was given
            // 0.
            connection.set("AccountEndpoint", "http://localhost:" + service.getPort());
            connection.set("AccountKey", key);
            connection.set("AuthScheme", "AccountKey");
            connection.set("schema", "store");

            DataItem input = new DataItem();
            input.set("tableName", "items");
            RequestContext columns = new RequestContext(connection, input);
            new TableMetadataLoader().loadMetadata(columns);
            // The statement wraps the same RequestContext that loadMetadata just filled. Its
            // result set is read for the ColumnName, DataTypeName and IsKey fields of those rows.
            ResultSet rows = new CosmosDBStatement(columns, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT, -1).getResultSet();
            System.out.println("Columns of store.items:");
            while (rows.next()) {
                System.out.println("  " + rows.getString("ColumnName") + " " + rows.getString("DataTypeName")
                        + ("true".equals(rows.getString("IsKey")) ? " (key)" : ""));
            }

            // SELECT * FROM items WHERE stock > 5
            SelectStatement select = new SelectStatement(new TableReference("store", "items"),
                    new ItemList<SelectColumn>(List.of(new WildcardColumn("items"))),
                    new ComparisonExpression(new ColumnReference("stock"), ComparisonOperator.GREATER,
                            new LiteralExpression(TokenType.NUMBER, "5"), null),
                    new LocaleSettings("en-US", "en-US"), -1, List.of());
            RequestContext query = new RequestContext(connection, new DataItem());
            query.setAttribute("query", new QueryStatement(StatementType.SELECT, select));
            CosmosQueryHandler handler = new CosmosQueryHandler();
            handler.execute(query);
            // The table's OTHER:DBRID and Id properties are the two resource ids that
            // buildResourceUri puts into the query URL.
            TableInfo items = QueryHelper.getTable(connection, null, "store", "items", false, false);
            String url = CosmosQueryHandler.buildResourceUri(connection.get("AccountEndpoint"), items.getProperty("OTHER:DBRID"),
                    items.getProperty("Id"), "query", false);
            // Only the first returned item is read. Its first child is printed as the matching
            // document, and RequestCharge comes from the item itself.
            DataItem answer = handler.queryDocuments(url, "docs", null, "/json/Documents")[0];
            System.out.println("First document with stock > 5: _rid " + answer.getChildren().get(0).get("_rid")
                    + ", request charge " + answer.get("RequestCharge"));
        } finally {
            // Runs even when a step above throws, so the service is always stopped.
            service.stop();
        }
    }
}
