package cdata.jdbc.cosmosdb;

import BraroTix.dib;
import BraroTix.fgc;
import BraroTix.xfc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CosmosDBSPResultSet extends fgc implements ResultSet {

	/**
	 * Package-private, so only code in this package can create these result sets.
	 */
	CosmosDBSPResultSet(dib connection, xfc result) throws SQLException {
		super(connection, result);
	}

	
}
