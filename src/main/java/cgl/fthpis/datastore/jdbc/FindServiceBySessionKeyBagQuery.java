/*
 * Looks up service keys linked to session keys by joining SESSION_SERVICE with SESSION_ENTITY, and
 * sorts them by last update. select loops over the session keys and passes each key's result on to
 * select_rec for the next key, so the final list holds only services matching every session key.
 * select_rec builds one DynamicQuery by appending WHERE, IN and ORDER BY in that order, so the
 * placeholder values line up with the question marks. main and test run one sample lookup inside a
 * transaction.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.SessionKey;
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

public class FindServiceBySessionKeyBagQuery {
	private static Log log = LogFactory.getLog(FindServiceBySessionKeyBagQuery.class);

	/**
	 * Shared SELECT and FROM prefix with no WHERE clause, built once by the static block and
	 * copied into a fresh DynamicQuery on every call.
	 */
	static String selectSQL;

	static {
		StringBuffer sql = new StringBuffer(1200);
		sql.append("SELECT S.SERVICE_KEY,S.LAST_UPDATE ");

		sql.append("FROM SESSION_SERVICE S, SESSION_ENTITY T ");
		selectSQL = sql.toString();
	}
	
	/**
	 * A null keysIn means no restriction on service keys. An empty keysIn returns at once, because
	 * appendIn would otherwise emit an empty "IN ()" list.
	 */
	public static Vector select_rec(
	String sessionKey, 
	Vector keysIn, 
	FindQualifiers qualifiers, Connection connection) throws SQLException {
	    log.info("cgl.fthpis.datastore.jdbc.FindServiceBySessionKeyBagQuery.java => select()");
		// Is there a better way to handle this?
		if (keysIn != null && keysIn.size() == 0)
			return keysIn;

		Vector keysOut = new Vector();
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		DynamicQuery sql = new DynamicQuery(selectSQL);

		// The WHERE clause must come first: it always holds the join, so the clauses after it can
		// start with AND.
		appendWhere(sql, sessionKey, qualifiers);
		appendIn(sql, keysIn);
		appendOrderBy(sql, qualifiers);

		try {
			log.info("sql statement = " + sql.toString());
			statement = sql.buildPreparedStatement(connection);
			// Only column 1 (SERVICE_KEY) is collected. LAST_UPDATE is selected only so the rows
			// come back in sorted order.
			resultSet = statement.executeQuery();
			while (resultSet.next())
				keysOut.addElement(resultSet.getString(1));
		} finally {

			// Close failures are logged at debug level and swallowed, so the caller gets the
			// query's own result or exception.
			try {
				resultSet.close();
			} catch (Exception e) {
				log.debug(
						"An Exception was encountered while attempting to close the Find BusinessService ResultSet: " + e.getMessage());
			}
			try {
				statement.close();
			} catch (Exception e) {
				log.debug(
						"An Exception was encountered while attempting to close the Find BusinessService Statement: " + e.getMessage());
			}
		}
		return keysOut;
	}
	
	/**
	 * Null entries in sessionKeyVector are skipped. An empty vector returns keysIn unchanged.
	 */
	public static Vector select(Vector sessionKeyVector, Vector keysIn, FindQualifiers qualifiers, Connection connection) throws SQLException {
		Iterator iter = sessionKeyVector.iterator();
		while (iter.hasNext()) {
			SessionKey sessionKey = (SessionKey) iter.next();
			if (sessionKey != null) {
				String sessionKeyValue = sessionKey.getValue();
				/* Narrow the keys down by each session key in turn */
				Vector vec = new Vector();
				vec.add(sessionKey);
				// Each result becomes the next input. For example, if the first key yields
				// {s1,s2,s3} and the second session holds only s2 among them, the result is {s2}.
				// Once a result is empty, every later call returns it at once.
				keysIn = select_rec(sessionKeyValue, keysIn, qualifiers, connection);
			}
		} // end while			
		
		return keysIn;
	} // end select
	
	private static void appendWhere(
		DynamicQuery sql, 
		String sessionKey, 
		FindQualifiers qualifiers) {
		
        sql.append("WHERE T.SESSION_KEY = S.SESSION_KEY ");

		// With a null key, no session filter and no bound value are added, so every joined row
		// matches.
		if (sessionKey != null) {
			sql.append("AND S.SESSION_KEY = ? ");
			sql.addValue(sessionKey);			
		}
	}
	
	private static void appendIn(DynamicQuery sql, Vector keysIn) {
		if (keysIn == null)
			return;

		// For keys [a,b,c] this emits "AND S.SERVICE_KEY IN (?,?,?) " and binds a, b, c in that
		// order.
		sql.append("AND S.SERVICE_KEY IN (");

		int keyCount = keysIn.size();
		for (int i = 0; i < keyCount; i++) {
			String key = (String) keysIn.elementAt(i);

			sql.append("?");
			sql.addValue(key);
			if (i + 1 < keyCount)
				sql.append(",");
		}
		sql.append(") ");
	} // end appendIn
	
	private static void appendOrderBy(DynamicQuery sql, FindQualifiers qualifiers) {
		sql.append("ORDER BY ");
		// With null qualifiers the newest entries come first, which is the same order used when
		// sortByDateAsc is false.
		if (qualifiers == null) {
			sql.append("S.LAST_UPDATE DESC");
		} else {
			 if (qualifiers.sortByDateAsc)
				sql.append("S.LAST_UPDATE ASC");
			 else 
				sql.append("S.LAST_UPDATE DESC");
		}
	} // end appendOrderBy
	

	/**
	 * Turns on connection pooling and fills the connection properties with built-in defaults, then
	 * runs test. The finally block closes the connection even when test throws.
	 */
	public static void main(String[] args) throws Exception {
		
		Config.setStringProperty("juddi.useConnectionPool", "true");
		Properties props = new Properties();
		String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver";
		String JDBC_URL_KEY = "cgl.fthpis.jdbcURL";
		String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
		String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";
		String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver";

		String DEFAULT_JDBC_URL = "jdbc:mysql://db.example:3306/cgl_uddi";
		
		String DEFAULT_JDBC_USERNAME = "uddi_user";
		String DEFAULT_JDBC_PASSWORD = "changeIt";
		
		props.setProperty(JDBC_DRIVER_KEY, DEFAULT_JDBC_DRIVER);
		props.setProperty(JDBC_URL_KEY, DEFAULT_JDBC_URL);
		props.setProperty(JDBC_USERNAME_KEY, DEFAULT_JDBC_USERNAME);
		props.setProperty(JDBC_PASSWORD_KEY, DEFAULT_JDBC_PASSWORD);

		Connection conn = null;
		try {
			conn = ConnectionManager.aquireConnection(props);
			test(conn);
		} finally {
			if (conn!=null) conn.close();
		}
	}
	
	public static void test(Connection connection) throws Exception {
		// argument for test
		Vector sessionKeyVector = new Vector();		
		String key = "5A647250-16CD-11DA-A9BC-D9EA77EFF5F9";
		SessionKey sessionKey = new SessionKey();
		sessionKey.setValue(key);
		sessionKeyVector.add(sessionKey);		

		// finish argument for test

		Transaction txn = new Transaction();
		// With a null connection nothing runs. Otherwise a failure rolls back the transaction and
		// is rethrown, and a rollback error is only printed.
		if (connection != null) {
			try {
				txn.begin(connection);

				Vector vector = 
				FindServiceBySessionKeyBagQuery.select(
				sessionKeyVector, 
				null, 
				null, 
				connection);
				
				log.info("debug point in main - 2");
				
				Iterator iter = vector.iterator();
				while ( iter.hasNext() ) {
					Object item = iter.next();
					log.info("serviceKey = " + item.toString());
				}
				log.info("debug point in main - 3");
				
				txn.commit();				
			} catch (Exception ex) {
				try {
					txn.rollback();
				} catch (SQLException sqlex) {
					sqlex.printStackTrace();
				}
				throw (ex);
			}
		}
	}
}
