/*
 * Has only a name and alias; qualifier and value are null.
 */
package BraroTix;

/**
 * A JSON object or array built in a select list.
 */
public class JsonExpression extends SelectColumn {
    public JsonExpression(String name, String alias) {
        super(name, alias, null, null);
    }
}
