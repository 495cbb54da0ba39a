/*
 * A select item with only a name and an alias, and no qualifier or expression.
 */
package BraroTix;

/**
 * A subquery in a select list.
 */
public class SubqueryColumn extends SelectColumn {
    public SubqueryColumn(String name, String alias) {
        super(name, alias, null, null);
    }
}
