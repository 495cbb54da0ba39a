/*
 * Sorts tokens into literal kinds and identifiers; SelectColumn uses IDENTIFIER for names.
 */
package BraroTix;

/**
 * The kind of a SQL token.
 */
public enum TokenType {
    STRING, NUMBER, BOOLEAN, NULL, IDENTIFIER
}
