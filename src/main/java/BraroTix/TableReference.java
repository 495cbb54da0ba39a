/*
 * Stores the schema and table names unchanged and never checks them; SqlStatement.getTableName
 * reads the table name from here.
 */
package BraroTix;

/**
 * The table a statement names, with its schema when one is given.
 */
public class TableReference {
    private final String schemaName;
    private final String tableName;

    public TableReference(String schemaName, String tableName) {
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
