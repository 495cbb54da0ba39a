/*
 * Checks how DocumentRequestBuilder turns parsed statements against the items table of database
 * store into request parts. Small factories assemble the expression trees, and build() sets
 * category as the document key before running the builder. Each test then reads back the HTTP
 * method, the filters and the partition key value, and for selects also the query JSON that
 * QueryBuilder makes from the finished builder. The shared schema supplies the column types, so
 * each filter carries a value type such as NUMBER or STRING. A builder is reused only through
 * reset() and setStatement() followed by a fresh build().
 */
package BraroTix;

import static BraroTix.ComparisonOperator.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DocumentRequestBuilderTest {
    static final TableReference ITEMS = new TableReference("store", "items");
    static final LocaleSettings LOCALE = new LocaleSettings("en-US", "en-US");

    /**
     * Columns come as name/type pairs, so the loop steps by two and an odd-length array would read
     * past its end. dims.w is a dotted nested name, and _rid is declared because the UPDATE and
     * DELETE tests filter on it.
     */
    static TableSchema schema() {
        TableSchema schema = new TableSchema();
        String[] columns = {"_rid", "string", "id", "string", "category", "string", "name", "string", "stock", "integer",
            "price", "double", "active", "boolean", "added", "datetime", "dims.w", "integer"};
        for (int i = 0; i < columns.length; i += 2) {
            schema.addColumn(new ColumnInfo(columns[i], columns[i + 1]));
        }
        return schema;
    }

    static LiteralExpression text(String value) {
        return new LiteralExpression(TokenType.STRING, value);
    }

    static LiteralExpression number(String value) {
        return new LiteralExpression(TokenType.NUMBER, value);
    }

    static SqlExpression is(String column, ComparisonOperator op, SqlExpression value) {
        return new ComparisonExpression(new ColumnReference(column), op, value, null);
    }

    static SqlExpression and(SqlExpression left, SqlExpression right) {
        return new LogicalExpression(left, LogicalOperator.And, right);
    }

    /**
     * Every statement targets ITEMS with the shared locale. A top of -1 stands for no TOP, as the
     * expected query text of functionFilterPostsItsNumberAsANumber shows no TOP clause.
     */
    static SelectStatement select(SqlExpression where, Integer top, List<SqlExpression> groupBy, SelectColumn... columns) {
        return new SelectStatement(ITEMS, new ItemList<SelectColumn>(List.of(columns)), where, LOCALE, top, groupBy);
    }

    /**
     * category is always the document key here, so an equality on category is expected to come
     * back as the partition key value instead of a filter. build() may throw ProviderException,
     * which several tests assert.
     */
    static DocumentRequestBuilder build(SqlStatement statement, StatementType type) throws ProviderException {
        DocumentRequestBuilder builder = new DocumentRequestBuilder(statement, type, schema());
        builder.setDocumentKey("category");
        builder.build();
        return builder;
    }

    /**
     * Flattens each filter to "prevLogOp column symbol value valueType", so one list comparison
     * checks every filter and its order.
     */
    private static List<String> filters(DocumentRequestBuilder builder) {
        List<String> filters = new ArrayList<String>();
        for (FilterCondition filter : builder.getFilters()) {
            filters.add(filter.getPrevLogOp() + " " + filter.getColumn() + " " + filter.getOperator().getSymbol() + " "
                    + filter.getValue() + " " + filter.getValueType());
        }
        return filters;
    }

    @Test
    void selectGivesFiltersItemsAndThePartitionFilter() throws Exception {
        SqlExpression upper = new ComparisonExpression(
                new FunctionCall("upper", null, List.of(new ColumnReference("name"))), EQUAL, text("SAW"), null);
        // The tree is (category = tools AND stock > 5) OR (nosuch = x AND (UPPER(name) = SAW AND
        // price IN (10, 'a'b'))). nosuch is not in the schema, and a'b carries a quote.
        SqlExpression where = new LogicalExpression(
                and(is("category", EQUAL, text("tools")), is("stock", GREATER, number("5"))), LogicalOperator.Or,
                and(is("nosuch", EQUAL, text("x")), and(upper,
                        is("price", IN, new ListExpression(List.of(number("10"), text("a'b")))))));
        DocumentRequestBuilder builder = build(select(where, 3, List.of(), new ColumnReference("name"),
                new ColumnReference("dims.w")), StatementType.SELECT);
        assertEquals("POST", builder.getHttpMethod());
        // category = tools is missing from the filters and shows up as the partition key value
        // instead. nosuch still yields a filter, typed STRING from its literal, and the function
        // side is named BUILTIN:UPPER(c.name).
        assertEquals(List.of("And stock > 5 NUMBER", "Unknown nosuch = x STRING", "Unknown BUILTIN:UPPER(c.name) = SAW STRING",
                "And price IN 10, \"a'b\" LIST"), filters(builder));
        assertEquals("tools", builder.getPartitionKeyValue().getValue());
        assertEquals(3, builder.getTopCount());
        // The category comparison is gone from the WHERE, which therefore starts at c.stock. The
        // five remaining literals become @p0 to @p4 in order of appearance: 5 and 10 are JSON
        // numbers, while x, SAW and a'b are JSON strings, so the quote needs no SQL escaping. TOP
        // 3 comes from the top argument.
        assertEquals("{\"query\":\"SELECT TOP 3 c.name, c.dims.w FROM items c WHERE c.stock > @p0 OR c.nosuch = @p1"
                + " AND UPPER(c.name) = @p2 AND c.price IN (@p3, @p4)\",\"parameters\":[{\"name\":\"@p0\",\"value\":5},"
                + "{\"name\":\"@p1\",\"value\":\"x\"},{\"name\":\"@p2\",\"value\":\"SAW\"},{\"name\":\"@p3\",\"value\":10},"
                + "{\"name\":\"@p4\",\"value\":\"a'b\"}]}", new QueryBuilder(schema(), builder, ITEMS, null).build());
    }

    @Test
    void functionFilterPostsItsNumberAsANumber() throws Exception {
        // LENGTH(name) > 3 expects 3 unquoted in the parameters, so a number compared with a
        // function result is posted as a JSON number. The wildcard gives SELECT * and top -1 gives
        // no TOP.
        SqlExpression length = new ComparisonExpression(
                new FunctionCall("length", null, List.of(new ColumnReference("name"))), GREATER, number("3"), null);
        DocumentRequestBuilder builder = build(select(length, -1, List.of(), new WildcardColumn("items")), StatementType.SELECT);
        assertEquals("{\"query\":\"SELECT * FROM items c WHERE LENGTH(c.name) > @p0\",\"parameters\":[{\"name\":\"@p0\",\"value\":3}]}",
                new QueryBuilder(schema(), builder, ITEMS, null).build());
    }

    @Test
    void aggregatesTurnThePartitionFilterOffAndGroupByTakesColumns() throws Exception {
        // With COUNT(*) and GROUP BY category, category = tools is expected as an ordinary filter
        // with prevLogOp Unknown and no partition key value. The group-by item keeps its alias,
        // and hasOrderBy() turns true.
        DocumentRequestBuilder builder = build(select(is("category", EQUAL, text("tools")), -1,
                List.of(new ColumnReference("category")), new ColumnReference("category"),
                new AggregateColumn("COUNT", "n", List.of(new ColumnReference("*")))), StatementType.SELECT);
        assertNull(builder.getPartitionKeyValue());
        assertEquals(List.of("Unknown category = tools STRING"), filters(builder));
        assertEquals("category", builder.getGroupByItems().get(0).getAlias());
        assertTrue(builder.hasOrderBy());
        // COUNT(*) is written as COUNT(1) AS n. Only the start of the JSON is compared, so the
        // parameters are left unchecked.
        assertTrue(new QueryBuilder(schema(), builder, ITEMS, null).build()
                .startsWith("{\"query\":\"SELECT c.category, COUNT(1) AS n FROM items c WHERE c.category = @p0 GROUP BY c.category\""));

        // A function in GROUP BY makes build() throw with the quoted message.
        SqlStatement byExpression = select(null, -1, List.of(new FunctionCall("lower", null, List.of())), new WildcardColumn("items"));
        assertEquals("Currently only normal columns are allowed in GROUP BY clause.",
                assertThrows(ProviderException.class, () -> build(byExpression, StatementType.SELECT)).getMessage());
    }

    @Test
    void filterOnTheDocumentKeyTakesOnlyEquals() throws Exception {
        // A range on the document key (category > 'a') is expected to vanish entirely: there is no
        // filter and no partition key value, while the wildcard makes getSelectAll() true.
        DocumentRequestBuilder builder = build(select(is("category", GREATER, text("a")), -1, List.of(),
                new WildcardColumn("items")), StatementType.SELECT);
        assertTrue(builder.getFilters().isEmpty());
        assertNull(builder.getPartitionKeyValue());
        assertTrue(builder.getSelectAll());

        // The same builder takes a new statement through reset() and setStatement(); equality on
        // category then gives tools as the partition key value and still no filter.
        builder.reset();
        builder.setStatement(select(is("category", EQUAL, text("tools")), -1, List.of(), new WildcardColumn("items")));
        builder.build();
        assertEquals("tools", builder.getPartitionKeyValue().getValue());
        assertTrue(builder.getFilters().isEmpty());
    }

    @Test
    void parenthesizedConditionKeepsTheOrBranch() throws Exception {
        // The left side is parenthesized. Both sides are still expected as filters, the second
        // joined by Or, so the parenthesis does not swallow the OR branch.
        SqlExpression where = new LogicalExpression(new ParenthesizedExpression(is("stock", GREATER, number("5"))),
                LogicalOperator.Or, is("name", EQUAL, text("Saw")));
        DocumentRequestBuilder builder = build(select(where, -1, List.of(), new WildcardColumn("items")), StatementType.SELECT);
        assertEquals(List.of("Unknown stock > 5 NUMBER", "Or name = Saw STRING"), filters(builder));
    }

    @Test
    void insertBuildsTheDocument() throws Exception {
        // Each value is passed as the fourth ColumnReference argument, one column per schema type,
        // and the body keeps their order.
        SqlStatement insert = new SqlStatement(ITEMS, new ItemList<SelectColumn>(List.of(
                new ColumnReference("id", null, null, text("9")),
                new ColumnReference("category", null, null, text("tools")),
                new ColumnReference("stock", null, null, number("5")),
                new ColumnReference("price", null, null, number("1.5")),
                new ColumnReference("active", null, null, new LiteralExpression(TokenType.BOOLEAN, "true")),
                new ColumnReference("added", null, null, text("2024-01-02 03:04:05")),
                new ColumnReference("dims.w", null, null, number("4")),
                new ColumnReference("name", null, null, new LiteralExpression(TokenType.NULL, "NULL")))), null, LOCALE);
        DocumentRequestBuilder builder = build(insert, StatementType.INSERT);
        assertEquals("POST", builder.getHttpMethod());
        // 5 and 1.5 become JSON numbers and true a JSON boolean. The datetime text is rewritten as
        // 2024-01-02T03:04:05Z, dims.w nests as {"w":4} under dims, and the NULL literal becomes
        // JSON null.
        assertEquals("{\"id\":\"9\",\"category\":\"tools\",\"stock\":5,\"price\":1.5,\"active\":true,"
                + "\"added\":\"2024-01-02T03:04:05Z\",\"dims\":{\"w\":4},\"name\":null}", builder.getRequestBody());
        // The inserted category value also sets the partition key.
        assertEquals("tools", builder.getPartitionKeyValue().getValue());

        // A column reference as the value (stock = price) is refused with the quoted message.
        SqlStatement computed = new SqlStatement(ITEMS, new ItemList<SelectColumn>(List.of(
                new ColumnReference("stock", null, null, new ColumnReference("price")))), null, LOCALE);
        assertEquals("Currently we support inserting only value expressions.",
                assertThrows(ProviderException.class, () -> build(computed, StatementType.INSERT)).getMessage());
    }

    @Test
    void updateAndDeleteNeedTheDocumentRid() throws Exception {
        // A WHERE of only _rid = r1 maps to PUT with r1 as the document id, and getSelectAll() is
        // also expected true.
        SqlStatement update = new SqlStatement(ITEMS, new ItemList<SelectColumn>(List.of()), is("_rid", EQUAL, text("r1")), LOCALE);
        DocumentRequestBuilder builder = build(update, StatementType.UPDATE);
        assertEquals(List.of("PUT", "r1", true), List.of(builder.getHttpMethod(), builder.getDocumentId(), builder.getSelectAll()));

        // With _rid and category both in the WHERE, both equalities land in getKeyMap(), and _rid
        // is the first select item.
        SqlStatement delete = new SqlStatement(ITEMS, new ItemList<SelectColumn>(List.of()),
                and(is("_rid", EQUAL, text("r1")), is("category", EQUAL, text("tools"))), LOCALE);
        builder = build(delete, StatementType.DELETE);
        assertEquals("DELETE", builder.getHttpMethod());
        assertEquals(new Hashtable<>(Map.of("_rid", "r1", "category", "tools")), builder.getKeyMap());
        assertEquals("_rid", builder.getSelectItems().get(0).getColumn().getName());

        // Without a _rid condition, build() for an UPDATE fails with the quoted message.
        SqlStatement noRid = new SqlStatement(ITEMS, new ItemList<SelectColumn>(List.of()), is("stock", EQUAL, number("1")), LOCALE);
        assertEquals("UPDATE/DELETE operations can be performed by specifying at least the document _rid.",
                assertThrows(ProviderException.class, () -> build(noRid, StatementType.UPDATE)).getMessage());
    }
}
