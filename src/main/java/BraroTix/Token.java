/*
 * Immutable token from the SQL text; its text may be null, and getText covers that with the
 * caller's default.
 */
package BraroTix;

/**
 * A SQL token: its type and text.
 */
public class Token {
    private final TokenType type;
    private final String text;

    public Token(TokenType type, String text) {
        this.type = type;
        this.text = text;
    }

    public TokenType getType() {
        return type;
    }

    /**
     * The token's text, or defaultText when it has none.
     */
    public String getText(String defaultText) {
        return Utils.defaultIfNull(text, defaultText);
    }
}
