package cdata.jdbc.cosmosdb;

import BraroTix.ggc;
import BraroTix.xfc;

import java.sql.SQLException;
import java.sql.Statement;

public class CosmosDBStatement extends ggc implements Statement {

	public CosmosDBStatement(xfc connection, int resultSetConcurrency, int resultSetHoldability, int updateCount) throws SQLException {
		// The second superclass argument is always 2; the other values pass through unchanged.
		super(connection, 2, resultSetConcurrency, resultSetHoldability, updateCount);
	}

}
