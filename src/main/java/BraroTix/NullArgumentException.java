/*
 * Unchecked exception naming a required parameter that was passed as null.
 */
package BraroTix;

public class NullArgumentException extends IllegalArgumentException {
    public NullArgumentException(String name) {
        super("Parameter " + name + " cannot be null.");
    }
}
