/*
 * Wraps a literal in a new token of the given type, and getLiteral reads that token's text back.
 */
package BraroTix;

/**
 * A literal value: a string, number, boolean or NULL.
 */
public class LiteralExpression extends SqlExpression {
    public LiteralExpression(TokenType type, String literal) {
        super(new Token(type, literal));
    }

    public String getLiteral() {
        return getToken().getText(null);
    }
}
