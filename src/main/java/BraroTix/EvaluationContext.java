package BraroTix;

/**
 * What a SQL function is evaluated in; the built-in functions read nothing from it.
 */
public class EvaluationContext {
}
