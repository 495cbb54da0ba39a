/*
 * A checked failure that carries a string code next to its message. RequestManager copies both the
 * code and the message into a RequestError.
 */
package BraroTix;

/**
 * A failure reported by the library or the service, with the service's error code.
 */
public class ProviderException extends Exception {
    private final String code;

    public ProviderException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
