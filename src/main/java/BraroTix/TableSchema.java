/*
 * Keeps a table's columns in insertion order under lower-cased names, so getColumn,
 * getColumnProperty and getColumnType all go through one case-free lookup. An unknown name, or
 * null, throws rather than returning null.
 */
package BraroTix;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The columns of one table, found by name ignoring case.
 */
public class TableSchema {
    private final Map<String, ColumnInfo> columns = new LinkedHashMap<String, ColumnInfo>();

    public void addColumn(ColumnInfo column) {
        // A later column whose name differs only in case replaces the earlier one but keeps its
        // place in the order.
        columns.put(column.getColumnName().toLowerCase(), column);
    }

    public boolean hasColumn(String name) {
        return name != null && columns.containsKey(name.toLowerCase());
    }

    public ColumnInfo getColumn(String name) throws ProviderException {
        if (!hasColumn(name)) {
            throw Errors.create("500", "Unrecognized column [{0}].", name);
        }
        return columns.get(name.toLowerCase());
    }

    public String getColumnProperty(String column, String property) throws ProviderException {
        return getColumn(column).get(property);
    }

    public int getColumnType(String column) throws ProviderException {
        return getColumn(column).getDataType();
    }
}
