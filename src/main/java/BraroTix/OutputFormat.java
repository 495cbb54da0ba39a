/*
 * RequestContext.execute tests only for RAW, which sets the reader's raw element name.
 */
package BraroTix;

/**
 * How a response is turned into items; RAW also keeps each element's JSON text.
 */
public enum OutputFormat {
    JSON, JSON_STREAM, JSON_STREAM_AGGREGATES, RAW
}
