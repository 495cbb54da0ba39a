/*
 * A null parse mode means RequestContext.execute does not flatten nested fields.
 */
package BraroTix;

/**
 * How nested JSON is read: JSON_STREAM_FLATTEN names nested fields by their path.
 */
public enum ParseMode {
    JSON_STREAM_FLATTEN
}
