/*
 * Plain holder handed to a ResultProcessor. resultColumns stays null until something assigns it.
 */
package BraroTix;

/**
 * The columns a ResultProcessor works on, and the columns it leaves as its result.
 */
public class ColumnContext {
    public RequestContext request;
    public ColumnInfo[] columns;
    public ColumnInfo[] resultColumns;

    public ColumnContext(RequestContext request, ColumnInfo[] columns) {
        this.request = request;
        this.columns = columns;
    }
}
