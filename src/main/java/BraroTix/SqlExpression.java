/*
 * Base node of the parsed SQL tree; each node keeps the one token it was read from, fixed at
 * construction.
 */
package BraroTix;

/**
 * A node of a parsed SQL statement, with the token it was read from.
 */
public class SqlExpression {
    private final Token token;

    public SqlExpression(Token token) {
        this.token = token;
    }

    public Token getToken() {
        return token;
    }
}
