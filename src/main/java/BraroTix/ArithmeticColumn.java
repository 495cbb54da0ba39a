/*
 * Carries only a name and alias; the SelectColumn qualifier and value stay null.
 */
package BraroTix;

/**
 * An arithmetic expression in a select list.
 */
public class ArithmeticColumn extends SelectColumn {
    public ArithmeticColumn(String name, String alias) {
        super(name, alias, null, null);
    }
}
