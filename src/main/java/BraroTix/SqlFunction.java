/*
 * Base for SQL functions: a subclass passes its name, result type and argument range to the
 * constructor and implements evaluate. Evaluate can call checkArguments first and use the shared
 * converter to read its arguments.
 */
package BraroTix;

/**
 * A SQL function: its name, its result's java.sql.Types code and how many arguments it takes.
 */
public abstract class SqlFunction {
    protected final ValueConverter converter = new ValueConverter();
    protected final String name;
    protected final int returnType;
    private final int minArguments;
    private final int maxArguments;

    public SqlFunction(String name, int returnType, int minArguments, int maxArguments) {
        this.name = name;
        this.returnType = returnType;
        this.minArguments = minArguments;
        this.maxArguments = maxArguments;
    }

    public abstract Object evaluate(EvaluationContext context, Object[] parms) throws Exception;

    protected boolean isNull(Object value) {
        return value == null;
    }

    /**
     * Refuses an argument count outside the function's range.
     */
    protected void checkArguments(Object[] parms) throws ProviderException {
        // Both bounds are inclusive: with a range of 1 to 2, one or two arguments pass and three
        // throw. A null array fails on length first.
        if (parms.length < minArguments || parms.length > maxArguments) {
            throw Errors.create("500", "{0} takes {1} to {2} arguments, not {3}.", name, minArguments, maxArguments, parms.length);
        }
    }
}
