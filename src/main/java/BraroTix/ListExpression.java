/*
 * Holds the item expressions of a parenthesized list; it passes a null token to its base, so the
 * items are reached only through getItems.
 */
package BraroTix;

import java.util.List;

/**
 * A parenthesized list of values, as IN takes.
 */
public class ListExpression extends SqlExpression {
    private final List<SqlExpression> items;

    public ListExpression(List<SqlExpression> items) {
        super(null);
        this.items = items;
    }

    public List<SqlExpression> getItems() {
        return items;
    }
}
