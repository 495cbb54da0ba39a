/*
 * Builds the JSON body of a query request from a DocumentRequestBuilder. build writes SELECT with
 * an optional TOP, then the select list or *, then FROM with the sanitized table name under alias
 * c, then WHERE conditions joined by AND or OR, then GROUP BY. Every filter value goes through
 * parameter, which appends to the instance's parameters array and returns a name @p0, @p1 and so
 * on. The array lives in the instance, so each call to build continues the numbering and adds to
 * the same array. Column names become alias paths through path, which uses whatever separator was
 * set before build.
 */
package BraroTix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Writes the service's query body, {"query": ..., "parameters": [...]}, for a built
 * DocumentRequestBuilder. Every value goes in as a parameter.
 */
public class QueryBuilder {
    /**
     * The alias the query gives the collection.
     */
    static final String ALIAS = "c";

    private final DocumentRequestBuilder builder;
    private final TableReference table;
    private final JsonArray parameters = new JsonArray();
    private String separator = ".";

    public QueryBuilder(TableSchema schema, DocumentRequestBuilder builder, TableReference table, Object options) {
        this.builder = builder;
        this.table = table;
    }

    /**
     * The character that joins the parts of a nested column name.
     */
    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String build() throws ProviderException {
        StringBuilder query = new StringBuilder("SELECT ");
        // A top count of zero or less writes no TOP clause.
        if (builder.getTopCount() > 0) {
            query.append("TOP ").append(builder.getTopCount()).append(' ');
        }
        List<String> items = new ArrayList<String>();
        for (DocumentRequestBuilder.SelectItem item : builder.getSelectItems()) {
            SelectColumn column = item.getColumn();
            // A function call is translated against alias c and named by its select alias; a plain
            // column becomes a path such as c.address.city.
            items.add(column instanceof FunctionCall
                    ? FunctionTranslator.translate((FunctionCall) column, ALIAS, false, null, "C", true, new TranslationContext())
                            + " AS " + item.getAlias()
                    : path(column.getName()));
        }
        // With select-all, the items built above are ignored and * is written instead.
        query.append(builder.getSelectAll() ? "*" : String.join(", ", items));
        query.append(" FROM ").append(CosmosQueryHandler.sanitizeIdentifier(table.getTableName())).append(' ').append(ALIAS);
        Vector<FilterCondition> filters = builder.getFilters();
        for (int i = 0; i < filters.size(); i++) {
            // The first filter opens WHERE, and each later one is joined by join, which looks at
            // that filter and the one before it. For example, filters a = 1 and b = 2 give WHERE
            // c.a = @p0 AND c.b = @p1, since the parameters are created in filter order.
            query.append(i == 0 ? " WHERE " : " " + join(filters.get(i - 1), filters.get(i)) + " ").append(condition(filters.get(i)));
        }
        List<String> groups = new ArrayList<String>();
        for (DocumentRequestBuilder.SelectItem item : builder.getGroupByItems()) {
            groups.add(path(item.getColumn().getName()));
        }
        // GROUP BY is written only when there is at least one group item.
        if (!groups.isEmpty()) {
            query.append(" GROUP BY ").append(String.join(", ", groups));
        }
        JsonObject body = new JsonObject();
        body.addProperty("query", query.toString());
        // The array is added by reference, after every condition has run, so it holds each @p name
        // the query text uses.
        body.add("parameters", parameters);
        return body.toString();
    }

    /**
     * A condition's own operator joins it to the one before; else the operator of the expression
     * the one before stands in; else AND.
     */
    private static String join(FilterCondition previous, FilterCondition filter) {
        // For example, if the later filter's prevLogOp is Unknown and the earlier filter's logOp
        // is Or, the join is OR; Unknown and And both give AND.
        LogicalOperator op = filter.getPrevLogOp() != LogicalOperator.Unknown ? filter.getPrevLogOp() : previous.getLogOp();
        return op == LogicalOperator.Or ? "OR" : "AND";
    }

    private String condition(FilterCondition filter) {
        String column = filter.getColumn();
        // A column written as BUILTIN:x puts x on the left side as it is, without the alias path.
        String left = column.startsWith("BUILTIN:") ? column.substring("BUILTIN:".length()) : path(column);
        ComparisonOperator op = filter.getOperator();
        // For IS, the condition is the left side alone, with no operator and no parameter.
        if (op == ComparisonOperator.IS) {
            return left;
        }
        if (op == ComparisonOperator.IN) {
            List<String> names = new ArrayList<String>();
            // The value holds comma-separated JSON items, the form parseList writes. Wrapping them
            // in brackets parses them as one array, so "a",2,null gives c.col IN (@p0, @p1, @p2)
            // with the values "a", 2 and null.
            for (JsonElement value : JsonParser.parseString("[" + filter.getValue() + "]").getAsJsonArray()) {
                names.add(parameter(value));
            }
            return left + " IN (" + String.join(", ", names) + ")";
        }
        String value = filter.getValue();
        QueryHelper.ValueType type = filter.getValueType();
        // A null value or the NULL type gives a JSON null. NUMBER gives a BigDecimal, so "1.50"
        // stays 1.50, while non-numeric text throws NumberFormatException. BOOLEAN gives a
        // boolean, and any other type gives a string.
        return left + " " + op.getSymbol() + " " + parameter(value == null || type == QueryHelper.ValueType.NULL ? JsonNull.INSTANCE
                : type == QueryHelper.ValueType.NUMBER ? new JsonPrimitive(new BigDecimal(value))
                : type == QueryHelper.ValueType.BOOLEAN ? new JsonPrimitive(Utils.toBoolean(value, false)) : new JsonPrimitive(value));
    }

    /**
     * Adds a parameter and gives its name.
     */
    private String parameter(JsonElement value) {
        JsonObject parameter = new JsonObject();
        // The name comes from the array's size before the add, so names run @p0, @p1 in order of
        // creation and never repeat within one instance.
        parameter.addProperty("name", "@p" + parameters.size());
        parameter.add("value", value);
        parameters.add(parameter);
        return parameter.get("name").getAsString();
    }

    /**
     * A column name as a path under the alias, such as c.address.city or c.tags[0].
     */
    private String path(String column) {
        String path = CosmosQueryHandler.buildColumnPath(column, ".", separator);
        // A path that starts with an index is attached without a dot, giving c[0] rather than
        // c.[0].
        return ALIAS + (path.startsWith("[") ? "" : ".") + path;
    }
}
