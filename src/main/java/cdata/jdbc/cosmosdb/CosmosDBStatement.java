/*
 * Provides a JDBC statement over a request context, whose result set is built from that same
 * context and its stored connection.
 */
package cdata.jdbc.cosmosdb;

import BraroTix.BaseStatement;
import BraroTix.DataConnection;
import BraroTix.RequestContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CosmosDBStatement extends BaseStatement implements Statement {

	public CosmosDBStatement(RequestContext connection, int resultSetConcurrency, int resultSetHoldability, int updateCount) throws SQLException {
		super(connection, 2, resultSetConcurrency, resultSetHoldability, updateCount);
	}

	/**
	 * The rows the statement's command wrote.
	 */
	@Override
	public ResultSet getResultSet() throws SQLException {
		// Each call creates a new result set; the context's "connection" attribute must hold a
		// DataConnection, or the cast throws.
		return new CosmosDBSPResultSet((DataConnection) context.getAttribute("connection"), context);
	}

}
