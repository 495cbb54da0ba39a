/*
 * Keeps two caches per connection, in weak maps, so a connection that is no longer reachable loses
 * its entries. The first maps a lower-cased database name to its collections, listed from the
 * service the first time that database is named. The second maps a lower-cased schema.table to a
 * column schema built from TableMetadataLoader's rows. findTable and setRawJsonTable read the
 * first cache, and getTableSchema reads the second. All keys are lower-cased, so lookups ignore
 * case.
 */
package BraroTix;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per connection: the collections of each database, listed once from the service, and the columns
 * of each table, loaded once through TableMetadataLoader.
 */
public class SchemaCache {
    /**
     * Maps each connection to its database names, and each database name to its tables by
     * lower-cased name.
     */
    private static final Map<DataConnection, Map<String, Map<String, TableInfo>>> TABLES =
            Collections.synchronizedMap(new WeakHashMap<DataConnection, Map<String, Map<String, TableInfo>>>());
    private static final Map<DataConnection, Map<String, TableSchema>> SCHEMAS =
            Collections.synchronizedMap(new WeakHashMap<DataConnection, Map<String, TableSchema>>());
    /**
     * Collection list field, and where it is read from each collection.
     */
    private static final String[][] TABLE_FIELDS = {
        {"Id", "/_rid"}, {"OTHER:COLLID", "/id"}, {"OTHER:PARTITIONPATH", "/partitionKey/paths/0"},
        {"OTHER:INDEXINGMODE", "/indexingPolicy/indexingMode"}};

    /**
     * Takes "schema.table" or a table of the connection's schema. An unknown table gives null, or
     * throws when required.
     */
    public static TableInfo findTable(DataConnection connection, String name, boolean required) throws ProviderException {
        // The connection's own schema is tried first with the whole name, so a dotted name matches
        // there only if a collection's own name contains that dot.
        TableInfo table = tables(connection, connection.get("schema")).get(name.toLowerCase());
        int dot = name.indexOf('.');
        // Otherwise the text before the first dot is taken as the database and the rest as the
        // collection: sales.orders looks for orders in sales, listing sales first if needed. A
        // name that starts with a dot is not split.
        if (table == null && dot > 0) {
            table = tables(connection, name.substring(0, dot)).get(name.substring(dot + 1).toLowerCase());
        }
        // With required false, a missing table gives null.
        if (table == null && required) {
            throw Errors.create("500", "Table '{0}' does not exist.", name);
        }
        return table;
    }

    /**
     * The table's columns, from the rows TableMetadataLoader writes for it.
     */
    public static TableSchema getTableSchema(RequestContext context, String catalog, String schema, String table)
            throws ProviderException {
        DataConnection connection = (DataConnection) context.getAttribute("connection");
        Map<String, TableSchema> schemas = SCHEMAS.get(connection);
        // The per-connection map is created on first use.
        if (schemas == null) {
            schemas = new HashMap<String, TableSchema>();
            SCHEMAS.put(connection, schemas);
        }
        // Sales.Orders and sales.orders share one entry because the key is lower-cased.
        String key = (schema + "." + table).toLowerCase();
        if (!schemas.containsKey(key)) {
            DataItem input = new DataItem();
            input.set("tableName", table);
            input.set("schemaname", schema);
            // The loader runs on a fresh context over the same connection, with tableName and
            // schemaname as its input; its rows are read back through getRows, one row per column.
            RequestContext metadata = new RequestContext(connection, input);
            new TableMetadataLoader().loadMetadata(metadata);
            TableSchema tableSchema = new TableSchema();
            for (DataItem row : metadata.getRows()) {
                // Each row gives a column from ColumnName and DataTypeName, and
                // Utils.copyProperties then carries the row's fields onto that column.
                ColumnInfo column = new ColumnInfo(row.get("ColumnName"), row.get("DataTypeName"));
                Utils.copyProperties(row, column, true);
                tableSchema.addColumn(column);
            }
            // The schema is cached only after a load that did not throw; a loader failure throws
            // before this put, so the next call tries the load again.
            schemas.put(key, tableSchema);
        }
        return schemas.get(key);
    }

    /**
     * Marks whether the table's documents are read whole, as raw JSON.
     */
    public static void setRawJsonTable(RequestContext context, String table, boolean rawJson) throws ProviderException {
        // The flag is stored on the cached TableInfo under OTHER:IsRawJsonDoc, so it stays for as
        // long as the connection's cache does; an unknown table throws.
        findTable((DataConnection) context.getAttribute("connection"), table, true).set("OTHER:IsRawJsonDoc", Utils.booleanToString(rawJson));
    }

    private static Map<String, TableInfo> tables(DataConnection connection, String schema) throws ProviderException {
        // A null or empty schema gives an empty map, so nothing is found there and no request is
        // sent.
        if (Utils.isNullOrEmpty(schema)) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, TableInfo>> schemas = TABLES.get(connection);
        if (schemas == null) {
            schemas = new HashMap<String, Map<String, TableInfo>>();
            TABLES.put(connection, schemas);
        }
        // Each database is listed once; later calls reuse that list, an empty one included, until
        // the connection is collected.
        if (!schemas.containsKey(schema.toLowerCase())) {
            schemas.put(schema.toLowerCase(), listTables(connection, schema));
        }
        return schemas.get(schema.toLowerCase());
    }

    private static Map<String, TableInfo> listTables(DataConnection connection, String schema) throws ProviderException {
        RequestContext context = new RequestContext(connection, new DataItem());
        CosmosQueryHandler handler = new CosmosQueryHandler();
        // The handler is executed on a fresh context before its schema id, properties, date and
        // endpoint are read below.
        handler.execute(context);
        String dbRid = handler.getSchemaRid(schema);
        DataItem request = context.createItem();
        Utils.copyProperties(handler.properties, request, false);
        // The token is made for a GET on the colls resource of the database id, which matches the
        // request type and url set below; the id is lower-cased only for the token.
        request.set("token", handler.getAuthHeader("GET", dbRid.toLowerCase(), "colls"));
        request.set("x-ms-date", handler.xmsDate);
        request.set("repeatelementxpath", "/json/DocumentCollections");
        request.set("requesttype", "GET");
        request.set("url", handler.accountEndpoint + "/dbs/" + dbRid + "/colls");
        // Each field adds one name and one path; RequestContext.execute reads elementname# and
        // elementpath# back as two lists paired by index.
        for (String[] field : TABLE_FIELDS) {
            request.set("elementname#", field[0]);
            request.set("elementpath#", "/json/DocumentCollections" + field[1]);
        }
        Map<String, TableInfo> tables = new LinkedHashMap<String, TableInfo>();
        // Each entry under /json/DocumentCollections becomes a TableInfo named by its id, with the
        // fields above copied onto it and the database's rid and name added.
        for (DataItem collection : context.execute(new ResponseTracker(), request)) {
            TableInfo table = new TableInfo(schema, collection.get("OTHER:COLLID"));
            for (String[] field : TABLE_FIELDS) {
                table.set(field[0], collection.get(field[0]));
            }
            table.set("OTHER:DBRID", dbRid);
            table.set("OTHER:DBID", schema);
            // Keyed by lower-cased name, so of two collections whose names differ only in case,
            // the later one is kept.
            tables.put(table.getTableName().toLowerCase(), table);
        }
        return tables;
    }
}
