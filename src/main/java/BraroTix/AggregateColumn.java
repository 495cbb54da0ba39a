/*
 * A FunctionCall subclass, so FunctionTranslator.translate accepts it like any other call.
 */
package BraroTix;

import java.util.List;

/**
 * An aggregate call in a select list: COUNT, COUNT_BIG, MIN, MAX or SUM.
 */
public class AggregateColumn extends FunctionCall {
    public AggregateColumn(String name, String alias, List<SqlExpression> arguments) {
        super(name, alias, arguments);
    }
}
