/*
 * Unknown means no joining operator was set, and QueryBuilder then falls back to another
 * condition's operator.
 */
package BraroTix;

/**
 * How a condition joins the one before it.
 */
public enum LogicalOperator {
    And, Or, Unknown
}
