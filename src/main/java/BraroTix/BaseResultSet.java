/*
 * Builds an H2 SimpleResultSet in two passes over the rows the command wrote. The first pass
 * collects the union of their field names. The second adds one result row per item, reading each
 * value by name.
 */
package BraroTix;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.h2.tools.SimpleResultSet;

/**
 * The base of the JDBC result sets: one VARCHAR column per field name of the rows a command
 * wrote, in first-seen order, and one row per row.
 */
public class BaseResultSet extends SimpleResultSet {

    public BaseResultSet(DataConnection connection, RequestContext result) throws SQLException {
        List<String> names = new ArrayList<String>();
        for (DataItem row : result.getRows()) {
            for (Object name : row.getColumns().keySet()) {
                if (!names.contains(name)) {
                    names.add((String) name);
                }
            }
        }
        for (String name : names) {
            // Every column is VARCHAR with maximum precision, whatever its values hold.
            addColumn(name, Types.VARCHAR, Integer.MAX_VALUE, 0);
        }
        for (DataItem row : result.getRows()) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < names.size(); i++) {
                // A row lacking a name gets null in that column. For example, rows {a,b} and {b,c}
                // give columns a, b, c, and the first row reads a, b, null.
                values[i] = row.get(names.get(i));
            }
            addRow(values);
        }
    }
}
