/*
 * Turns a FunctionCall into call text by upper-casing its name and writing each column argument
 * with a table alias in front.
 */
package BraroTix;

/**
 * Writes a function call as the service's built-in call text, such as UPPER(c.name).
 */
public class FunctionTranslator {
    /**
     * Arguments must be columns, qualified by tableAlias or else by the query's alias; a "*"
     * argument is written as 1. Any other argument throws, as the call text takes no values.
     */
    public static String translate(FunctionCall call, String tableAlias, boolean quoteNames, TableSchema schema,
                                   String locale, boolean builtIn, TranslationContext context)
            throws ProviderException {
        StringBuilder text = new StringBuilder(call.getName().toUpperCase()).append('(');
        for (SqlExpression argument : call.getArguments()) {
            if (!(argument instanceof ColumnReference)) {
                throw Errors.create("500", "Only columns can be passed to {0} in a filter.", call.getName());
            }
            String name = ((ColumnReference) argument).getName();
            // The first argument follows the opening parenthesis directly, and later ones get a
            // comma. For example, count with * gives COUNT(1), max with price and no tableAlias
            // gives MAX(ALIAS.price) using QueryBuilder.ALIAS, and no arguments give NAME().
            text.append(text.charAt(text.length() - 1) == '(' ? "" : ", ")
                    .append("*".equals(name) ? "1" : Utils.defaultIfEmpty(tableAlias, QueryBuilder.ALIAS) + "." + name);
        }
        return text.append(')').toString();
    }
}
