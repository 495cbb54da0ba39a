/*
 * A DataItem describing one column. The name and SQL type are fixed when it is built, while
 * metadata such as IsReadOnly lives in its property values.
 */
package BraroTix;

import java.sql.Types;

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
        // The name is lower-cased first, so Integer and INTEGER map the same, and null becomes an
        // empty name and so VARCHAR. These names match what DetectedColumn.getTypeName returns,
        // and its "string" falls to VARCHAR.
        this.dataType = toDataType(Utils.defaultIfNull(typeName, "").toLowerCase());
    }

    private static int toDataType(String typeName) {
        switch (typeName) {
            case "integer":
                return Types.INTEGER;
            case "double":
                return Types.DOUBLE;
            case "datetime":
                return Types.TIMESTAMP;
            case "date":
                return Types.DATE;
            case "time":
                return Types.TIME;
            case "boolean":
                return Types.BOOLEAN;
            case "long":
                return Types.BIGINT;
            default:
                return Types.VARCHAR;
        }
    }

    public String getColumnName() {
        return columnName;
    }

    public int getDataType() {
        return dataType;
    }

    public boolean isReadOnly() {
        // Read from the IsReadOnly property, with false as the default.
        return Utils.toBoolean(get("IsReadOnly"), false);
    }
}
