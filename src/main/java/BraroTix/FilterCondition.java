/*
 * Holds one WHERE condition as text and enum values: the column, the value text, the comparison,
 * and the two logical operators that place it among its neighbours. Everything except valueType
 * and tableAlias is fixed at construction. valueType can be given to the longer constructor or set
 * later, and the six-argument constructor leaves it null.
 */
package BraroTix;

/**
 * One condition of a WHERE clause: a column (or "BUILTIN:" and a function call), an operator and a
 * value, with the logical operators that join it to the conditions around it.
 */
public class FilterCondition {
    private final String column;
    private final String value;
    private final ComparisonOperator operator;
    private final LogicalOperator prevLogOp;
    private final LogicalOperator logOp;
    /**
     * The kind of the value text, as QueryHelper.ValueType; it stays null until given.
     */
    private QueryHelper.ValueType valueType;
    private String tableAlias;

    public FilterCondition(String column, String value, ComparisonOperator operator, ColumnInfo columnInfo,
                           LogicalOperator prevLogOp, LogicalOperator logOp) {
        this(column, value, operator, columnInfo, prevLogOp, logOp, null);
    }

    public FilterCondition(String column, String value, ComparisonOperator operator, ColumnInfo columnInfo,
                           LogicalOperator prevLogOp, LogicalOperator logOp, QueryHelper.ValueType valueType) {
        this.column = column;
        this.value = value;
        this.operator = operator;
        this.prevLogOp = prevLogOp;
        this.logOp = logOp;
        this.valueType = valueType;
    }

    public String getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    /**
     * The operator joining this condition to the one before it.
     */
    public LogicalOperator getPrevLogOp() {
        return prevLogOp;
    }

    /**
     * The operator of the expression this condition stands in.
     */
    public LogicalOperator getLogOp() {
        return logOp;
    }

    public QueryHelper.ValueType getValueType() {
        return valueType;
    }

    public void setValueType(QueryHelper.ValueType valueType) {
        this.valueType = valueType;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }
}
