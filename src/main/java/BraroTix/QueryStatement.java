/*
 * Pairs a SQL statement with its statement kind. isEmpty is true when the statement is null, in
 * which case only the kind is set.
 */
package BraroTix;

/**
 * The statement a command runs, with its kind.
 */
public class QueryStatement {
    private final StatementType statementType;
    private final SqlStatement statement;

    public QueryStatement(StatementType statementType, SqlStatement statement) {
        this.statementType = statementType;
        this.statement = statement;
    }

    public StatementType getStatementType() {
        return statementType;
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public boolean isEmpty() {
        return statement == null;
    }
}
