/*
 * Presents a request context and the data connection it holds as a JDBC result set, leaving all
 * behaviour to the base result set.
 */
package cdata.jdbc.cosmosdb;

import BraroTix.BaseResultSet;
import BraroTix.DataConnection;
import BraroTix.RequestContext;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CosmosDBSPResultSet extends BaseResultSet implements ResultSet {

	CosmosDBSPResultSet(DataConnection connection, RequestContext result) throws SQLException {
		super(connection, result);
	}

	
}
