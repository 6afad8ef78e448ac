/*
 * Finds the session keys bound to a set of service keys by querying SESSION_SERVICE joined with
 * SESSION_ENTITY. select walks the service keys and feeds each query's result into the next as its
 * key filter, so the final vector holds only sessions bound to every non-null key. select_rec
 * builds each query with appendWhere, appendIn and appendOrderBy, then runs it on the caller's
 * connection. main and test run one lookup inside a transaction.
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
import org.apache.juddi.datatype.ServiceKey;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.DynamicQuery;
import org.apache.juddi.util.jdbc.Transaction;

public class FindSessionByServiceKeyBagQuery {

	static private Log log = LogFactory.getLog(FindSessionByServiceKeyBagQuery.class);

	static String selectSQL;
	static {
		// Only the SELECT and FROM parts are fixed here; each call adds its own WHERE, IN and
		// ORDER BY text, so the prefix ends with a space for them to follow.
		StringBuffer sql = new StringBuffer(200);
		sql.append("SELECT T.SESSION_KEY ");
		sql.append("FROM SESSION_SERVICE T, SESSION_ENTITY C ");
		selectSQL = sql.toString();
	}

	/**
	 * Narrows keysIn by each service key in turn and returns the resulting session keys.
	 */
	public static Vector select(Vector serviceKeyVector, Vector keysIn, FindQualifiers qualifiers,
			               Connection connection)
			throws SQLException  {

		// keysIn starts as the caller's filter, where null means no filter, and is replaced by
		// each query's result; with keys A then B, the second query keeps only A's sessions that
		// are also bound to B. An empty serviceKeyVector returns keysIn unchanged.
		Iterator iter = serviceKeyVector.iterator();
		while (iter.hasNext()) {
			ServiceKey serviceKey = (ServiceKey) iter.next();

			// Null entries are skipped and leave keysIn as it was.
			if (serviceKey != null) {
				String serviceKeyValue = serviceKey.getValue();
				Vector vec = new Vector();
				vec.add(serviceKey);
				keysIn = select_rec(serviceKeyValue, keysIn, qualifiers, connection);
			}
		}

		return keysIn;
	}
	/**
	 * Selects the session keys bound to the given service key, limited to keysIn when given.
	 */
	public static Vector select_rec(String serviceKey, Vector keysIn, FindQualifiers qualifiers,
				                   Connection connection)
			throws SQLException {

		log.info("cgl.fthpis.datastore.jdbc.FindSessionByServiceKeyQuery => select(...)");
		// An empty filter can match nothing, so it is returned without a query; appendIn would
		// otherwise emit an empty IN () list.
		if ((keysIn != null) && (keysIn.size() == 0))
			return keysIn;

		Vector keysOut = new Vector();

		PreparedStatement statement = null;
		java.sql.ResultSet resultSet = null;

		// Build the SELECT query
		DynamicQuery sql = new DynamicQuery(selectSQL);
		// The clauses must be appended in this order, because each ? is bound in the order
		// addValue is called.
		appendWhere(sql, serviceKey, qualifiers);
		appendIn(sql, keysIn);
		appendOrderBy(sql, qualifiers);

		try {
			log.info("sql statement = " + sql.toString());
			statement = sql.buildPreparedStatement(connection);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// Only column 1, the session key, is read, in the order set by appendOrderBy.
				keysOut.addElement(resultSet.getString(1));
			}
		} finally {
			// Each close has its own try, so a failure closing the result set still lets the
			// statement close; an unbuilt statement or result set makes close throw, which is only
			// logged.
			try {
				resultSet.close();
			} catch (Exception ex) {
				log.warn("An Exception was encountered while attempting to close the Find BindingTemplate ResultSet: " + ex.getMessage());
			}
			try {
				statement.close();
			} catch (Exception ex) {
				log.warn("An Exception was encountered while attempting to close the Find BindingTemplate Statement: " + ex.getMessage());
			}
		}

		return keysOut;
	}

	private static void appendWhere(DynamicQuery sql, String serviceKey,
			FindQualifiers qualifiers) {
		// The join keeps only sessions that also have a SESSION_ENTITY row.
		sql.append("WHERE T.SESSION_KEY = C.SESSION_KEY ");
		sql.append("AND T.SERVICE_KEY = ? ");
		sql.addValue(serviceKey);
	}

	private static void appendIn(DynamicQuery sql, Vector keysIn) {
		if (keysIn == null)
			return;

		// One placeholder per key with commas between; three keys give IN (?,?,?) bound in vector
		// order.
		sql.append("AND T.SESSION_KEY IN (");

		String key = null;
		int keyCount = keysIn.size();

		for (int i = 0; i < keyCount; i++) {
			key = (String) keysIn.elementAt(i);
			sql.append("?");
			sql.addValue(key);

			if (i + 1 < keyCount)
				sql.append(",");
		}

		sql.append(") ");
	}

	private static void appendOrderBy(DynamicQuery sql,
			FindQualifiers qualifiers) {
		sql.append("ORDER BY ");

		// Null qualifiers, or sortByDateAsc false, put the most recently updated sessions first.
		if (qualifiers == null) {
			sql.append("T.LAST_UPDATE DESC");
		} else {
			if (qualifiers.sortByDateAsc)
				sql.append("T.LAST_UPDATE ASC");
			else
				sql.append("T.LAST_UPDATE DESC");
		}
	}
	
	public static void main(String[] args) throws Exception {
		
		// Turns on connection pooling before a connection is taken from ConnectionManager with the
		// properties below.
		Config.setStringProperty("juddi.useConnectionPool", "true");
		Properties props = new Properties();

		final String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver";
		final String JDBC_URL_KEY = "cgl.fthpis.jdbcURL";
		final String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
		final String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";

		final String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver";
		final String DEFAULT_JDBC_URL = "jdbc:mysql://db.example:3306/cgl_uddi";
		final String DEFAULT_JDBC_USERNAME = "uddi_user";
		final String DEFAULT_JDBC_PASSWORD = "changeIt";

		props.setProperty(JDBC_DRIVER_KEY, DEFAULT_JDBC_DRIVER);
		props.setProperty(JDBC_URL_KEY, DEFAULT_JDBC_URL);
		props.setProperty(JDBC_USERNAME_KEY, DEFAULT_JDBC_USERNAME);
		props.setProperty(JDBC_PASSWORD_KEY, DEFAULT_JDBC_PASSWORD);

		Connection conn = null;
		try {
			conn = ConnectionManager.aquireConnection(props);
			test(conn);
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	public static void test(Connection connection) throws Exception {
		Vector serviceKeyVector = new Vector();
		String key = "AA5F5B30-49C2-11DA-B460-FF16AE0CE5AA";
		ServiceKey serviceKey = new ServiceKey();
		serviceKey.setValue(key);
		serviceKeyVector.add(serviceKey);
		
		Transaction txn = new Transaction();
		// With a null connection nothing is queried.
		if (connection != null) {
			try {
				txn.begin(connection);

				// Null filter and qualifiers mean no IN clause and newest-first order.
				Vector vector = select(serviceKeyVector, null, null, connection);
				log.info("debug point in main - 2");
				Iterator iter = vector.iterator();
				while (iter.hasNext()) {
					Object item = iter.next();
					log.info("sessionKey = " + item.toString());
				}
				log.info("debug point in main - 3");
				txn.commit();
			} catch (Exception e) {
				// Any failure rolls the transaction back; a rollback error is printed and the
				// first exception is rethrown.
				try {
					txn.rollback();
				} catch (SQLException e2) {
					e2.printStackTrace();
				}
				throw e;
			}
		}

	}
}
