/*
 * Pairs a collection's schema and table name with the values it inherits from DataItem. The listed
 * properties are then set and read by name beside these two fixed names.
 */
package BraroTix;

/**
 * A collection of a database, with the properties read from the collection list: Id (its rid),
 * OTHER:COLLID, OTHER:DBRID, OTHER:DBID, OTHER:PARTITIONPATH and OTHER:INDEXINGMODE.
 */
public class TableInfo extends DataItem {
    private final String schemaName;
    private final String tableName;

    public TableInfo(String schemaName, String tableName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }
}
