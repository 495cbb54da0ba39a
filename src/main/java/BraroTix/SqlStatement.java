/*
 * Common shape of every parsed statement, built once and read back through getters;
 * SelectStatement adds its own fields on top.
 */
package BraroTix;

/**
 * A parsed statement: its table, its columns (select items, or the columns INSERT and UPDATE set),
 * its WHERE clause and its locale.
 */
public class SqlStatement {
    private final TableReference table;
    private final ItemList<SelectColumn> columns;
    private final SqlExpression whereClause;
    private final LocaleSettings localeSettings;

    public SqlStatement(TableReference table, ItemList<SelectColumn> columns, SqlExpression whereClause,
                        LocaleSettings localeSettings) {
        this.table = table;
        this.columns = columns;
        this.whereClause = whereClause;
        this.localeSettings = localeSettings;
    }

    public TableReference getTableReference() {
        return table;
    }

    /**
     * Reads through the table reference, so a statement built with a null table throws a
     * NullPointerException here.
     */
    public String getTableName() {
        return table.getTableName();
    }

    public ItemList<SelectColumn> getColumns() {
        return columns;
    }

    public SqlExpression getWhereClause() {
        return whereClause;
    }

    public LocaleSettings getLocaleSettings() {
        return localeSettings;
    }
}
