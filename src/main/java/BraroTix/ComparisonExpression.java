/*
 * Node for one comparison in a WHERE tree; the example builds stock > 5 with a null predicate. No
 * argument is checked, and null is passed to the SqlExpression constructor.
 */
package BraroTix;

/**
 * left op right, or a predicate such as "PREDICT TRUE".
 */
public class ComparisonExpression extends SqlExpression {
    private final SqlExpression left;
    private final ComparisonOperator operator;
    private final SqlExpression right;
    private final String predicate;

    public ComparisonExpression(SqlExpression left, ComparisonOperator operator, SqlExpression right, String predicate) {
        super(null);
        this.left = left;
        this.operator = operator;
        this.right = right;
        this.predicate = predicate;
    }

    public SqlExpression getLeft() {
        return left;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public SqlExpression getRight() {
        return right;
    }

    public String getPredicate() {
        return predicate;
    }
}
