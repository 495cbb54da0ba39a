/*
 * Carries its cause, with the message that Utils.errorMessage builds from that cause.
 */
package BraroTix;

/**
 * A failure of a byte transform.
 */
public class ProcessingException extends Exception {
    public ProcessingException(Throwable cause) {
        super(Utils.errorMessage(cause), cause);
    }
}
