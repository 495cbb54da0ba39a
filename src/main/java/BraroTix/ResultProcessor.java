/*
 * A single-method interface; process may throw any Exception, and callers must handle it.
 */
package BraroTix;

/**
 * Works on a set of result columns; it may leave new ones in the context's resultColumns.
 */
public interface ResultProcessor {
    void process(ColumnContext context) throws Exception;
}
