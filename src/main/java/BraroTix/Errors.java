/*
 * Builds ProviderExceptions from a code and a message template; the callers shown all pass code
 * 500.
 */
package BraroTix;

/**
 * Makes ProviderExceptions from message templates.
 */
public class Errors {
    /**
     * Replaces {n} in the message with the n-th argument.
     */
    public static ProviderException create(String code, String message, Object... args) {
        return new ProviderException(code, Utils.format(message, args));
    }
}
