/*
 * Wraps the metadata rows written by TableMetadataLoader in a CosmosDBStatement and reads them
 * back through JDBC ResultSet calls. It checks that the statement reports the concurrency,
 * holdability and update count it was given, and that it refuses executeQuery.
 */
package cdata.jdbc.cosmosdb;

import static org.junit.jupiter.api.Assertions.*;

import BraroTix.RequestContext;
import BraroTix.StandIn;
import java.sql.ResultSet;
import java.sql.SQLFeatureNotSupportedException;
import org.junit.jupiter.api.Test;

class CosmosDBStatementTest {

    @Test
    void resultSetReadsTheRowsTheCommandWrote() throws Exception {
        RequestContext columns = StandIn.loadColumns(StandIn.connection(), "items");
        // The last argument, 4, is reported back unchanged as the update count.
        CosmosDBStatement statement = new CosmosDBStatement(columns, ResultSet.CONCUR_READ_ONLY,
                ResultSet.CLOSE_CURSORS_AT_COMMIT, 4);
        assertEquals(ResultSet.CONCUR_READ_ONLY, statement.getResultSetConcurrency());
        assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, statement.getResultSetHoldability());
        assertEquals(4, statement.getUpdateCount());
        assertThrows(SQLFeatureNotSupportedException.class, () -> statement.executeQuery("SELECT 1"));

        ResultSet rows = statement.getResultSet();
        // Column lookup ignores case, and column 1 is ColumnName.
        assertEquals(rows.findColumn("ColumnName"), rows.findColumn("columnname"));
        assertEquals("ColumnName", rows.getMetaData().getColumnName(1));
        int count = 0;
        while (rows.next()) {
            count++;
            // The first row is id, which has no partition path; only the _rid row carries
            // /category.
            if (count == 1) {
                assertEquals("id", rows.getString("ColumnName"));
                assertNull(rows.getString("OTHER:PARTITIONPATH"));
            }
            if ("_rid".equals(rows.getString("ColumnName"))) {
                assertEquals("/category", rows.getString("OTHER:PARTITIONPATH"));
            }
        }
        // The result set yields exactly as many rows as the context holds.
        assertEquals(columns.getRows().size(), count);
    }
}
