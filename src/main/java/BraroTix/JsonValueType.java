/*
 * Integer codes for the JSON kind of a value, from 0 for NULL through 3 for BOOLEAN.
 */
package BraroTix;

/**
 * The JSON kinds a value is written as.
 */
public class JsonValueType {
    public static final int NULL = 0;
    public static final int STRING = 1;
    public static final int NUMBER = 2;
    public static final int BOOLEAN = 3;
}
