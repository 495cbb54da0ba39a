/*
 * Keeps the same code and message as the ProviderException it is made from; RequestManager
 * collects these errors.
 */
package BraroTix;

/**
 * A request that failed inside a RequestManager run.
 */
public class RequestError extends ProviderException {
    public RequestError(String code, String message) {
        super(code, message);
    }
}
