/*
 * Holds a named column with its alias, table qualifier and value expression, and the getters
 * return them unchanged.
 */
package BraroTix;

/**
 * An item of a select list, or a column an INSERT or UPDATE sets, with its value expression.
 */
public class SelectColumn extends SqlExpression {
    private final String name;
    private final String alias;
    private final String tableQualifier;
    private final SqlExpression expression;

    public SelectColumn(String name, String alias, String tableQualifier, SqlExpression expression) {
        // The node's token is an identifier token carrying the name, even for the * of a wildcard.
        super(new Token(TokenType.IDENTIFIER, name));
        this.name = name;
        this.alias = alias;
        this.tableQualifier = tableQualifier;
        this.expression = expression;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getTableQualifier() {
        return tableQualifier;
    }

    public SqlExpression getExpression() {
        return expression;
    }
}
