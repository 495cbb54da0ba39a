/*
 * Turns parsed SQL into what filters need. Token types become value kinds, table names are looked
 * up in SchemaCache, and a comparison of a column against a literal or an IN list fills two
 * FilterOperand objects. parseComparison hands IN lists to parseList, which renders each item as
 * JSON text.
 */
package BraroTix;

import com.google.gson.JsonPrimitive;

/**
 * Maps parsed SQL onto tables and filter operands.
 */
public class QueryHelper {
    /**
     * The kind of a filter's value.
     */
    public enum ValueType {
        STRING, NUMBER, BOOLEAN, NULL, LIST, UNKNOWN
    }

    public static ValueType toValueType(TokenType type) {
        // Other token types map by name, so STRING, NUMBER, BOOLEAN and NULL give the kind of the
        // same name. A token type with no matching kind makes valueOf throw
        // IllegalArgumentException.
        return type == TokenType.IDENTIFIER ? ValueType.UNKNOWN : ValueType.valueOf(type.name());
    }

    /**
     * The table from the schema cache: "schema.table", or a table of the connection's schema when
     * no schema is given. An unknown table throws.
     */
    public static TableInfo getTable(DataConnection connection, String catalog, String schema, String table,
                                     boolean includeViews, boolean refresh) throws ProviderException {
        // The lookup is always required, so a missing table throws rather than giving null. An
        // empty schema passes the bare table name on.
        return SchemaCache.findTable(connection, Utils.isNullOrEmpty(schema) ? table : schema + "." + table, true);
    }

    /**
     * A column of the schema compared with a literal, or with a list for IN, fills left and right
     * and gives true. left.text is the column's nameProperty, else its name. An unknown column
     * throws; any other shape gives false, though a literal right side still fills right.
     */
    public static boolean parseComparison(ComparisonExpression comparison, FilterOperand left, FilterOperand right,
                                          TableSchema schema, ComparisonOperator op, String nameProperty)
            throws ProviderException {
        ColumnInfo column = null;
        // Only a plain column reference on the left is looked up; any other left side leaves
        // column null.
        if (comparison.getLeft() instanceof ColumnReference) {
            column = schema.getColumn(((ColumnReference) comparison.getLeft()).getName());
        }
        SqlExpression value = comparison.getRight();
        // An IN list is taken only for a known column; otherwise the list falls through to the
        // last branch and gives false.
        if (column != null && op == ComparisonOperator.IN && value instanceof ListExpression) {
            parseList((ListExpression) value, right);
            right.valueKind = ValueType.LIST;
        } else if (value instanceof LiteralExpression) {
            right.text = ((LiteralExpression) value).getLiteral();
            // A NULL literal gives the kind NULL, and an identifier on the right gives UNKNOWN.
            right.valueKind = toValueType(value.getToken().getType());
        } else {
            return false;
        }
        if (column == null) {
            return false;
        }
        // left is filled only after both sides were accepted.
        left.columnInfo = column;
        left.text = Utils.defaultIfEmpty(column.get(nameProperty), column.getColumnName());
        return true;
    }

    /**
     * Adds each item of the list to the operand's values as JSON text: strings quoted, NULL as null.
     */
    public static void parseList(ListExpression list, FilterOperand operand) {
        for (SqlExpression item : list.getItems()) {
            Token token = item.getToken();
            // NULL becomes the bare word null and non-string tokens keep their text. Only STRING
            // tokens are quoted and escaped by Gson, so a string ab, the number 3 and NULL become
            // "ab", 3 and null.
            String text = token.getType() == TokenType.NULL ? "null" : token.getText("");
            // Values are appended, so any values already in the operand stay first.
            operand.getValues().add(token.getType() == TokenType.STRING ? new JsonPrimitive(text).toString() : text);
        }
    }
}
