/*
 * Builds and sends requests to a document database REST API that addresses databases, collections
 * and documents under dbs/colls/docs paths. execute must run first: it takes the connection, query
 * and input properties from the request context and fixes the request date. For SELECT, INSERT,
 * UPDATE and DELETE statements it also loads the table schema and builds a DocumentRequestBuilder.
 * readDocument and queryDocuments copy those properties into a fresh request, sign it through
 * buildAuthToken with the same date, and wrap the first result with its request charge. The
 * aggregate helpers fold partial results into a table keyed by aggregate column, and fillRowValues
 * and writeColumnMetadata collect column names and types and write one metadata row per column.
 */
package BraroTix;

import java.sql.Types;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class CosmosQueryHandler {

    /**
     * JSON paths handed to Utils.setErrorPaths in execute, telling it where an error response
     * keeps its message and code.
     */
    private static final String[] messagePath = {"/json/message"};

    private static final String[] codePath = {"/json/code"};

    private static final String[] errorCodePath = {"/json/code"};

    /**
     * Response codes passed to Utils.setErrorPaths as its throttle codes.
     */
    private static final String[] throttleCodes = {"429"};

    /**
     * Columns with these names get IsReadOnly set to true in writeColumnDetails.
     */
    private static final String[] systemPropertyNames = {"_etag", "_rid", "_attachments", "_self", "_ts"};

    protected OperationSettings operationSettings;

    protected ColumnTypeDetector columnMetadata = new ColumnTypeDetector();

    protected DocumentRequestBuilder requestBuilder;

    protected TableSchema collectionInfo;

    protected StatementType statementType;

    /**
     * Set to true by resolveSchemaName when a dotted table name is read as a schema prefix;
     * nothing here sets it back to false.
     */
    protected Boolean schemaAsPrefix = false;

    protected boolean typeDetectionEnabled;

    protected boolean partitionKeyAsPk;

    /**
     * Chooses the key column: "_rid" when true and "id" when false. It is read again from
     * UseRidAsPK in execute and passed on to the request builder.
     */
    protected boolean useRidAsPk = true;

    /**
     * Read from rowScanDepth in execute, with 100 when the property is absent or not a number.
     */
    protected int rowScanDepth;

    protected TableReference tableReference;

    protected RequestContext requestContext;

    protected DataItem properties;

    protected DataConnection connection;

    protected QueryStatement query;

    protected String consistencyLevel;

    protected String partitionPath;

    protected String dbRid;

    protected String dbId;

    protected String collectionId;

    protected String collectionRid;

    protected String indexingMode;

    /**
     * Maps each column name to its position in a row Vector. fillRowValues locks on it and reads
     * it, so it must be assigned before that is called; it starts as null.
     */
    protected HashMap columnIndexMap = null;

    /**
     * HTTP date string computed once per execute. It is used both as the x-ms-date header and
     * inside every signature, so the two always agree.
     */
    protected String xmsDate;

    protected String accountEndpoint;

    protected boolean aggregatesEnabled = true;

    protected Integer rowCount = 0;

    protected String partitionKeyName;

    /**
     * Column names gathered by fillRowValues when it only records names. writeColumnMetadata uses
     * them, all typed as string, when type detection is off.
     */
    private Hashtable<String, String> columnNames = new Hashtable<String, String>();

    /**
     * partitionPath without its leading slash, set in writeColumnMetadata and used by
     * writeColumnDetails to decide whether a column is a key.
     */
    private String partitionKeyPath;

    /**
     * Column whose value the aggregate helpers pass as idValue; set through setIdColumn.
     */
    private String idColumnName;

    /**
     * Returns a new raw table on every call that maps lowercase function names to a category name.
     * Lookups are case-sensitive, so callers need lowercase names.
     */
    public static Hashtable<String, String> buildFunctionCategories() {
        Hashtable categories = new Hashtable();
        categories.put("abs", "mathematical");
        categories.put("ceiling", "mathematical");
        categories.put("floor", "mathematical");
        categories.put("exp", "mathematical");
        categories.put("log", "mathematical");
        categories.put("log10", "mathematical");
        categories.put("round", "mathematical");
        categories.put("trunc", "mathematical");
        categories.put("sqrt", "mathematical");
        categories.put("square", "mathematical");
        categories.put("power", "mathematical");
        categories.put("sign", "mathematical");
        categories.put("acos", "mathematical");
        categories.put("asin", "mathematical");
        categories.put("atan", "mathematical");
        categories.put("atn2", "mathematical");
        categories.put("cos", "mathematical");
        categories.put("cot", "mathematical");
        categories.put("degrees", "mathematical");
        categories.put("pi", "mathematical");
        categories.put("radians", "mathematical");
        categories.put("sin", "mathematical");
        categories.put("tan", "mathematical");
        categories.put("is_array", "type_checking");
        categories.put("is_bool", "type_checking");
        categories.put("is_null", "type_checking");
        categories.put("is_number", "type_checking");
        categories.put("is_object", "type_checking");
        categories.put("is_string", "type_checking");
        categories.put("is_defined", "type_checking");
        categories.put("is_primitive", "type_checking");
        categories.put("length", "string");
        categories.put("concat", "string");
        categories.put("substring", "string");
        categories.put("startswith", "string");
        categories.put("endswith", "string");
        categories.put("contains", "string");
        categories.put("index_of", "string");
        categories.put("left", "string");
        categories.put("right", "string");
        categories.put("ltrim", "string");
        categories.put("rtrim", "string");
        categories.put("lower", "string");
        categories.put("upper", "string");
        categories.put("replace", "string");
        categories.put("replicate", "string");
        categories.put("reverse", "string");
        categories.put("array", "string");
        categories.put("array_length", "arrays");
        categories.put("array_contains", "arrays");
        categories.put("array_concat", "arrays");
        categories.put("array_slice", "arrays");
        categories.put("document", "string");
        return categories;
    }

    static String convertPath(SettingsSource settings, String path) {
        // Drops the first character, normally the leading slash, and swaps the remaining slashes
        // for the separator. With separator "." the path "/address/city" gives "address.city"; a
        // null path gives "".
        return ((path != null) ? Utils.replace(path.substring(1), "/", getSeparatorCharacter(settings)) : "");
    }

    /**
     * Joins the parts of a delimited path into a column reference. Numeric parts become [n] and
     * parts with spaces become ["part"], neither taking a separator. With delimiter "." and
     * separator "/", "tags.0.name" traces to "tags", then "tags[0]", then "tags[0]/name".
     */
    static String buildColumnPath(String path, String separator, String delimiter) {
        StringBuilder columnPath = new StringBuilder();
        for (String part : Utils.split(path, delimiter)) {
            if (!Utils.isNumeric(part)) {
                if (Utils.contains(part, " ", false)) {
                    columnPath.append("[\"").append(part).append("\"]");
                } else {
                    // No separator goes before the first plain part, which avoids a leading
                    // separator.
                    if (columnPath.length() != 0) {
                        columnPath.append(separator);
                    }
                    columnPath.append(part);
                }
            } else {
                columnPath.append("[").append(part).append("]");
            }
        }
        return columnPath.toString();
    }

    static String quoteDateTimeSeparator(String value) {
        // Every capital T is wrapped in single quotes, so a pattern like "yyyy-MM-ddTHH:mm"
        // becomes "yyyy-MM-dd'T'HH:mm". A T anywhere else in the value is quoted as well.
        return Utils.replace(value, "T", "'T'");
    }

    /**
     * Turns a locale name such as "en-US" or "en_US" into its POSIX form, "en_US".
     */
    static String toLocaleCode(String locale) {
        // Underscores are first turned into hyphens so that Locale.forLanguageTag can parse both
        // forms.
        return Locale.forLanguageTag(Utils.replace(locale, "_", "-")).toString();
    }

    public void execute(RequestContext context) throws ProviderException {
        requestContext = context;
        connection = (DataConnection) context.getAttribute("connection");
        // A query assigned before execute is kept; the context attribute is only a fallback.
        if (query == null) {
            query = (QueryStatement) context.getAttribute("query");
        }
        properties = context.createItem();
        // initOpSettings stores its settings through requestContext, so requestContext must be
        // assigned before this call.
        initOpSettings(context);
        ResponseSettings.resultElementName = "result";
        // Input values are copied over the fresh item before authentication is configured and
        // before any property below is read from it.
        Utils.copyProperties(context.getInput(), properties, false);
        AuthConfigurer.configure(connection, properties);
        // When HTTPTestFile is set, a fixed epoch date is used instead of the current time, so the
        // date header and signatures come out the same on every run.
        xmsDate = (Utils.isNullOrEmpty(connection.get("HTTPTestFile")) ? DateTimeValue.now().toHttpDateString() : DateTimeValue.parse("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss", true).toHttpDateString());
        Utils.setErrorPaths(properties, messagePath, codePath, errorCodePath, throttleCodes,
                "EQUALS", null, null, "json");
        accountEndpoint = properties.get("AccountEndpoint");
        // A trailing slash is removed so the URL builders can append "/dbs" without producing a
        // double slash: "endpoint/" becomes "endpoint".
        if (accountEndpoint.endsWith("/")) {
            accountEndpoint = accountEndpoint.substring(0, accountEndpoint.length() - 1);
        }
        // A default scope is derived from the endpoint only for non-AccountKey schemes, and only
        // when the connection gives no scope of its own.
        if (Utils.isNullOrEmpty(connection.get("scope")) && !Utils.equalsIgnoreCase("AccountKey", connection.get("authscheme"))) {
            properties.set("scope", accountEndpoint + "/.default offline_access");
        }
        // Type detection is on for any scheme except "None", compared case-insensitively, and also
        // when the property is absent.
        typeDetectionEnabled = !Utils.equalsIgnoreCase(properties.get("typeDetectionScheme"), "None");
        rowScanDepth = Utils.toInt(properties.get("rowScanDepth"), 100);
        aggregatesEnabled = Utils.toBoolean(properties.get("calculateAggregates"), true);
        consistencyLevel = Utils.defaultIfNull(properties.get("consistencyLevel"), "");
        partitionKeyAsPk = Utils.toBoolean(properties.get("SetPartitionKeyAsPK"), true);
        useRidAsPk = Utils.toBoolean(properties.get("UseRidAsPK"), true);
        partitionKeyName = (useRidAsPk ? "_rid" : "id");
        // Without a statement, only connection-level state is set up, and requestBuilder and
        // collectionInfo stay null.
        if (query == null || query.isEmpty()) {
            return;
        }
        statementType = query.getStatementType();
        // Stored-procedure statements skip table resolution, so requestBuilder and collectionInfo
        // stay null for them.
        if (statementType != StatementType.SP) {
            // The flattening check runs before the statement type check, so a non-data statement
            // with JSON expressions fails with the flattening error first.
            if (!connection.getBoolean("FlattenObjects", true) && hasComplexColumns(query.getStatement().getColumns())) {
                throw Errors.create("500", "Cannot flatten JSON expressions or array creation. Set FlattenObjects property to 'true' in order to execute this query.", new Object[0]);
            }
            tableReference = query.getStatement().getTableReference();
            if (!isDataStatement(statementType)) {
                throw new ProviderException("500", "Not a valid statement type.");
            }
            initialize();
        }
    }

    String getSchemaRid(String schemaName) throws ProviderException {
        String schemaRid;
        // A non-empty _schemaRid on the connection avoids the database-list request.
        if (Utils.isNullOrEmpty(connection.get("_schemaRid"))) {
            schemaRid = lookupSchemaRid(schemaName);
        } else {
            schemaRid = connection.get("_schemaRid");
        }
        return schemaRid;
    }

    private String lookupSchemaRid(String schemaName) throws ProviderException {
        // Lists every database with a GET on the account's /dbs feed, signed with an empty
        // resource id and resource type "dbs".
        DataItem request = requestContext.createItem();
        Utils.copyProperties(properties, request, false);
        request.set("token", getAuthHeader("GET", "", "dbs"));
        request.set("x-ms-date", xmsDate);
        request.set("repeatelementxpath", "/json/Databases");
        request.set("requesttype", "GET");
        request.set("url", accountEndpoint + "/dbs");
        ResponseTracker chargeTracker = new ResponseTracker();
        DataItem[] databases = requestContext.execute(chargeTracker, request);
        // An empty list fails with the same document-not-found error used elsewhere, not with the
        // schema error below.
        if (databases.length == 0) {
            throw Errors.create("500", "The requested document, does not exist.", new Object[0]);
        }
        for (DataItem db : databases) {
            // Database ids are matched case-insensitively, and the first match wins.
            if (Utils.equalsIgnoreCase(db.get("id"), schemaName)) {
                return db.get("_rid");
            }
        }
        throw Errors.create("500", "Schema '{0}' does not exist.", schemaName);
    }

    String resolveSchemaName(String name) {
        // A dotted name is first looked up as a whole table name. Only when no such table is
        // found, or the lookup throws, is the part before the first dot returned: "sales.orders"
        // gives "sales". A name without a dot is returned unchanged.
        if (name.contains(".")) {
            TableInfo table = null;
            try {
                table = SchemaCache.findTable(connection, name, false);
            } catch (ProviderException ex) {
                // an unknown table is handled below
            }
            if (table == null) {
                schemaAsPrefix = true;
                return name.substring(0, name.indexOf("."));
            }
        }
        return name;
    }

    public String getAuthHeader(String verb, String resourceId, String resourceType) throws ProviderException {
        return buildAuthToken(properties, verb, resourceId, resourceType, xmsDate);
    }

    public static String buildAuthToken(DataItem request, String verb, String resourceId, String resourceType, String date) throws ProviderException {
        String token;
        // Three outcomes: AccountKey with tokenType "resource" sends the key unchanged; AccountKey
        // otherwise signs a master token; any other scheme wraps the OAuth access token.
        if (Utils.equalsIgnoreCase(request.get("authscheme"), "AccountKey")) {
            if (Utils.equalsIgnoreCase(request.get("tokenType"), "resource")) {
                token = request.get("AccountKey");
            } else {
                try {
                    // A null verb falls back to the request's requesttype. Any exception from
                    // signing is rethrown as a ProviderException with code 500.
                    token = buildMasterToken(Utils.defaultIfNull(verb, request.get("requesttype")), resourceId, resourceType, request.get("AccountKey"), date);
                } catch (Exception ex) {
                    throw Errors.create("500", Utils.errorMessage(ex), new Object[0]);
                }
            }
        } else {
            String accessToken = request.get("oauthaccesstoken");
            if (Utils.isNullOrEmpty(accessToken)) {
                throw Errors.create("500", "You must either provide the OAuthAccessToken or set InitiateOAuth to GETANDREFRESH to get one.", new Object[0]);
            }
            // Produces the URL-encoded form of "type=aad&ver=1.0&sig=<token>".
            token = Utils.urlEncode(Utils.format("type={0}&ver={1}&sig={2}", new String[]{"aad", "1.0", accessToken}));
        }
        return token;
    }

    public static String buildMasterToken(String verb, String resourceId, String resourceType, String accountKey, String date)
            throws ProviderException {
        MacCalculator signer = new MacCalculator();
        signer.setEncodeOutput(false);
        signer.setAlgorithm(13);
        // The account key is Base64-decoded before use as the signing key.
        signer.setKey(Base64Codec.decode(Utils.toBytes(accountKey)));
        // The signed text is five newline-terminated lines: verb, resource type and date, all
        // lowercased, the resource id with its case kept, and an empty last line. A change in case
        // or order gives a signature that differs from the one the server computes.
        signer.update(Utils.toBytes(Utils.format("{0}\n{1}\n{2}\n{3}\n{4}\n", new String[]{
                verb.toLowerCase(),
                resourceType.toLowerCase(),
                resourceId,
                date.toLowerCase(),
                ""})));
        signer.finish();
        String signature = Utils.toBase64(signer.getResult());
        // The Base64 signature is URL-encoded inside "type=master&ver=1.0&sig=<signature>".
        return Utils.urlEncode(Utils.format("type={0}&ver={1}&sig={2}", new String[]{"master", "1.0", signature}));
    }

    /**
     * Writes exactly one row with one field per aggregate alias, in Hashtable enumeration order
     * rather than select order. Empty values are written as null.
     */
    public void writeValues(RequestContext writer, Hashtable<AggregateColumn, String> values) throws ProviderException {
        Enumeration keys = values.keys();
        while (keys.hasMoreElements()) {
            AggregateColumn key = (AggregateColumn) keys.nextElement();
            String name = key.getAlias();
            String value = values.get(key);
            writer.writeField(name, Utils.isNullOrEmpty(value) ? null : value);
        }
        writer.endRow();
    }

    /**
     * Reads one positional row: indexMap gives each alias's index into values, and the id column's
     * index supplies idValue. Every select item is passed to aggregateValue, which ignores any
     * that are not aggregates.
     */
    void applyAggregateRow(Hashtable<AggregateColumn, String> selectColumns, HashMap indexMap, Vector values) throws ProviderException {
        Vector selectItems = requestBuilder.getSelectItems();
        String idValue = (String) values.get((Integer) indexMap.get(idColumnName));
        for (int i = 0; i < selectItems.size(); i++) {
            DocumentRequestBuilder.SelectItem item = (DocumentRequestBuilder.SelectItem) selectItems.get(i);
            String alias = item.getAlias();
            aggregateValue(selectColumns, item.getColumn(),
                    (String) values.get(((Integer) indexMap.get(alias)).intValue()), idValue);
        }
    }

    /**
     * Same as applyAggregateRow, but values are read by alias from a named item instead of by
     * position.
     */
    void applyAggregateValues(Hashtable<AggregateColumn, String> selectColumns, DataItem values) throws ProviderException {
        Vector selectItems = requestBuilder.getSelectItems();
        for (int i = 0; i < selectItems.size(); i++) {
            DocumentRequestBuilder.SelectItem item = (DocumentRequestBuilder.SelectItem) selectItems.get(i);
            String alias = item.getAlias();
            aggregateValue(selectColumns, item.getColumn(),
                    values.get(alias), values.get(idColumnName));
        }
    }

    /**
     * Merges one partial value into the running result kept in selectColumns under the aggregate
     * column. The column type comes from the first argument when it names a column; "*",
     * non-column arguments and unknown columns keep VARCHAR, which means string comparison.
     */
    private void aggregateValue(Hashtable<AggregateColumn, String> selectColumns, SelectColumn column, String incomingValue, String idValue)
            throws ProviderException {
        if (column instanceof AggregateColumn) {
            String columnName = null;
            int dataType = Types.VARCHAR;
            AggregateColumn selectColumn = (AggregateColumn) column;
            SqlExpression arg = selectColumn.getArguments().get(0);
            if (arg instanceof ColumnReference) {
                columnName = ((ColumnReference) arg).getName();
            }
            try {
                if (columnName != null && !Utils.equalsIgnoreCase(columnName, "*")) {
                    dataType = collectionInfo.getColumnType(columnName);
                }
            } catch (ProviderException ex) {
                // keep the string type when the column type is unknown
            }
            String function = selectColumn.getName();
            String currentValue = selectColumns.get(selectColumn);
            String newValue = Utils.defaultIfNull(incomingValue, "");
            // When the id value parses as 0, the incoming value is dropped as empty. Missing or
            // non-numeric ids parse as -1 and leave it alone.
            if (Utils.toInt(idValue, -1) == 0) {
                newValue = "";
            }
            // COUNT adds partial counts, with empty or non-numeric text counting as 0: current "5"
            // and incoming "3" store "8".
            if (Utils.equalsIgnoreCase(function, "COUNT")) {
                long count = Utils.toLong(currentValue, 0L) + Utils.toLong(newValue, 0L);
                selectColumns.put(selectColumn, count + "");
            } else if (Utils.equalsIgnoreCase(function, "MAX")) {
                // Non-numeric text compares as 0. The first value seen is always taken because
                // currentValue is still null.
                if (dataType == Types.INTEGER) {
                    if (currentValue == null || Utils.toInt(newValue, 0) > Utils.toInt(currentValue, 0)) {
                        selectColumns.put(selectColumn, newValue);
                    }
                } else if (dataType == Types.DOUBLE) {
                    if (currentValue == null || Utils.toDouble(newValue, 0.0D) > Utils.toDouble(currentValue, 0.0D)) {
                        selectColumns.put(selectColumn, newValue);
                    }
                } else if (currentValue == null || Utils.compare(newValue, currentValue) > 0) {
                    selectColumns.put(selectColumn, newValue);
                }
            } else if (Utils.equalsIgnoreCase(function, "MIN")) {
                // Mirrors MAX. Integers and doubles compare numerically, treating text that is not
                // a number as 0, and any other type compares with Utils.compare. The first value
                // is always stored because currentValue starts as null.
                if (dataType == Types.INTEGER) {
                    if (currentValue == null || Utils.toInt(newValue, 0) < Utils.toInt(currentValue, 0)) {
                        selectColumns.put(selectColumn, newValue);
                    }
                } else if (dataType == Types.DOUBLE) {
                    if (currentValue == null || Utils.toDouble(newValue, 0.0D) < Utils.toDouble(currentValue, 0.0D)) {
                        selectColumns.put(selectColumn, newValue);
                    }
                } else if (currentValue == null || Utils.compare(newValue, currentValue) < 0) {
                    selectColumns.put(selectColumn, newValue);
                }
            } else if (Utils.equalsIgnoreCase(function, "SUM")) {
                // The sum stays "" only while both the stored and incoming values are empty.
                // writeValues then writes it as null, so SUM over no values gives null instead of
                // 0.
                if ((currentValue != null && !Utils.equalsIgnoreCase(currentValue, "")) || !Utils.equalsIgnoreCase(newValue, "")) {
                    // DOUBLE columns add as doubles, for example "2.5" plus "" gives "2.5". Every
                    // other type adds as long, for example "7" plus "3" gives "10".
                    if (dataType == Types.DOUBLE) {
                        double sum = Utils.toDouble(currentValue, 0.0D) + Utils.toDouble(newValue, 0.0D);
                        selectColumns.put(selectColumn, sum + "");
                    } else {
                        long sum = Utils.toLong(currentValue, 0L) + Utils.toLong(newValue, 0L);
                        selectColumns.put(selectColumn, sum + "");
                    }
                } else {
                    selectColumns.put(selectColumn, "");
                }
            }
        }
    }

    /**
     * Needs tableReference. It loads the table schema, flags raw-JSON documents in the schema cache,
     * and builds the request builder with the same separator and key choice as this handler.
     */
    private void initialize() throws ProviderException {
        // The table name goes through resolveSchemaName, so a dotted name that is not a cached
        // table is looked up by its prefix alone.
        collectionInfo = SchemaCache.getTableSchema(requestContext, connection.getCatalog(), tableReference.getSchemaName(), resolveSchemaName(tableReference.getTableName()));
        if (collectionInfo.hasColumn("JsonData")) {
            // The raw-JSON flag is only read when the schema has a JsonData column, and it
            // defaults to false when the property is missing.
            boolean isRawJson = Utils.toBoolean(collectionInfo.getColumnProperty("JsonData", "OTHER:IsRawJsonDoc"), false);
            if (isRawJson) {
                SchemaCache.setRawJsonTable(requestContext, tableReference.getTableName(), true);
            }
        }
        requestBuilder = new DocumentRequestBuilder(query.getStatement(), query.getStatementType(), collectionInfo);
        requestBuilder.setSeparator(getSeparatorCharacter(connection));
        requestBuilder.setUseRidAsPk(useRidAsPk);
        // The document key is the _rid column's partition path converted to separator form: "/pk"
        // becomes "pk".
        requestBuilder.setDocumentKey(convertPath(connection, collectionInfo.getColumnProperty("_rid", "OTHER:PARTITIONPATH")));
        requestBuilder.build();
    }

    /**
     * Returns true on the first column that is a JSON expression or whose name contains a comma;
     * an empty list gives false.
     */
    protected boolean hasComplexColumns(ItemList<SelectColumn> columns) {
        for (SelectColumn column : columns) {
            if (column instanceof JsonExpression) {
                return true;
            }
            String name = column.getName();
            if (name.contains(",")) {
                return true;
            }
        }
        return false;
    }

    void fillRowValues(Vector values, Hashtable bindValuesMap, boolean bindValueOnly) {
        if (bindValueOnly) {
            // Record mode: for each mapped column within the row's bounds, adds its value to the
            // type detector. Indexes at or beyond values.size() are skipped.
            synchronized (columnIndexMap) {
                Enumeration keys = CollectionUtils.keys(columnIndexMap);
                String columnName;
                Integer index;
                while (keys.hasMoreElements()) {
                    columnName = (String) keys.nextElement();
                    index = (Integer) columnIndexMap.get(columnName);
                    if (index.intValue() < values.size()) {
                        Object value = values.get(index);
                        String stringValue = "";
                        if (value instanceof String) {
                            stringValue = (String) value;
                        } else if (value instanceof Vector) {
                            // A Vector value is joined with commas. A value that is neither a
                            // String nor a Vector, including null, is recorded as "".
                            stringValue = joinVectorValues((Vector) value);
                        }
                        String decodedValue = Utils.decodeValue(stringValue, true);
                        // The decoded text replaces the original only when it is not empty, so a
                        // value that decodes to nothing keeps its raw form.
                        if (!Utils.isEmptyValue(decodedValue)) {
                            stringValue = decodedValue;
                        }
                        columnMetadata.addValue(columnName, stringValue);
                        // A bind value's declared type overrides the detected one. Its entry is
                        // then removed from bindValuesMap, so the override is applied only once
                        // per column.
                        if (bindValuesMap != null && bindValuesMap.containsKey(columnName)) {
                            columnMetadata.setColumnType(columnName,
                                    sqlTypeName(((ColumnInfo) bindValuesMap.get(columnName)).getDataType()));
                            bindValuesMap.remove(columnName);
                        }
                    }
                }
            }
        } else {
            // Name-only mode: columns are recorded without values, for writeColumnMetadata to use
            // when type detection is off.
            synchronized (columnIndexMap) {
                Enumeration keys = CollectionUtils.keys(columnIndexMap);
                String columnName;
                while (keys.hasMoreElements()) {
                    columnName = (String) keys.nextElement();
                    columnNames.put(columnName, "");
                }
            }
        }
    }

    /**
     * Maps a java.sql.Types code to a type name. Any code not listed, such as Types.DECIMAL, falls
     * back to "string".
     */
    private String sqlTypeName(int fieldType) {
        if (fieldType == Types.INTEGER) {
            return "integer";
        }
        if (fieldType == Types.DOUBLE) {
            return "double";
        }
        if (fieldType == Types.TIMESTAMP) {
            return "datetime";
        }
        if (fieldType == Types.DATE) {
            return "date";
        }
        if (fieldType == Types.TIME) {
            return "time";
        }
        if (fieldType == Types.BOOLEAN) {
            return "boolean";
        }
        if (fieldType == Types.BIGINT) {
            return "long";
        }
        return "string";
    }

    void writeColumnMetadata(String tableName, String schemaName, boolean writingSchema) throws ProviderException {
        // Detected columns are used only when type detection is on; otherwise the names collected
        // by fillRowValues are written as strings.
        Hashtable metadata = typeDetectionEnabled ? columnMetadata.getColumns() : null;
        if (!Utils.isNullOrEmpty(partitionPath)) {
            // Must run before writeColumn, because writeColumnDetails compares column names
            // against partitionKeyPath: "/pk" becomes "pk".
            partitionKeyPath = partitionPath.substring(1);
        }
        if (metadata != null) {
            // With nothing detected, _rid and id are still written, so the table always reports
            // its key columns.
            if (metadata.size() == 0) {
                metadata.put("_rid", new DetectedColumn("_rid"));
                metadata.put("id", new DetectedColumn("id"));
            }
            Vector keys = sortedColumnNames(metadata.keys());
            String key;
            DetectedColumn meta;
            for (int i = 0; i < keys.size(); i++) {
                key = (String) keys.get(i);
                meta = (DetectedColumn) metadata.get(key);
                // A detected column with an empty name is written as "_rid".
                writeColumn(tableName, schemaName, (Utils.isNullOrEmpty(meta.getName()) ? "_rid" : meta.getName()),
                        meta.getTypeName(), writingSchema);
            }
        } else {
            if (columnNames.size() == 0) {
                columnNames.put("_rid", "");
                columnNames.put("id", "");
            }
            Vector keys = sortedColumnNames(columnNames.keys());
            for (int i = 0; i < keys.size(); i++) {
                String columnName = (String) keys.get(i);
                writeColumn(tableName, schemaName, columnName, "string", writingSchema);
            }
        }
    }

    /**
     * Skips null items and joins the rest with commas: [a, null, b] gives "a,b", and all nulls
     * give "".
     */
    private String joinVectorValues(Vector values) {
        StringBuilder value = new StringBuilder();
        for (Object item : values) {
            if (item != null) {
                if (value.length() == 0) {
                    value.append(item);
                } else {
                    value.append(",").append(item);
                }
            }
        }
        return value.toString();
    }

    private Vector<String> sortedColumnNames(Enumeration columns) {
        Vector keys = new Vector();
        while (columns.hasMoreElements()) {
            keys.add((String) columns.nextElement());
        }
        // Sorts with Utils.compare, then moves "id" to the front if present, so id is always the
        // first column written.
        Collections.sort(keys, new StringComparator());
        if (keys.removeElement("id")) {
            keys.add(0, "id");
        }
        return keys;
    }

    public DataItem[] readDocument(String url, String resourceId, String resourceType, String repeatPath, boolean rawJson)
            throws ProviderException {
        // Settings are rebuilt on every call, which resets the output format to JSON_STREAM before
        // it is adjusted below.
        initOpSettings(requestContext);
        DataItem request = requestContext.createItem();
        // The partition key must be set on properties before they are copied, or the request goes
        // out without it. requestBuilder must already exist, which only happens after initialize().
        setPartitionKey(requestBuilder.getPartitionKeyValue(), properties);
        Utils.copyProperties(properties, request, false);
        request.set("token", getAuthHeader("GET", resourceId, resourceType));
        request.set("x-ms-date", xmsDate);
        request.set("repeatelementxpath", repeatPath);
        request.set("requesttype", "GET");
        if (!rawJson) {
            // Non-raw reads switch to RAW output, and their first item is wrapped below.
            operationSettings.setOutputFormat(OutputFormat.RAW);
        }
        request.set("url", url);
        ResponseTracker chargeTracker = new ResponseTracker();
        DataItem[] data = requestContext.execute(chargeTracker, request);
        // An empty response fails instead of returning an empty array, so callers may index
        // data[0].
        if (data.length == 0) {
            throw Errors.create("500", "The requested document, does not exist.", new Object[0]);
        }
        if (!rawJson) {
            DataItem rootData = requestContext.createItem();
            // The first item becomes a child of a new composite item that also carries the request
            // charge tracked for this call.
            rootData.setComposite(true);
            rootData.addChild(data[0]);
            rootData.set("RequestCharge", chargeTracker.getRequestCharge());
            data[0] = rootData;
        }
        return data;
    }

    public DataItem[] queryDocuments(String url, String resourceType, String columnName, String jsonPath)
            throws ProviderException {
        initOpSettings(requestContext);
        DataItem request = requestContext.createItem();
        Utils.copyProperties(properties, request, false);
        request.set("repeatelementxpath", jsonPath);
        // The last path segment is dropped: ".../colls/c/docs/d" becomes
        // ".../colls/c/docs". A URL with no slash makes substring fail.
        request.set("url", url.substring(0, url.lastIndexOf('/')));
        // The signature uses the collection's _rid, lowercased, as the resource id, taken from the
        // _rid column's COLLRID property.
        request.set("token", getAuthHeader("POST", collectionInfo.getColumnProperty("_rid", "OTHER:COLLRID").toLowerCase(), resourceType));
        request.set("requesttype", "POST");
        request.set("x-ms-max-item-count", "1");
        request.set("x-ms-date", xmsDate);
        request.set("contenttype", "application/query+json");
        request.set("x-ms-documentdb-isquery", "true");
        if (statementType == StatementType.UPDATE) {
            // For updates, the named column is mapped to its JSON path: with separator ".",
            // "address.city" becomes jsonPath + "/address/city".
            if (!Utils.isNullOrEmpty(columnName)) {
                request.set("elementname#", columnName);
                request.set("elementpath#", jsonPath + "/" + buildColumnPath(columnName, "/",
                        getSeparatorCharacter(connection)));
            }
            request.set("elementname#", "result");
            request.set("elementpath#", jsonPath);
        } else {
            operationSettings.setOutputFormat(OutputFormat.JSON);
        }
        request.set("elementname#", "_rid");
        request.set("elementpath#", jsonPath + "/_rid");
        operationSettings.setOutputFormat(OutputFormat.JSON_STREAM_AGGREGATES);
        // A cross-partition query is enabled only when a column name is given and the statement
        // yields no partition key value.
        DocumentRequestBuilder.ColumnValue partitionKeyColumnValue = requestBuilder.getPartitionKeyValue();
        if (!Utils.isNullOrEmpty(columnName) && partitionKeyColumnValue == null) {
            request.set("enablecrosspartition", "true");
        }
        setPartitionKey(partitionKeyColumnValue, request);
        // The query body is built from the same schema, request builder and table, with the
        // connection's separator.
        QueryBuilder postBuilder = new QueryBuilder(collectionInfo, requestBuilder, tableReference, null);
        postBuilder.setSeparator(getSeparatorCharacter(connection));
        request.set("postdata", postBuilder.build());
        ResponseTracker chargeTracker = new ResponseTracker();
        DataItem[] data = requestContext.execute(chargeTracker, request);
        if (data.length == 0) {
            throw Errors.create("500", "The requested document, does not exist.", new Object[0]);
        }
        // The result is wrapped exactly as in readDocument, so both methods return items of the
        // same shape.
        DataItem rootData = requestContext.createItem();
        rootData.setComposite(true);
        rootData.addChild(data[0]);
        rootData.set("RequestCharge", chargeTracker.getRequestCharge());
        data[0] = rootData;
        return data;
    }

    protected void setPartitionKey(DocumentRequestBuilder.ColumnValue pk, DataItem properties)
            throws ProviderException {
        // Writes the partition key as a JSON array: a null value gives "[{}]", a string or untyped
        // column gives ["abc"], and any other type gives its raw text, such as [42]. A null pk
        // sets nothing, so an earlier partitionkey on the item stays.
        if (pk != null) {
            String pkVal;
            if (pk.getValue() == null) {
                pkVal = "[{}]";
            } else if (pk.getColumn() == null || pk.getColumn().getDataType() == Types.VARCHAR) {
                pkVal = "[\"" + pk.getValue() + "\"]";
            } else {
                pkVal = "[" + pk.getValue() + "]";
            }
            properties.set("partitionkey", pkVal);
        }
    }

    protected void writeColumn(String tableName, String schemaName, String columnName,
                               String dataTypeName, boolean writingSchema) throws ProviderException {
        writeColumnDetails(tableName, schemaName, columnName, dataTypeName, writingSchema,
                null);
    }

    protected void writeColumnDetails(String tableName, String schemaName, String columnName,
                                      String dataTypeName, boolean writingSchema, Hashtable<String, String> additionalProperties)
            throws ProviderException {
        // A column is a key when it is the key column ("_rid" or "id", per useRidAsPk), or when
        // partition keys count as keys and the column matches the partition path. For example,
        // "address/zip" with separator "." matches "address.zip", ignoring case.
        boolean isKey = (columnName
                .equals((useRidAsPk ? "_rid" : "id"))
                || (partitionKeyAsPk && Utils.equalsIgnoreCase(Utils
                .replace(partitionKeyPath, "/", getSeparatorCharacter(connection)),
                columnName)));
        // Collection-level properties are attached only to the _rid row, which is the row
        // initialize reads them back from.
        if (Utils.equalsIgnoreCase(columnName, "_rid")) {
            requestContext.writeField("OTHER:PARTITIONPATH", partitionPath);
            requestContext.writeField("OTHER:DBRID", dbRid);
            requestContext.writeField("OTHER:DBID", dbId);
            requestContext.writeField("OTHER:COLLRID", collectionRid);
            requestContext.writeField("OTHER:COLLID", collectionId);
            if (!Utils.isNullOrEmpty(indexingMode)) {
                requestContext.writeField("OTHER:INDEXINGMODE", indexingMode);
            }
        }
        requestContext.writeField("ColumnName", columnName);
        requestContext.writeField("DataTypeName", dataTypeName);
        requestContext.writeField("TableName", tableName);
        requestContext.writeField("IsKey", Utils.booleanToString(isKey));
        requestContext.writeField("BaseCatalogName", connection.getCatalog());
        requestContext.writeField("BaseSchemaName", schemaName);
        // Only the system property names listed at the top of the class are marked read-only.
        if (Utils.indexOf(systemPropertyNames, columnName) > -1) {
            requestContext.writeField("IsReadOnly", "true");
        }
        if (additionalProperties != null && additionalProperties.size() > 0) {
            Enumeration keys = additionalProperties.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                requestContext.writeField(key, additionalProperties.get(key));
            }
        }
        if (writingSchema) {
            requestContext.writeField("@isschema", "true");
        }
        // Each call writes and ends exactly one row for one column.
        requestContext.endRow();
    }

    public static void applyResultFields(DataItem properties, ProviderException ex, List<ColumnInfo> fields)
            throws ProviderException {
        // A result counts as a row when _rid or id is non-empty and no error was given. For
        // example, with no error and id "7", AffectedRows is "1" and Success is true.
        boolean isErrorResult = ex != null;
        boolean hasRows = ((!Utils.isNullOrEmpty(properties.get("_rid"))) || (!Utils.isNullOrEmpty(properties
                .get("id")))) && !isErrorResult;
        for (ColumnInfo field : fields) {
            String fieldName = field.getColumnName();
            String value = properties.get(fieldName);
            if (Utils.equalsIgnoreCase(fieldName, "AffectedRows")) {
                value = (hasRows ? "1" : "0");
            } else if (Utils.equalsIgnoreCase(fieldName, "Success")) {
                value = Utils.booleanToString(hasRows);
            } else if ((isErrorResult) && (Utils.equalsIgnoreCase(fieldName, "ErrorStatusCode"))) {
                value = ex.getCode();
            } else if ((isErrorResult) && ((Utils.equalsIgnoreCase(fieldName, "ErrorDescription")) || (Utils
                    .equalsIgnoreCase(fieldName, "ErrorMessage")))) {
                value = ex.getMessage();
            }
            properties.set(fieldName, value);
        }
    }

    public static String extractJsonValue(String returnPath, String rawPath, String json)
            throws ProviderException {
        JsonReader reader =
                new JsonReader(new ReaderSettings().create());
        // Maps "/json" + rawPath to returnPath, so rawPath "/id" with returnPath "id" reads the
        // top-level id. null is returned when the reader yields no items.
        Hashtable map = new Hashtable();
        map.put("/json" + rawPath, returnPath);
        reader.read(json, map, "/json", false);
        return reader.getItems().size() > 0 ? ((DataItem) reader.getItems().get(0)).get(returnPath) : null;
    }

    private boolean isDataStatement(StatementType type) {
        return (type == StatementType.SELECT) || (type == StatementType.INSERT) || (type == StatementType.UPDATE) || (type == StatementType.DELETE);
    }

    public void setIdColumn(String idColumnName) {
        this.idColumnName = idColumnName;
    }

    /**
     * Publishes through requestContext, not through command, so requestContext must already be
     * set.
     */
    protected void initOpSettings(RequestContext command) throws ProviderException {
        operationSettings = new OperationSettings(command);
        operationSettings.setOutputFormat(OutputFormat.JSON_STREAM);
        requestContext.setAttribute("opSettings", operationSettings);
    }

    /**
     * Each level is added only if the level above is present: endpoint "E", database "d",
     * collection "c" and no document give "E/dbs/d/colls/c/docs"; no database gives "E/dbs". Ids
     * are path-encoded only when encode is true.
     */
    public static String buildResourceUri(String accountEndpoint, String dbId, String collId, String docId,
                                          boolean encode) {
        StringBuilder resourceUri = new StringBuilder();
        String slash = "/";
        resourceUri.append(accountEndpoint).append(slash).append("dbs");
        if (!Utils.isNullOrEmpty(dbId)) {
            resourceUri.append(slash).append(encode ? Utils.encodePathSegment(dbId) : dbId)
                    .append(slash).append("colls");
            if (!Utils.isNullOrEmpty(collId)) {
                resourceUri.append(slash).append(encode ? Utils.encodePathSegment(collId) : collId)
                        .append(slash).append("docs");
                if (!Utils.isNullOrEmpty(docId)) {
                    resourceUri.append(slash).append(encode ? Utils.encodePathSegment(docId) : docId);
                }
            }
        }

        return resourceUri.toString();
    }

    /**
     * Same nesting as buildResourceUri, but with no endpoint, no encoding and no trailing "colls"
     * or "docs": "d" and "c" give "dbs/d/colls/c", and no database gives "".
     */
    public static String buildResourcePath(String dbId, String collId, String docId) {
        StringBuilder resourcePath = new StringBuilder();
        if (!Utils.isNullOrEmpty(dbId)) {
            resourcePath.append("dbs").append("/").append(dbId);
            if (!Utils.isNullOrEmpty(collId)) {
                resourcePath.append("/").append("colls").append("/").append(collId);
                if (!Utils.isNullOrEmpty(docId)) {
                    resourcePath.append("/").append("docs").append("/").append(docId);
                }
            }
        }
        return resourcePath.toString();
    }

    public static String getSeparatorCharacter(SettingsSource settings) {
        return Utils.defaultIfNull(settings.get("SeparatorCharacter"), ".");
    }

    /**
     * A leading digit is replaced, not prefixed: "1abc" becomes "_abc" before Utils.toIdentifier.
     * Null and empty names are returned unchanged.
     */
    public static String sanitizeIdentifier(String name) {
        if (Utils.isNullOrEmpty(name)) {
            return name;
        }
        char firstchar = name.charAt(0);
        if (firstchar >= '0' && firstchar <= '9') {
            name = "_" + name.substring(1);
        }
        return Utils.toIdentifier(name);
    }

    /**
     * Adapts Utils.compare to the raw Comparator that Collections.sort needs for the untyped
     * Vector in sortedColumnNames.
     */
    class StringComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return Utils.compare((String) o1, (String) o2);
        }
    }

    /**
     * Holds the given map and vector as they are passed in, storing the references without copying
     * them.
     */
    class RowMapping {

        private HashMap map;

        private Vector vector;

        RowMapping(HashMap map, Vector vector) {
            this.map = map;
            this.vector = vector;
        }

        public HashMap getMap() {
            return map;
        }

        public Vector getVector() {
            return vector;
        }
    }
}
