/*
 * Turns a parsed SQL statement into the parts of a document-service request: the HTTP method,
 * select items, filter conditions, group-by items, a document id, a partition-key value and, for
 * inserts, a JSON body. Callers set options such as the document key and partition path through
 * the setters, call build(), which branches on the statement type, and then read the results
 * through the getters. The recursive buildFilter walks the WHERE tree and records filters, the
 * document id and the partition-key value. Inserts collect the same key value from literals.
 * reset() clears the per-statement results so that one builder can serve another statement given
 * through setStatement.
 */
package BraroTix;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

public class DocumentRequestBuilder {
    /**
     * Pairs a raw value with the column metadata it belongs to; it holds the partition-key value.
     */
    class ColumnValue {
        private String value;
        private ColumnInfo columnMeta;

        ColumnValue(String value, ColumnInfo columnMeta) {
            this.value = value;
            this.columnMeta = columnMeta;
        }

        public String getValue() {
            return this.value;
        }

        public ColumnInfo getColumn() {
            return this.columnMeta;
        }
    }

    /**
     * Pairs an output name with the select column it came from; the name is "*" for wildcard and
     * JsonData selections.
     */
    class SelectItem {
        private String alias;
        private SelectColumn column;

        SelectItem(String alias, SelectColumn column) {
            this.alias = alias;
            this.column = column;
        }

        public String getAlias() {
            return this.alias;
        }

        public SelectColumn getColumn() {
            return this.column;
        }
    }

    private SqlStatement statement;
    private StatementType operationType;
    private TableSchema metadataProvider;
    /**
     * Set by buildSelect when the query cannot be sent as a plain GET; reset() returns these boxed
     * flags to false.
     */
    private Boolean usePost = Boolean.valueOf(false);
    private Boolean selectAll = Boolean.valueOf(false);
    private Boolean filterConflict = Boolean.valueOf(false);
    private String httpMethod;
    private Integer topCount;
    private String documentId;
    private String requestBody;
    private String documentKey;
    /**
     * Holds the document-key value taken from an equality filter or an inserted literal. It is
     * dropped when two values conflict or the query aggregates.
     */
    private ColumnValue primaryFilter;
    private boolean nullsAsValue;
    private boolean isRawJson;
    /**
     * Chooses whether filters on "_rid" or on "id" identify a single document.
     */
    private boolean useRid = true;
    private boolean hasAggregate;
    private boolean hasOrderBy;
    private String jsonDataAlias;
    private String partitionKeyPath;
    private String collectionName;
    private Vector<SelectItem> selectItems = new Vector<SelectItem>();
    private Vector<FilterCondition> filters = new Vector<FilterCondition>();
    private Vector<SelectItem> groupByItems = new Vector<SelectItem>();
    /**
     * For DELETE, maps key column names to the values matched by their equality filters.
     */
    private Hashtable keyMap = new Hashtable();
    private String pathSeparator = ".";

    public void setSeparator(String sep) {
        this.pathSeparator = sep;
    }

    public DocumentRequestBuilder(SqlStatement statement, StatementType operationType,
            TableSchema metadataProvider) throws ProviderException {
        this.statement = statement;
        this.operationType = operationType;
        this.metadataProvider = metadataProvider;
        // Raw-JSON mode needs both a JsonData column and its OTHER:IsRawJsonDoc flag. It is
        // decided once here, and reset() keeps it.
        this.isRawJson = metadataProvider.hasColumn("JsonData")
                && Utils.toBoolean(metadataProvider.getColumnProperty("JsonData", "OTHER:IsRawJsonDoc"),
                        false);
    }

    boolean isAggregate() {
        return this.hasAggregate;
    }

    ColumnValue getPartitionKeyValue() {
        return this.primaryFilter;
    }

    Vector<SelectItem> getSelectItems() {
        return this.selectItems;
    }

    public Vector<SelectItem> getGroupByItems() {
        return this.groupByItems;
    }

    public String getDocumentId() {
        return this.documentId;
    }

    public Vector<FilterCondition> getFilters() {
        return this.filters;
    }

    public Integer getTopCount() {
        // Gives -1 whenever no partition-key value is known, whatever the statement's TOP;
        // otherwise it unboxes topCount, which buildSelect or reset must have set first.
        return (this.primaryFilter == null) ? Integer.valueOf(-1) : Integer.valueOf(this.topCount.intValue());
    }

    private void buildSelect() throws ProviderException {
        SelectStatement selStmt = (SelectStatement) this.statement;
        this.topCount = selStmt.getTopCount();
        for (SelectColumn column : this.statement.getColumns()) {
            // A wildcard counts as select-all only when its qualifier matches this statement's
            // table name, ignoring case.
            if (column instanceof WildcardColumn
                    && Utils.equalsIgnoreCase(this.statement.getTableName(), column.getTableQualifier())) {
                this.selectAll = Boolean.valueOf(true);
                this.selectItems.add(new SelectItem("*", column));
            } else {
                processSelectItem(column);
            }
        }
        // && binds tighter than ||, so buildFilter runs here, filling filters, only when a WHERE
        // clause exists. For example, select-all with no WHERE, no TOP above zero and a table name
        // without a dot stays GET, while a WHERE that records filters but sets no documentId
        // switches to POST.
        if (this.statement.getWhereClause() != null
                && buildFilter(this.statement.getWhereClause(), LogicalOperator.Unknown, LogicalOperator.Unknown)
                && Utils.isNullOrEmpty(this.documentId) && this.filters.size() > 0
                || !this.selectAll.booleanValue() || this.topCount.intValue() > 0
                || this.statement.getTableName().contains(".")) {
            this.usePost = Boolean.valueOf(true);
            // A POST request carries no single-document id, so any id picked up from the filters
            // is dropped.
            this.documentId = null;
            this.httpMethod = "POST";
        } else {
            this.httpMethod = "GET";
        }
        // An ambiguous key or an aggregate drops the partition-key value. Otherwise the key
        // column's own filter is removed, because its value travels as primaryFilter instead.
        if (this.filterConflict.booleanValue() || this.hasAggregate) {
            this.primaryFilter = null;
        } else if (this.primaryFilter != null) {
            for (int i = 0; i < this.filters.size(); i++) {
                if (Utils.equalsIgnoreCase(this.filters.get(i).getColumn(),
                        this.documentKey)) {
                    this.filters.removeElementAt(i);
                }
            }
        }
        processProjections();
    }

    private void processProjections() throws ProviderException {
        SelectStatement selStmt = (SelectStatement) this.statement;
        // Every GROUP BY expression must be a plain column, since addGroupByColumn throws
        // otherwise; any group-by also sets hasOrderBy.
        for (SqlExpression expr : selStmt.getGroupByExpressions()) {
            addGroupByColumn(expr);
            this.hasOrderBy = true;
        }
    }

    private void buildInsert() throws ProviderException {
        JsonBuilder json = new JsonBuilder();
        // With no field lists, every literal is written straight into json, and a literal for the
        // document key may set primaryFilter along the way.
        addInsertColumns(null, null, json);
        ColumnInfo pkeyMeta = null;
        // Falls back to a bare ColumnInfo named after the key when the table metadata lacks that
        // column.
        if (this.metadataProvider.hasColumn(this.documentKey)) {
            pkeyMeta = this.metadataProvider.getColumn(this.documentKey);
        } else {
            pkeyMeta = new ColumnInfo(this.documentKey, this.documentKey);
        }
        this.requestBody = json.toString();
        // In raw-JSON mode the partition value is read back out of the serialized body, using the
        // partition path stored on _rid, and it replaces any value captured earlier.
        if (this.isRawJson) {
            String pvalue = CosmosQueryHandler.extractJsonValue(this.documentKey,
                    this.metadataProvider.getColumnProperty("_rid", "OTHER:PARTITIONPATH"), this.requestBody);
            this.primaryFilter = new ColumnValue(pvalue, pkeyMeta);
        } else if (this.primaryFilter == null && !Utils.isNullOrEmpty(this.documentKey)) {
            this.primaryFilter = new ColumnValue(null, pkeyMeta);
        }
    }

    private void buildUpdateDelete() throws ProviderException {
        if (this.statement.getWhereClause() != null) {
            buildFilter(this.statement.getWhereClause(), LogicalOperator.Unknown, LogicalOperator.Unknown);
            // With a document key configured, the WHERE clause must set documentId through an
            // equality on the identifier column; for example, WHERE name = 'a' throws. Without a
            // WHERE clause nothing is checked.
            if (!Utils.isNullOrEmpty(this.documentKey) && Utils.isNullOrEmpty(this.documentId))
                throw Errors.create("500",
                        "UPDATE/DELETE operations can be performed by specifying at least the document _rid.",
                        new Object[0]);
        }
        // UPDATE reads the whole document; DELETE selects only _rid and the key column, and both
        // items are named after the document key.
        if (this.operationType == StatementType.UPDATE) {
            this.selectAll = Boolean.valueOf(true);
        } else {
            this.selectItems.add(new SelectItem(this.documentKey, new ColumnReference("_rid")));
            this.selectItems
                    .add(new SelectItem(this.documentKey, new ColumnReference(this.documentKey)));
        }
    }

    /**
     * True when every argument is a column or a literal; a call with no arguments also passes.
     */
    private boolean isSimpleColumnList(FunctionCall column) {
        for (SqlExpression argument : column.getArguments()) {
            if (!(argument instanceof ColumnReference) && !(argument instanceof LiteralExpression))
                return false;
        }
        return true;
    }

    /**
     * Prepends column names and appends each literal after a space. For example, expr(col, 'a',
     * 'b') gives "col a b". Several column names end up in reverse order with no space between
     * them.
     */
    private String joinColumnValues(ComparisonExpression comp) {
        FunctionCall column = (FunctionCall) comp.getLeft();
        StringBuilder sb = new StringBuilder();
        for (SqlExpression argument : column.getArguments()) {
            if (argument instanceof LiteralExpression) {
                String val = ((LiteralExpression) argument).getLiteral();
                sb.append(" ").append(val);
                continue;
            }
            if (argument instanceof ColumnReference)
                sb.insert(0, ((ColumnReference) argument).getName());
        }
        return sb.toString();
    }

    /**
     * Joins the values with ", ", so 1, 2 and 3 give "1, 2, 3"; an empty list gives "".
     */
    private String joinValues(FilterOperand values) {
        StringBuilder sb = new StringBuilder();
        if (values.getValues().size() > 0) {
            for (String val : values.getValues()) {
                if (sb.length() != 0)
                    sb.append(", ");
                sb.append(val);
            }
        }
        return sb.toString();
    }

    /**
     * Every statement column must carry a literal. With rootNode given, values go into it;
     * otherwise each becomes a FieldMapping appended to fields, and its path is added to options.
     */
    void addInsertColumns(Vector<FieldMapping> fields, Vector<FieldMapping> options, JsonBuilder rootNode)
            throws ProviderException {
        for (SelectColumn column : this.statement.getColumns()) {
            String internalName = column.getName();
            // Metadata is looked up by lowercase name, and raw-JSON mode asks for it even when
            // hasColumn says no.
            ColumnInfo colMeta = (this.metadataProvider.hasColumn(internalName.toLowerCase()) || this.isRawJson)
                    ? this.metadataProvider.getColumn(internalName.toLowerCase())
                    : null;
            String header = (colMeta != null) ? colMeta.getColumnName() : internalName;
            if (colMeta != null && colMeta.isReadOnly())
                throw Errors.create("500",
                        "Column [{0}] could not be inserted/updated. This column is read-only.",
                        internalName);
            SqlExpression expression = column.getExpression();
            String columnName = header;
            // A name that contains the separator, such as "a.b" with ".", is rewritten into a
            // slash path by buildColumnPath.
            if (columnName.contains(this.pathSeparator)) {
                columnName = CosmosQueryHandler.buildColumnPath(columnName, "/", this.pathSeparator);
            }
            String jsonpath = "/json";
            // Raw-JSON mode writes each value at /json itself, making the literal the whole
            // document; otherwise each column gets its own /json/<name> child.
            if (!this.isRawJson)
                jsonpath = jsonpath + "/" + columnName;
            if (expression instanceof LiteralExpression) {
                LiteralExpression literal = (LiteralExpression) expression;
                // A NULL token becomes Java null rather than its text, which later maps to JSON
                // null or an isNull field.
                String value = literal.getToken().getType() == TokenType.NULL ? null : literal.getLiteral();
                // Timestamp literals are parsed and reformatted before they are stored.
                if (colMeta != null && colMeta.getDataType() == Types.TIMESTAMP && value != null) {
                    DateTimeValue d = DateTimeValue.parse(value);
                    value = d.format(CosmosQueryHandler.quoteDateTimeSeparator(this.partitionKeyPath),
                            true);
                }
                // Same rule as buildFilter: the first value for the document key is kept, and a
                // second one sets filterConflict.
                if (Utils.equalsIgnoreCase(this.documentKey, internalName))
                    if (this.primaryFilter == null) {
                        this.primaryFilter = new ColumnValue(value, colMeta);
                    } else {
                        this.filterConflict = Boolean.valueOf(true);
                    }
                if (rootNode == null) {
                    FieldMapping replaceField = new FieldMapping();
                    replaceField.name = columnName;
                    replaceField.path = jsonpath;
                    replaceField.isNull = Utils.isNullValue(value, this.nullsAsValue);
                    replaceField.jsonKind = resolveArrayKind(colMeta, value);
                    FieldMappingHelper.addPath(options, replaceField.path);
                    FieldMappingHelper.addField(fields, replaceField, new String[] {"json"});
                    continue;
                }
                rootNode.put(jsonpath, value, resolveJsonType(colMeta, value));
                continue;
            }
            // Reached only by a column whose value is not a literal, such as an expression or a
            // subquery.
            throw Errors.create("500", "Currently we support inserting only value expressions.",
                    new Object[0]);
        }
    }

    /**
     * Null maps to JSON null and a column flagged as raw JSON keeps its value raw. Numeric SQL
     * types map to number and BOOLEAN to boolean; everything else, including a missing column,
     * maps to string.
     */
    private int resolveJsonType(ColumnInfo meta, String value) throws ProviderException {
        if (value == null)
            return JsonValueType.NULL;
        if (meta != null) {
            String rawJsonStr = meta.getProperty("OTHER:IsRawJsonDoc");
            if (Utils.toBoolean(rawJsonStr, false))
                return RawJsonType.RAW;
            switch (meta.getDataType()) {
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.DECIMAL:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.DOUBLE:
                    return JsonValueType.NUMBER;
                case Types.BOOLEAN:
                    return JsonValueType.BOOLEAN;
            }
            return JsonValueType.STRING;
        }
        return JsonValueType.STRING;
    }

    /**
     * The text shape is checked before the column type: text in [ ] gives 1 and text in { } gives
     * 0. Failing that, numeric types give 3, BOOLEAN gives 4 and the rest give 2. So "[1]" in an
     * INTEGER column gives 1.
     */
    private int resolveArrayKind(ColumnInfo colMeta, String value) {
        if (Utils.startsWith(value, "[", true) && Utils.endsWith(value, "]", true))
            return 1;
        if (Utils.startsWith(value, "{", true) && Utils.endsWith(value, "}", true))
            return 0;
        if (colMeta != null)
            switch (colMeta.getDataType()) {
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.DECIMAL:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.DOUBLE:
                    return 3;
                case Types.BOOLEAN:
                    return 4;
            }
        return 2;
    }

    /**
     * Recursively flattens a WHERE tree into filters and returns whether every part of it could be
     * expressed. Each condition records the operator before it and the operator joining its
     * branch.
     */
    boolean buildFilter(SqlExpression expr, LogicalOperator prevLogOp, LogicalOperator logOp) {
        if (expr instanceof LogicalExpression) {
            LogicalExpression logop = (LogicalExpression) expr;
            LogicalOperator tmpLogOp = logop.getOperator();
            // The left side is visited with no preceding operator. The right side is visited for
            // AND, or for OR only when the left succeeded, and it takes this node's operator as
            // its preceding one.
            boolean okFilter = buildFilter(logop.getLeft(), LogicalOperator.Unknown, tmpLogOp);
            boolean okRight = false;
            if (tmpLogOp == LogicalOperator.And || (okFilter && tmpLogOp == LogicalOperator.Or))
                okRight = buildFilter(logop.getRight(), tmpLogOp, logOp);
            return okRight && okFilter;
        }
        if (expr instanceof ParenthesizedExpression) {
            ParenthesizedExpression parenthesis = (ParenthesizedExpression) expr;
            return buildFilter(parenthesis.getInner(), prevLogOp, logOp);
        } else {
            ComparisonExpression compare = (ComparisonExpression) expr;
            ComparisonOperator op = compare.getOperator();
            // LIKE, NOT IN, IS NOT and any IS other than the PREDICT TRUE form are reported as
            // unsupported before anything is recorded.
            if (op == ComparisonOperator.LIKE)
                return false;
            if (op == ComparisonOperator.NOT_IN)
                return false;
            if (op == ComparisonOperator.IS
                    && (compare.getPredicate() == null || !compare.getPredicate().equals("PREDICT TRUE")))
                return false;
            if (op == ComparisonOperator.IS_NOT)
                return false;
            FilterOperand left = new FilterOperand();
            FilterOperand right = new FilterOperand();
            try {
                if (QueryHelper.parseComparison(compare, left, right, this.metadataProvider, op,
                        "other:internalname")) {
                    String value = right.text;
                    // Compares against "_rid", or against "id" after setUseRidAsPk(false).
                    String identFilter = this.useRid ? "_rid" : "id";
                    boolean isRid = Utils.equalsIgnoreCase(left.text, identFilter);
                    // In raw-JSON mode only the identifier column can be filtered.
                    if (this.isRawJson && !isRid)
                        return false;
                    // IN joins its list into one value; being an else-if, an IN on the identifier
                    // does not set documentId.
                    if (op == ComparisonOperator.IN) {
                        value = joinValues(right);
                    } else if (isRid) {
                        this.documentId = value;
                        if (this.operationType == StatementType.DELETE)
                            this.keyMap.put(left.getColumnInfo().getColumnName(), value);
                    }
                    // The document key accepts only equality. Its first value becomes
                    // primaryFilter, and a second value marks a conflict.
                    if (Utils.equalsIgnoreCase(this.documentKey, left.text)) {
                        if (op != ComparisonOperator.EQUAL) {
                            throw Errors.create("500",
                                    "Filter not supported. Please check the submitted fields.",
                                    new Object[0]);
                        }
                        if (this.primaryFilter == null) {
                            this.primaryFilter = new ColumnValue(value, left.columnInfo);
                            if (this.operationType == StatementType.DELETE) {
                                this.keyMap.put(left.getColumnInfo().getColumnName(), value);
                            }
                        } else {
                            this.filterConflict = Boolean.valueOf(true);
                        }
                    }
                    this.filters.add(new FilterCondition(left.text, value, op, left.columnInfo, prevLogOp,
                            logOp, right.valueKind));
                    return true;
                }
                // When the comparison could not be parsed, only a function call on the left side
                // is handled further.
                if (!(compare.getLeft() instanceof FunctionCall))
                    throw Errors.create("500",
                            "Filter not supported. Please check the submitted fields.",
                            new Object[0]);
                FunctionCall column = (FunctionCall) compare.getLeft();
                // expr(...) becomes a condition whose column text comes from joinColumnValues and
                // whose value is the right-hand literal.
                if (Utils.equalsIgnoreCase(column.getName(), "expr")) {
                    String expressionText = joinColumnValues(compare);
                    String value = ((LiteralExpression) compare.getRight()).getLiteral();
                    this.filters.add(new FilterCondition(expressionText, value, op, left.columnInfo, prevLogOp, logOp,
                            right.valueKind));
                    return true;
                }
                // A function outside the known categories makes the filter unsupported.
                if (!CosmosQueryHandler.buildFunctionCategories().containsKey(column.getName().toLowerCase()))
                    return false;
                // The locale stays "C" unless the statement's current locale differs from its
                // default.
                String locale = "C";
                LocaleSettings localeSettings = this.statement.getLocaleSettings();
                if (!Utils.equalsIgnoreCase(localeSettings.getCurrent(), localeSettings.getDefault())) {
                    locale = CosmosQueryHandler.toLocaleCode(localeSettings.getCurrent());
                }
                String builtin = "BUILTIN:" + FunctionTranslator.translate(column, "", false,
                        this.metadataProvider, locale, true, new TranslationContext());
                // The PREDICT TRUE form has no right-hand literal, so its value is empty.
                String value = compare.getPredicate() != null && compare.getPredicate().equals("PREDICT TRUE")
                        ? ""
                        : ((LiteralExpression) compare.getRight()).getLiteral();
                this.filters.add(new FilterCondition(builtin, value, op, null, prevLogOp, logOp,
                        right.valueKind));
                return true;
            } catch (ProviderException e) {
                // Any failure other than an unrecognized column makes the filter unsupported. An
                // unrecognized column is still kept as a condition built from the raw tokens.
                if (!Utils.errorMessage(e).startsWith("Unrecognized column"))
                    return false;
                SqlExpression fleft = ((ComparisonExpression) expr).getLeft();
                SqlExpression fright = ((ComparisonExpression) expr).getRight();
                String lvalue = (fleft instanceof ColumnReference) ? ((ColumnReference) fleft).getName()
                        : fleft.getToken().getText("");
                String rvalue = (fright instanceof ColumnReference) ? ((ColumnReference) fright).getName()
                        : fright.getToken().getText("");
                // An IN list is parsed into right and joined, like a recognized IN.
                if (op == ComparisonOperator.IN && fright instanceof ListExpression) {
                    QueryHelper.parseList((ListExpression) fright, right);
                    rvalue = joinValues(right);
                }
                FilterCondition child = new FilterCondition(lvalue, rvalue, op, null, prevLogOp, logOp);
                if (fleft instanceof ColumnReference && ((ColumnReference) fleft).getTableAlias() != null) {
                    child.setTableAlias(((ColumnReference) fleft).getTableAlias());
                }
                child.setValueType(getFilterValueType(((ComparisonExpression) expr).getRight()));
                this.filters.add(child);
                return true;
            }
        }
    }

    private QueryHelper.ValueType getFilterValueType(SqlExpression expression) {
        if (expression instanceof LiteralExpression)
            return QueryHelper.toValueType(((LiteralExpression) expression).getToken().getType());
        if (expression instanceof ListExpression)
            return QueryHelper.ValueType.LIST;
        return QueryHelper.ValueType.UNKNOWN;
    }

    /**
     * Adds the column to selectItems where it can, and returns whether the service query can
     * handle it. Plain columns, known functions, and udf., COUNT, COUNT_BIG, MAX, MIN or SUM calls
     * whose arguments are only columns or literals qualify. Functions are refused in raw-JSON mode
     * or when indexing is None.
     */
    boolean processSelectItem(SelectColumn column) throws ProviderException {
        if (column instanceof FunctionCall) {
            if (this.isRawJson || isNoIndexing())
                return false;
            FunctionCall fcol = (FunctionCall) column;
            String colName = column.getName();
            String alias = column.getAlias();
            // Known function categories are accepted whatever their arguments are.
            if (CosmosQueryHandler.buildFunctionCategories().containsKey(colName.toLowerCase())) {
                this.selectItems.add(new SelectItem(alias, column));
                return true;
            }
            boolean validAggregate = false;
            if (Utils.startsWith(colName.toLowerCase(), "udf.", true)) {
                validAggregate = true;
                this.selectItems.add(new SelectItem(alias, column));
            }
            if (Utils.equalsIgnoreCase("COUNT", colName) || Utils.equalsIgnoreCase("COUNT_BIG", colName)) {
                validAggregate = true;
                this.hasAggregate = true;
                this.selectItems.add(new SelectItem(alias, column));
            }
            if (Utils.equalsIgnoreCase("MAX", colName)) {
                validAggregate = true;
                this.hasAggregate = true;
                this.selectItems.add(new SelectItem(alias, column));
            }
            if (Utils.equalsIgnoreCase("MIN", colName)) {
                validAggregate = true;
                this.hasAggregate = true;
                this.selectItems.add(new SelectItem(alias, column));
            }
            if (Utils.equalsIgnoreCase("SUM", colName)) {
                validAggregate = true;
                this.hasAggregate = true;
                this.selectItems.add(new SelectItem(alias, column));
            }
            if (Utils.equalsIgnoreCase("AVG", colName))
                validAggregate = false;
            if (Utils.equalsIgnoreCase("COUNT_DISTINCT", colName))
                validAggregate = false;
            if (Utils.equalsIgnoreCase("STDEV", colName))
                validAggregate = false;
            if (Utils.equalsIgnoreCase("STDEVP", colName))
                validAggregate = false;
            if (Utils.equalsIgnoreCase("VAR", colName))
                validAggregate = false;
            return validAggregate && isSimpleColumnList(fcol);
        }
        if (column instanceof SubqueryColumn)
            return false;
        if (column instanceof CaseColumn)
            return false;
        if (column instanceof ArithmeticColumn)
            return false;
        if (column instanceof ColumnReference) {
            ColumnReference fColumn = (ColumnReference) column;
            if (this.isRawJson) {
                this.metadataProvider.getColumn(fColumn.getName());
                // Selecting JsonData replaces all earlier items with a single "*" item and
                // remembers its alias. Once selectAll is on, later plain columns are not added.
                if (Utils.equalsIgnoreCase(column.getName(), "JsonData")) {
                    this.selectItems.clear();
                    this.selectItems.add(new SelectItem("*", column));
                    this.selectAll = Boolean.valueOf(true);
                    this.jsonDataAlias = column.getAlias();
                }
                if (this.selectAll.booleanValue())
                    return true;
            }
            this.selectItems.add(new SelectItem(fColumn.getName(), column));
            return true;
        }
        return false;
    }

    /**
     * Reads the indexing mode stored on the _rid column; a lookup failure counts as indexed.
     */
    public boolean isNoIndexing() {
        boolean noindex = false;
        try {
            String indexingMode = this.metadataProvider.getColumnProperty("_rid", "OTHER:INDEXINGMODE");
            if (Utils.equalsIgnoreCase(indexingMode, "None"))
                noindex = true;
        } catch (ProviderException ignored) {}
        return noindex;
    }

    Boolean getUsePost() {
        return this.usePost;
    }

    /**
     * Any statement type other than SELECT, INSERT or UPDATE is built as a DELETE.
     */
    public void build() throws ProviderException {
        if (this.operationType == StatementType.SELECT) {
            buildSelect();
        } else if (this.operationType == StatementType.INSERT) {
            buildInsert();
            this.httpMethod = "POST";
        } else if (this.operationType == StatementType.UPDATE) {
            buildUpdateDelete();
            this.httpMethod = "PUT";
        } else {
            buildUpdateDelete();
            this.httpMethod = "DELETE";
        }
    }

    String getHttpMethod() {
        return this.httpMethod;
    }

    Boolean getSelectAll() {
        return this.selectAll;
    }

    String getRequestBody() {
        return this.requestBody;
    }

    void setDocumentKey(String documentKey) {
        this.documentKey = documentKey;
    }

    void setPrimaryFilter(String value, ColumnInfo meta) {
        this.primaryFilter = new ColumnValue(value, meta);
    }

    public void setPartitionKeyPath(String partitionKeyPath) {
        this.partitionKeyPath = partitionKeyPath;
    }

    /**
     * True when a document key is configured but no value for it was found.
     */
    boolean isMissingPartitionKey() {
        return (!Utils.isNullOrEmpty(this.documentKey) && this.primaryFilter == null);
    }

    /**
     * Either returns true or throws; raw-JSON tables reject every GROUP BY.
     */
    public boolean addGroupByColumn(SqlExpression expression) throws ProviderException {
        if (expression instanceof ColumnReference && !this.isRawJson) {
            ColumnReference group = (ColumnReference) expression;
            this.groupByItems.add(new SelectItem(group.getName(), group));
            return true;
        }
        throw Errors.create("500",
                "Currently only normal columns are allowed in GROUP BY clause.", new Object[0]);
    }

    public boolean hasOrderBy() {
        return this.hasOrderBy;
    }

    public void setNullsAsValue(boolean value) {
        this.nullsAsValue = value;
    }

    public Hashtable getKeyMap() {
        return this.keyMap;
    }

    public boolean isRawJson() {
        return this.isRawJson;
    }

    /**
     * Falls back to "JsonData" when no alias was captured.
     */
    public String getJsonDataAlias() {
        return Utils.defaultIfEmpty(this.jsonDataAlias, "JsonData");
    }

    /**
     * Clears the per-statement results, while the values given through setters and the constructor
     * are kept. topCount returns to -1, and keyMap gets a fresh table rather than being cleared,
     * so a map already handed out by getKeyMap keeps its entries.
     */
    public void reset() {
        this.selectItems.clear();
        this.filters.clear();
        this.groupByItems.clear();
        this.statement = null;
        this.usePost = Boolean.valueOf(false);
        this.selectAll = Boolean.valueOf(false);
        this.filterConflict = Boolean.valueOf(false);
        this.httpMethod = null;
        this.topCount = Integer.valueOf(-1);
        this.documentId = null;
        this.requestBody = null;
        this.primaryFilter = null;
        this.hasAggregate = false;
        this.hasOrderBy = false;
        this.keyMap = new Hashtable();
    }

    public void setStatement(SqlStatement statement) {
        this.statement = statement;
    }

    public String getCollectionName() {
        return this.collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public void setUseRidAsPk(boolean b) {
        this.useRid = b;
    }
}
