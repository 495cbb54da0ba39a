/*
 * Keeps one DetectedColumn per name in a Hashtable. The column is created on first mention by
 * either addValue or setColumnType, so a type set by name works before or after values arrive.
 */
package BraroTix;

import java.util.Hashtable;

/**
 * Collects the values seen per column and works out each column's type from them.
 */
public class ColumnTypeDetector {
    private final Hashtable columns = new Hashtable();

    /**
     * Column name to DetectedColumn.
     */
    public Hashtable getColumns() {
        // The live table, not a copy; changes made through it show in later lookups.
        return columns;
    }

    public void addValue(String columnName, String value) {
        column(columnName).addValue(value);
    }

    public void setColumnType(String columnName, String typeName) {
        column(columnName).setTypeName(typeName);
    }

    private DetectedColumn column(String columnName) {
        DetectedColumn column = (DetectedColumn) columns.get(columnName);
        if (column == null) {
            column = new DetectedColumn(columnName);
            columns.put(columnName, column);
        }
        return column;
    }
}
