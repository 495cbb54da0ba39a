/*
 * Works out a collection's columns for metadata requests. loadMetadata resolves the table and
 * copies its collection identifiers onto the inherited handler state. Unless typeDetectionScheme
 * is RawValue, it then samples documents page by page and infers columns from the flattened JSON
 * rows; with RawValue it reports a fixed _rid, id and raw JsonData layout. Sampling rewrites the
 * shared properties object for each page and carries the continuation token forward. It stops once
 * no token remains or rowScanDepth documents have been fetched.
 */
package BraroTix;

import java.util.Hashtable;
import java.util.List;

public class TableMetadataLoader extends CosmosQueryHandler implements RequestHandler {
  /**
   * Running total of documents fetched across pages, compared against rowScanDepth to end
   * sampling.
   */
  private int fetchedCount = 0;
  
  /**
   * Size of the widest column set seen so far, used by processPage to decide whether to replace
   * the map.
   */
  private int maxColumnCount = 0;
  
  @Override
  public void loadMetadata(RequestContext request) throws ProviderException {
    execute(request);
    String requestTableName = request.getParameter("tableName");
    String tablename = resolveSchemaName(requestTableName);
    TableInfo table = QueryHelper.getTable(this.connection, null, request.getParameter("schemaname"), tablename, false, false);
    this.partitionPath = table.getProperty("OTHER:PARTITIONPATH");
    this.dbRid = table.getProperty("OTHER:DBRID");
    this.dbId = table.getProperty("OTHER:DBID");
    this.collectionRid = table.getProperty("Id");
    this.collectionId = table.getProperty("OTHER:COLLID");
    this.indexingMode = table.getProperty("OTHER:INDEXINGMODE");
    String collectionName = table.getTableName();
    // The schema comes from the connection first, then from the request's schemaname, then from
    // the table itself.
    String schema = Utils.isNullOrEmpty(this.connection.getProperty("schema"))
        ? this.requestContext.getParameter("schemaname") : this.connection.getProperty("schema");
    if (Utils.isNullOrEmpty(schema))
      schema = table.getSchemaName(); 
    if (!Utils.equalsIgnoreCase(this.properties.getProperty("typeDetectionScheme"), "RawValue")) {
      // A single auth token is built before the loop and reused for every page request.
      String token = getAuthHeader("GET", this.collectionRid.toLowerCase(), "docs");
      PageCallback pageMetadata = new PageCallback();
      do {
        // From the second page on, the previous page's continuation token is sent so that the
        // request resumes where the last one stopped.
        if (!Utils.isNullOrEmpty(pageMetadata.getContinuationToken()))
          this.properties.setProperty("x-ms-continuation", pageMetadata.getContinuationToken()); 
        List<DataItem> rows;
        initOpSettings(request);
        // The page size equals rowScanDepth, so with a depth of 100 a first full page of 100 rows
        // already ends the loop, while a short page continues only while a token comes back.
        this.properties.setProperty("x-ms-max-item-count", Utils.intToString(this.rowScanDepth));
        this.properties.setProperty("token", token);
        this.properties.setProperty("x-ms-date", this.xmsDate);
        this.properties.setProperty("repeatelementxpath", "/json/Documents");
        this.properties.setProperty("requesttype", "GET");
        this.properties.setProperty("PushRawJsonValues", "true");
        this.properties.setProperty("UseLowercaseKeys", "false");
        this.properties.setProperty("url", this.accountEndpoint + "/dbs/" + 
            this.dbRid + "/colls/" + this.collectionRid + "/docs");
        this.properties.setProperty("SeparatorCharacter", getSeparatorCharacter(this.connection));
        this.operationSettings.setParseMode(ParseMode.JSON_STREAM_FLATTEN);
        // A fresh PageCallback is kept in pageMetadata so that the loop condition and the next
        // pass read the token this page returned.
        rows = queryPages(request, pageMetadata = new PageCallback(), this.properties, this.connection, this.operationSettings);
        this.fetchedCount += rows.size();
        for (DataItem row : rows) {
          processPage(row);
        } 
      } while (!Utils.isNullOrEmpty(pageMetadata.getContinuationToken()) && this.fetchedCount < this.rowScanDepth);
      // The requested name is kept unless it matches the collection's name ignoring case, in which
      // case the collection's spelling is used.
      writeColumnMetadata(Utils.equalsIgnoreCase(collectionName, requestTableName) ? collectionName : requestTableName, schema, false);
      return;
    } 
    // The RawValue scheme skips sampling and exposes each document as identifiers plus one
    // JsonData column flagged as raw JSON.
    writeColumn(collectionName, schema, "_rid", "string", false);
    writeColumn(collectionName, schema, "id", "string", false);
    Hashtable props = new Hashtable();
    props.put("OTHER:IsRawJsonDoc", "true");
    writeColumnDetails(collectionName, schema, "JsonData", "string", false, props);
  }
  
  /**
   * Runs one paged request. The first recorded error is thrown, and any failure that is not a
   * ProviderException is wrapped with code "500".
   */
  private List<DataItem> queryPages(RequestContext handlerInfo, RequestHandler callback, DataItem props, DataConnection connection, OperationSettings settings) throws ProviderException {
    try {
      PagedRequest handler = new PagedRequest(handlerInfo, callback, props, settings);
      RequestManager mgr = new RequestManager(connection, handler);
      mgr.run();
      List errors = mgr.getErrors();
      if (errors.size() > 0)
        throw (RequestError)errors.get(0); 
      return mgr.getResults();
    } catch (Exception ex) {
      if (ex instanceof ProviderException)
        throw (ProviderException)ex; 
      throw new ProviderException("500", Utils.errorMessage(ex));
    } 
  }
  
  /**
   * Replaces the column map only when a page has more columns than any page before it. For
   * example, rows with 3, then 5, then 4 columns leave the 5-column map in place, and each row's
   * values are filled against it.
   */
  public void processPage(DataItem page) throws ProviderException {
    if (this.columnIndexMap == null || this.maxColumnCount < page.getColumns().size()) {
      this.columnIndexMap = page.getColumns();
      this.maxColumnCount = this.columnIndexMap.size();
    } 
    fillRowValues(page.getValues(), null, this.typeDetectionEnabled);
  }
  
  @Override
  public String initialize() {
    return null;
  }
}
