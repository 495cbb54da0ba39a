/*
 * Turns any argument into its toString text, or into the given default when it is null.
 */
package BraroTix;

/**
 * Converts SQL function arguments.
 */
public class ValueConverter {
    public String asString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }
}
