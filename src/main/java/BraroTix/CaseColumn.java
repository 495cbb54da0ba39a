/*
 * Holds just a name and alias; its qualifier and value are null.
 */
package BraroTix;

/**
 * A CASE expression in a select list.
 */
public class CaseColumn extends SelectColumn {
    public CaseColumn(String name, String alias) {
        super(name, alias, null, null);
    }
}
