/*
 * getSymbol gives the SQL text; NOT IN and IS NOT keep their inner space.
 */
package BraroTix;

/**
 * A comparison operator, with its SQL text.
 */
public enum ComparisonOperator {
    EQUAL("="), NOT_EQUAL("!="), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="),
    IN("IN"), NOT_IN("NOT IN"), LIKE("LIKE"), IS("IS"), IS_NOT("IS NOT");

    private final String symbol;

    ComparisonOperator(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
