/*
 * Runs TableMetadataLoader against the server from StandIn, which serves stubs/data.json in pages
 * of at most two documents. It checks the column rows the loader writes: names, detected types,
 * key and read-only flags, and the collection details carried on the _rid row. These are checked
 * under several connection settings.
 */
package BraroTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TableMetadataLoaderTest {

    /**
     * Keys rows by ColumnName in arrival order, so a duplicate name keeps only its last row.
     */
    private static Map<String, DataItem> columns(RequestContext context) {
        Map<String, DataItem> rows = new LinkedHashMap<String, DataItem>();
        for (DataItem row : context.getRows()) {
            rows.put(row.get("ColumnName"), row);
        }
        return rows;
    }

    @Test
    void columnsAreDetectedFromDocumentsOnEveryPage() throws Exception {
        Map<String, DataItem> rows = columns(StandIn.loadColumns(StandIn.connection(), "items"));
        // id comes first, then the system columns, then the rest alphabetically. Since pages hold
        // two documents, columns found only in later documents, such as note, show that every page
        // is read.
        assertEquals(List.of("id", "_etag", "_rid", "_self", "_ts", "active", "added", "category", "dims.h", "dims.w",
                "name", "note", "price", "stock", "tags", "views"), List.copyOf(rows.keySet()));
        Map<String, String> types = new LinkedHashMap<String, String>();
        for (String name : List.of("stock", "views", "price", "active", "added", "name", "dims.w", "tags")) {
            types.put(name, rows.get(name).get("DataTypeName"));
        }
        // Whole numbers are split into integer and long (views), dims.w keeps its dotted nested
        // name, and tags is typed string.
        assertEquals(Map.of("stock", "integer", "views", "long", "price", "double", "active", "boolean", "added", "datetime",
                "name", "string", "dims.w", "integer", "tags", "string"), types);
        DataItem rid = rows.get("_rid");
        // Collection details ride only on the _rid row: partition path /category, the database and
        // collection rids the server derives, and the indexing mode. Other rows, such as id, lack
        // them.
        assertEquals(List.of("/category", "gk2A1w==", "store", "gk2A1ynDJq8=", "items", "consistent"),
                List.of(rid.get("OTHER:PARTITIONPATH"), rid.get("OTHER:DBRID"), rid.get("OTHER:DBID"),
                        rid.get("OTHER:COLLRID"), rid.get("OTHER:COLLID"), rid.get("OTHER:INDEXINGMODE")));
        assertNull(rows.get("id").get("OTHER:DBRID"));
        // By default _rid and the partition key column category are keys, and id is not.
        assertEquals(List.of("true", "true", "false"),
                List.of(rid.get("IsKey"), rows.get("category").get("IsKey"), rows.get("id").get("IsKey")));
        // System columns are read-only, while ordinary columns carry no IsReadOnly value at all
        // rather than false.
        assertEquals(List.of("true", "true"), List.of(rid.get("IsReadOnly"), rows.get("_ts").get("IsReadOnly")));
        assertNull(rows.get("name").get("IsReadOnly"));
        assertEquals(List.of("items", "store", "localhost"),
                List.of(rid.get("TableName"), rid.get("BaseSchemaName"), rid.get("BaseCatalogName")));
    }

    @Test
    void keyChoiceNestedPartitionPathAndScanDepth() throws Exception {
        // UseRidAsPK false moves the key from _rid to id, and customer.id is a key as well.
        Map<String, DataItem> rows = columns(StandIn.loadColumns(StandIn.connection("UseRidAsPK", "false"), "orders"));
        assertEquals(List.of("false", "true", "true"),
                List.of(rows.get("_rid").get("IsKey"), rows.get("id").get("IsKey"), rows.get("customer.id").get("IsKey")));
        assertEquals("double", rows.get("total").get("DataTypeName"));
        // Array elements appear as index parts of the name, as in lines.1.sku.
        assertTrue(rows.containsKey("lines.1.sku"));

        rows = columns(StandIn.loadColumns(StandIn.connection("rowScanDepth", "2"), "items"));
        // With rowScanDepth 2 only the first two documents are sampled, so note, which appears
        // later, is missing.
        assertFalse(rows.containsKey("note"), "sampling stops after rowScanDepth documents");
    }

    @Test
    void rawValueAndNoneSchemes() throws Exception {
        Map<String, DataItem> rows = columns(StandIn.loadColumns(StandIn.connection("typeDetectionScheme", "rawvalue"), "items"));
        // rawvalue gives just _rid, id and a JsonData column flagged as the raw document, with
        // _rid still the key.
        assertEquals(List.of("_rid", "id", "JsonData"), List.copyOf(rows.keySet()));
        assertEquals("true", rows.get("JsonData").get("OTHER:IsRawJsonDoc"));
        assertEquals("true", rows.get("_rid").get("IsKey"));

        rows = columns(StandIn.loadColumns(StandIn.connection("typeDetectionScheme", "None"), "items"));
        // None keeps all 16 columns of the default scan but types every one as string.
        assertEquals(16, rows.size());
        for (DataItem row : rows.values()) {
            assertEquals("string", row.get("DataTypeName"));
        }
    }

    @Test
    void unknownTableIsRefused() throws Exception {
        ProviderException ex = assertThrows(ProviderException.class,
                () -> StandIn.loadColumns(StandIn.connection(), "missing"));
        // A missing table fails with its schema-qualified name in the message.
        assertEquals("Table 'store.missing' does not exist.", ex.getMessage());
    }
}
