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
        this.dataType = switch (Utils.defaultIfNull(typeName, "").toLowerCase()) {
            case "integer" -> 4;
            case "double" -> 8;
            case "datetime" -> 93;
            case "date" -> 91;
            case "time" -> 92;
            case "boolean" -> 16;
            case "long" -> -5;
            default -> 12;
        };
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
