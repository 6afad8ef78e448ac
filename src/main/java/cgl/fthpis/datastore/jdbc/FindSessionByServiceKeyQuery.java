/*
 * Looks up the session keys bound to one service key by joining SESSION_SERVICE with
 * SESSION_ENTITY on SESSION_KEY. The query text starts from a fixed prefix built once. select then
 * adds the WHERE clause, an optional IN filter and an ORDER BY in that order. Each placeholder's
 * value is registered as its text is appended, so the bind order follows the clause order. main
 * and test acquire a connection from JDBC properties and run select inside a transaction, logging
 * each key found.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.util.jdbc.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.DynamicQuery;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * Finds the session keys bound to a service key.
 */
public class FindSessionByServiceKeyQuery{
  static private Log log = LogFactory.getLog(FindSessionByServiceKeyQuery.class);
	/**
	 * Holds only the SELECT and FROM part; select appends every condition per call, so this prefix
	 * is never a complete query on its own.
	 */
	static String selectSQL = null;

	static {
		StringBuffer sql = new StringBuffer(200);
        sql.append("SELECT T.SESSION_KEY ");
		sql.append("FROM SESSION_SERVICE T, SESSION_ENTITY C ");
		selectSQL = sql.toString();
	}

	public static Vector select(String  serviceKey, Vector keysIn, FindQualifiers qualifiers, Connection connection)
		throws SQLException {
        log.info("cgl.fthpis.datastore.jdbc.FindSessionByServiceKeyQuery => select(...)");
		// An empty key list can match nothing, so the same empty Vector is returned without
		// touching the database and no empty IN list is built. A null list means no key
		// restriction at all.
		if (keysIn != null && keysIn.size() ==0)
			return keysIn;

		Vector keysOut = new Vector();

		// Statement results
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		//Prepare the SQL Query
		DynamicQuery sql = new DynamicQuery(selectSQL);
		// These calls must keep this order: WHERE before the AND ... IN condition, ORDER BY last.
		// The service-key value is also registered first, matching the first placeholder.
		appendWhere(sql,serviceKey,qualifiers);
		appendIn(sql,keysIn);
		appendOrderBy(sql,qualifiers);

		try {
			// Execute the Query
            log.info("sql statement = "+sql.toString());
            // DynamicQuery binds the values collected by the append calls to the placeholders in
            // the order they were added.
            statement = sql.buildPreparedStatement(connection);
			resultSet = statement.executeQuery();

			// Build the Vector of key Strings
			while (resultSet.next())
                keysOut.addElement(resultSet.getString(1));
        } finally {
			// Closing the result set before the statement; a failure to close is only logged, so
			// it never hides the query's own exception or the returned keys.
			try { resultSet.close(); }
			catch (Exception ignore) {
				log.warn("An Exception was encountered while attempting to "
						+ "close the Find BindingTemplate ResultSet: "
						+ ignore.getMessage());
			}
			try { statement.close(); }
			catch (Exception ignore) {
				log.warn("An Exception was encountered while attempting to "
						+ "close the Find BindingTemplate Statement: "
						+ ignore.getMessage());
			}
		}
        return keysOut;
	}

	/**
	 * Adds the join condition and the single service-key placeholder. The qualifiers argument does
	 * not affect this clause.
	 */
	private static void appendWhere(DynamicQuery sql, String serviceKey, FindQualifiers qualifiers) {
        sql.append("WHERE T.SESSION_KEY = C.SESSION_KEY ");
		sql.append("AND T.SERVICE_KEY = ? ");
        sql.addValue(serviceKey);
	}


	/**
	 * Adds one placeholder per key. For example, keys a, b and c give "AND T.SESSION_KEY IN
	 * (?,?,?) " with three values bound in that order. Each element is cast to String, so the
	 * Vector must hold only Strings.
	 */
	private static void appendIn(DynamicQuery sql, Vector keysIn) {
		if (keysIn == null)
			return;

		sql.append("AND T.SESSION_KEY IN (");
		int keyCount = keysIn.size();
		for (int i = 0; i < keyCount; i++) {
			String key = (String)keysIn.elementAt(i);
			sql.append("?");
			sql.addValue(key);
			// A comma goes only between placeholders, never after the last one.
			if (i+1 < keyCount)
				sql.append(",");
		}
		sql.append(") ");
	}

	/**
	 * Orders by last update date, descending unless the qualifiers ask
	 * for ascending date order.
	 */
	private static void appendOrderBy(DynamicQuery sql, FindQualifiers qualifiers){
		sql.append("ORDER BY ");
			if (qualifiers == null)
				sql.append("T.LAST_UPDATE DESC");
			else {
				if (qualifiers.sortByDateAsc)
					sql.append("T.LAST_UPDATE ASC");
				else
					sql.append("T.LAST_UPDATE DESC");
			}
	}


	/**
	 * Sets the pooling switch, then fills the four JDBC properties with defaults before acquiring
	 * a connection. The connection is closed in finally even if test throws.
	 */
	public static void main(String[] args) throws Exception {
         // switch that indicates that we're using connection pooling
    Config.setStringProperty("juddi.useConnectionPool","true");

    //Obtain a physical connection
    Properties props = new Properties();
    
    String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver";
    String JDBC_URL_KEY = "cgl.fthpis.jdbcURL";
    String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
    String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";
    String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver";
    String DEFAULT_JDBC_URL = "jdbc:mysql://db.example:3306/cgl_uddi";
    String DEFAULT_JDBC_USERNAME = "uddi_user";
    String DEFAULT_JDBC_PASSWORD = "changeIt";

    props.setProperty(JDBC_DRIVER_KEY,DEFAULT_JDBC_DRIVER);
    props.setProperty(JDBC_URL_KEY,DEFAULT_JDBC_URL);
    props.setProperty(JDBC_USERNAME_KEY,DEFAULT_JDBC_USERNAME);
    props.setProperty(JDBC_PASSWORD_KEY,DEFAULT_JDBC_PASSWORD);

         Connection conn = null;
		try {
			// create a connection for data access
			conn = ConnectionManager.aquireConnection(props);
			// run test scenario with a data access object.
			test(conn);
		}
		finally {
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Runs select with null keys and null qualifiers, so there is no IN filter and the order is
	 * newest update first. It commits on success. On any exception it rolls back and rethrows; a
	 * rollback failure is only printed. A null connection does nothing.
	 */
	public static void test(Connection connection) throws Exception {
    String serviceKey = "AA5F5B30-49C2-11DA-B460-FF16AE0CE5AA";
		Transaction txn = new Transaction();
		if (connection != null) {
			try {
				txn.begin(connection);
				Vector vector = FindSessionByServiceKeyQuery.select(serviceKey,null,null,connection);
				log.info("debug point in main - 2");
	            for (Iterator iter = vector.iterator(); iter.hasNext(); ) {
	               Object item = iter.next();
				   log.info("sessionKey = "+item.toString());
			    }
				log.info("debug point in main - 3");
				txn.commit();
			}
			catch (Exception ex) {
				try { txn.rollback(); } catch (SQLException sqlex) { sqlex.printStackTrace(); }
				throw ex;
			}

      }
	}

}
