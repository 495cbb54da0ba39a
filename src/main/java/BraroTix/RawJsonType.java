/*
 * Its code 4 follows the JsonValueType codes 0 to 3 and does not overlap them.
 */
package BraroTix;

/**
 * A value that is JSON text already, written as it is.
 */
public class RawJsonType {
    public static final int RAW = 4;
}
