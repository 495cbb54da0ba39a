package BraroTix;

/**
 * One column of a table: its name, its java.sql.Types code and its metadata properties.
 */
public class ColumnInfo extends DataItem {
    private final String columnName;
    private final int dataType;

    /**
     * typeName is a name that type detection gives, such as "integer"; any other name is a string
     * column.
     */
    public ColumnInfo(String columnName, String typeName) {
        this.columnName = columnName;
        this.dataType = toDataType(Utils.defaultIfNull(typeName, "").toLowerCase());
    }

    private static int toDataType(String typeName) {
        switch (typeName) {
            case "integer":
                return 4;
            case "double":
                return 8;
            case "datetime":
                return 93;
            case "date":
                return 91;
            case "time":
                return 92;
            case "boolean":
                return 16;
            case "long":
                return -5;
            default:
                return 12;
        }
    }

    public String getColumnName() {
        return columnName;
    }

    public int getDataType() {
        return dataType;
    }

    public boolean isReadOnly() {
        return Utils.toBoolean(get("IsReadOnly"), false);
    }
}
