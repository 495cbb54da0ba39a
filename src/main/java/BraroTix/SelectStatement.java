/*
 * Adds SELECT-only data to the common statement: the TOP count and the GROUP BY list, both stored
 * as passed and never checked.
 */
package BraroTix;

import java.util.List;

/**
 * A SELECT, with its TOP count (-1 for none) and GROUP BY expressions.
 */
public class SelectStatement extends SqlStatement {
    /**
     * Boxed, so a caller can also pass null; readers must handle both null and -1.
     */
    private final Integer topCount;
    private final List<SqlExpression> groupByExpressions;

    public SelectStatement(TableReference table, ItemList<SelectColumn> columns, SqlExpression whereClause,
                           LocaleSettings localeSettings, Integer topCount, List<SqlExpression> groupByExpressions) {
        super(table, columns, whereClause, localeSettings);
        this.topCount = topCount;
        this.groupByExpressions = groupByExpressions;
    }

    public Integer getTopCount() {
        return topCount;
    }

    public List<SqlExpression> getGroupByExpressions() {
        return groupByExpressions;
    }
}
