/*
 * Wraps one inner expression as a grouped node; it passes a null token to its base.
 */
package BraroTix;

/**
 * An expression in parentheses.
 */
public class ParenthesizedExpression extends SqlExpression {
    private final SqlExpression inner;

    public ParenthesizedExpression(SqlExpression inner) {
        super(null);
        this.inner = inner;
    }

    public SqlExpression getInner() {
        return inner;
    }
}
