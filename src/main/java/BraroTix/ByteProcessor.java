/*
 * Declares a byte transform that takes its input in several write calls, the last flagged by last,
 * and gives the result through getOutput.
 */
package BraroTix;

/**
 * A keyed transform over bytes written in parts.
 */
public interface ByteProcessor {
    void begin(String schema, byte[] buffer) throws ProcessingException;

    void write(byte[] buffer, boolean last) throws ProcessingException;

    void end() throws ProcessingException;

    byte[] getOutput();
}
