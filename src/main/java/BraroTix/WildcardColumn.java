/*
 * Builds a select item named * with no alias and no expression.
 */
package BraroTix;

/**
 * A * in a select list, qualified by the table it selects from.
 */
public class WildcardColumn extends SelectColumn {
    public WildcardColumn(String tableQualifier) {
        super("*", null, tableQualifier, null);
    }
}
