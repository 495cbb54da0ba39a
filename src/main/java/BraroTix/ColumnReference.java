/*
 * A SelectColumn whose qualifier getTableAlias reads back. The one-argument form gives a bare name
 * with no alias, qualifier or value.
 */
package BraroTix;

/**
 * A column named in a statement, optionally qualified by a table alias.
 */
public class ColumnReference extends SelectColumn {

    public ColumnReference(String name) {
        this(name, null, null, null);
    }

    public ColumnReference(String name, String alias, String tableAlias, SqlExpression value) {
        super(name, alias, tableAlias, value);
    }

    public String getTableAlias() {
        return getTableQualifier();
    }
}
