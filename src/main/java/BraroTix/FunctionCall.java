/*
 * A select-list item with a name, an alias and arguments. The argument list is kept as passed, so
 * later changes to it show through getArguments.
 */
package BraroTix;

import java.util.List;

/**
 * A function call in a statement.
 */
public class FunctionCall extends SelectColumn {
    private final List<SqlExpression> arguments;

    public FunctionCall(String name, String alias, List<SqlExpression> arguments) {
        super(name, alias, null, null);
        this.arguments = arguments;
    }

    public List<SqlExpression> getArguments() {
        return arguments;
    }
}
