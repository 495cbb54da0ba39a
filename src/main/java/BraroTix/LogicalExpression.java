/*
 * A node of the parsed condition tree that joins a left and a right condition with an And, Or or
 * Unknown operator. It passes a null token to its base, so its parts are reached only through the
 * getters.
 */
package BraroTix;

/**
 * Two conditions joined by AND or OR.
 */
public class LogicalExpression extends SqlExpression {
    private final SqlExpression left;
    private final LogicalOperator operator;
    private final SqlExpression right;

    public LogicalExpression(SqlExpression left, LogicalOperator operator, SqlExpression right) {
        super(null);
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public SqlExpression getLeft() {
        return left;
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    public SqlExpression getRight() {
        return right;
    }
}
