/*
 * Tells handlers which kind of statement a parsed query holds.
 */
package BraroTix;

/**
 * The kind of a statement; SP is a stored procedure call.
 */
public enum StatementType {
    SELECT, INSERT, UPDATE, DELETE, SP
}
