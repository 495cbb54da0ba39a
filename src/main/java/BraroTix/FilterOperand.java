/*
 * Mutable holder filled field by field. The values list starts empty and is filled in place
 * through getValues, since the list itself cannot be replaced.
 */
package BraroTix;

import java.util.ArrayList;
import java.util.List;

/**
 * One side of a comparison: its text, the column it names and the kind of its value; for IN, the
 * list's values.
 */
public class FilterOperand {
    public String text;
    public ColumnInfo columnInfo;
    public QueryHelper.ValueType valueKind;
    private final List<String> values = new ArrayList<String>();

    public ColumnInfo getColumnInfo() {
        return columnInfo;
    }

    public List<String> getValues() {
        return values;
    }
}
