/*
 * A checked exception that encodeTo declares, carrying only a message.
 */
package BraroTix;

/**
 * A failure to encode an element.
 */
public class EncodingException extends Exception {
    public EncodingException(String message) {
        super(message);
    }
}
