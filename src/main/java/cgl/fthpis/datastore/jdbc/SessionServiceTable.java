/*
 * Reads and writes rows of the SESSION_SERVICE table, which links session keys to service keys,
 * over JDBC. The SQL text is built once in the static initializer, and each method uses one of
 * those strings. Every method prepares a statement on the connection it is given, binds
 * parameters, runs it and closes its resources in a finally block, ignoring any close errors. None
 * of the methods commits, so the caller controls the transaction, as test does with begin, commit
 * and rollback. verifyOwnership joins with SESSION_ENTITY to check the publisher, and main builds
 * connection properties and then runs test.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.SessionKey;
import cgl.fthpis.datatype.service.BusinessService;
import cgl.fthpis.datatype.session.SessionEntity;
import cgl.sequencer.uuidgen.UUIDGen;
import cgl.sequencer.uuidgen.UUIDGenFactory;
import cgl.util.jdbc.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.Transaction;

public class SessionServiceTable {
	private static Log log =
		LogFactory.getLog(SessionServiceTable.class);

	/**
	 * SQL strings shared by all methods; they are filled in once by the static block below before
	 * any method can run.
	 */
	static String insertSQL = null;
	static String deleteSQL = null;
	static String selectSQL = null;
	static String selectBySessionKeySQL = null;
	static String deleteBySessionKeySQL = null;
	static String verifyOwnershipSQL = null;

	static {
		StringBuffer sql = null;

		sql = new StringBuffer(100);
		sql.append("INSERT INTO SESSION_SERVICE (");
		sql.append("SESSION_KEY,");
		sql.append("SERVICE_KEY,");
		sql.append("LAST_UPDATE) ");
		sql.append("VALUES (?,?,?)");
		insertSQL = sql.toString();

		sql = new StringBuffer(100);
		sql.append("DELETE FROM SESSION_SERVICE ");
		sql.append("WHERE SERVICE_KEY=?");
		deleteSQL = sql.toString();

		sql = new StringBuffer(100);
		sql.append("SELECT ");
		sql.append("SESSION_KEY ");
		sql.append("FROM SESSION_SERVICE ");
		sql.append("WHERE SERVICE_KEY=?");
		selectSQL = sql.toString();

		sql = new StringBuffer(200);
		sql.append("SELECT ");
		sql.append("SERVICE_KEY ");
		sql.append("FROM SESSION_SERVICE ");
		sql.append("WHERE SESSION_KEY=?");
		selectBySessionKeySQL = sql.toString();

		sql = new StringBuffer(100);
		sql.append("DELETE FROM SESSION_SERVICE ");
		sql.append("WHERE SESSION_KEY=?");
		deleteBySessionKeySQL = sql.toString();
		
		// The join yields a row only when the service is linked to a session whose SESSION_ENTITY
		// row carries the given publisher id.
		sql = new StringBuffer(200);
		sql.append("SELECT ");
		sql.append("* ");
		sql.append("FROM SESSION_ENTITY e, SESSION_SERVICE s ");
		sql.append("WHERE e.SESSION_KEY = s.SESSION_KEY ");
		sql.append("AND s.SERVICE_KEY=? ");
		sql.append("AND e.PUBLISHER_ID=?");
		verifyOwnershipSQL = sql.toString();
	}

	/**
	 * Writes one row per non-null session key in the service's vector. A null or empty vector
	 * returns without touching the database, and a null service key skips every element. Each
	 * element is cast to String, so the vector must hold Strings here.
	 */
	public static void insert(BusinessService service, Connection connection)
		throws SQLException {
		log.info("cgl.fthpis.datastore.jdbc.SessionService.insert() function called.");
		PreparedStatement statement = null;
		// Taken once before the loop so that every row written by one call gets the same
		// LAST_UPDATE value.
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		Vector sessionKeyVector = service.getSessionKeyVector();
		if ((sessionKeyVector == null) || (sessionKeyVector.size() == 0)) {
			return;
		}

		Iterator iter = sessionKeyVector.iterator();

		while (iter.hasNext()) {
			String sessionKey = (String) iter.next();

			if ((sessionKey != null) && (service.getServiceKey() != null)) {
				try {
					// A fresh statement is prepared for each key and closed in finally before the
					// next one. An SQLException ends the loop, and rows inserted earlier remain in
					// the caller's uncommitted work.
					statement = connection.prepareStatement(insertSQL);

					statement.setString(1, sessionKey);
					statement.setString(2, service.getServiceKey().toString());
					statement.setTimestamp(3, timeStamp);

					log.debug(
						"insert into SESSION_SERVICE table:\n\n\t"
							+ insertSQL
							+ "\n\t"
							+ " SESSION_KEY="
							+ sessionKey
							+ "\n\t"
							+ " SERVICE_KEY="
							+ service.getServiceKey().toString()
							+ "\n\t"
							+ " LAST_UPDATE="
							+ timeStamp.getTime()
							+ "\n");

					statement.executeUpdate();
				} finally {
					// If prepareStatement threw, statement may still be null; the resulting
					// NullPointerException is swallowed so the original SQLException propagates.
					try {
						statement.close();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * Removes every link row for the service key, whatever its session. A null key fails with
	 * NullPointerException at toString before the update runs.
	 */
	public static void delete(String serviceKey, Connection connection)
		throws SQLException {
		PreparedStatement statement = null;

		try {
			statement = connection.prepareStatement(deleteSQL);

			statement.setString(1, serviceKey.toString());

			log.debug(
				"delete from SESSION_SERVICE table:\n\n\t"
					+ deleteSQL
					+ "\n\t"
					+ " SERVICE_KEY="
					+ serviceKey.toString()
					+ "\n");

			statement.executeUpdate();
		} finally {
			try {
				statement.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns a new BusinessService holding the given service key and a session key vector.
	 * It is never null when no exception is thrown.
	 */
	public static BusinessService select(String serviceKey, Connection connection)
		throws SQLException {
		BusinessService service = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			statement = connection.prepareStatement(selectSQL);

			statement.setString(1, serviceKey.toString());

			log.info(
				"select from SESSION_SERVICE table:\n\n\t"
					+ selectSQL
					+ "\n\t"
					+ " SERVICE_KEY="
					+ serviceKey.toString()
					+ "\n");

			resultSet = statement.executeQuery();

			service = new BusinessService();
			service.setServiceKey(serviceKey);
			Vector vec = new Vector();
			// Reads at most the first matching row. The vector therefore holds zero or one session
			// key even when several sessions link to the service, and no match gives an empty
			// vector rather than null.
			if(resultSet.next()){
				vec.add(resultSet.getString(1));
			}
			service.setSessionKeyVector(vec);

		} finally {
			// resultSet is still null if executeQuery threw; the NullPointerException from close
			// is ignored.
			try {
				resultSet.close();
			} catch (Exception ex) {
			}

			try {
				statement.close();
			} catch (Exception ex) {
			}
		}

		return service;
	}

	/**
	 * Deletes all link rows for one session, regardless of which services they point to.
	 */
	public static void deleteBySessionKey(String sessionKey, Connection connection)
		throws SQLException {
		PreparedStatement statement = null;

		try {
			statement = connection.prepareStatement(deleteBySessionKeySQL);

			statement.setString(1, sessionKey.toString());

			log.debug(
				"delet from the SESSION_SERVICE table:\n\n\t"
					+ deleteBySessionKeySQL
					+ "\n\t"
					+ " SESSION_KEY="
					+ sessionKey.toString()
					+ "\n");

			statement.executeUpdate();
		} finally {
			try {
				statement.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Builds one BusinessService per matching row. Each gets its service key from the row and a
	 * one-element vector holding a SessionKey object wrapping the given session key, unlike
	 * insert, which expects Strings. No rows gives an empty Vector.
	 */
	public static Vector selectBySessionKey(
		String sessionKey,
		Connection connection)
		throws SQLException {
		Vector serviceList = new Vector();
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			statement = connection.prepareStatement(selectBySessionKeySQL);

			statement.setString(1, sessionKey.toString());

			log.debug(
				"select from SESSION_SERVICE table:\n\n\t"
					+ selectBySessionKeySQL
					+ "\n\t"
					+ " SESSION_KEY="
					+ sessionKey.toString()
					+ "\n");

			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				// A new service and vector are made per row so that the list entries share no
				// mutable state.
				BusinessService service = new BusinessService();
				SessionKey session_key = new SessionKey();
				session_key.setValue(sessionKey);
				Vector vec = new Vector();
				vec.add(session_key);
				service.setSessionKeyVector(vec);
				service.setServiceKey(resultSet.getString(1));

				serviceList.add(service);
			}
		} finally {
			try {
				resultSet.close();
			} catch (Exception ex) {
			}

			try {
				statement.close();
			} catch (Exception ex) {
			}
		}

		return serviceList;
	}

	/**
	 * Returns false at once, without a query, if either argument is null. Otherwise it returns
	 * true when the join finds at least one row.
	 */
	public static boolean verifyOwnership(
		String serviceKey,
		String publisherID,
		Connection connection)
		throws SQLException {
		if ((serviceKey == null) || (publisherID == null)) {
			return false;
		}

		boolean authorized = false;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			statement = connection.prepareStatement(verifyOwnershipSQL);

			statement.setString(1, serviceKey);
			statement.setString(2, publisherID);

			log.debug(
				"checking ownership of SESSION_SERVICE:\n\n\t"
					+ verifyOwnershipSQL
					+ "\n\t"
					+ " SERVICE_KEY="
					+ serviceKey
					+ "\n\t"
					+ " PUBLISHER_ID="
					+ publisherID
					+ "\n");

			resultSet = statement.executeQuery();

			// Only whether a row exists matters; the columns from SELECT * are never read.
			if (resultSet.next()) {
				authorized = true;
			}
		} finally {
			try {
				resultSet.close();
			} catch (Exception ex) {
			}

			try {
				statement.close();
			} catch (Exception ex) {
			}
		}

		return authorized;
	}

	/**
	 * Sets the jUDDI connection-pool flag, then fills the driver, URL, user and password
	 * properties that ConnectionManager reads. The connection is closed even when test throws.
	 */
	public static void main(String[] args) throws Exception {		
		Config.setStringProperty("juddi.useConnectionPool", "true");
		
		Properties props = new Properties();
		
		final  String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver"; 
		final  String JDBC_URL_KEY = "cgl.fthpis.jdbcURL"; 
		final  String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser"; 
		final  String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword"; 
		
		final String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver"; 
		final String DEFAULT_JDBC_URL =  "jdbc:mysql://db.example:3306/cgl_uddi";   
		final String DEFAULT_JDBC_USERNAME = "uddi_user"; 
		final String DEFAULT_JDBC_PASSWORD = "<jdbc-password>";
		
		props.setProperty(JDBC_DRIVER_KEY, DEFAULT_JDBC_DRIVER);
		props.setProperty(JDBC_URL_KEY, DEFAULT_JDBC_URL);
		props.setProperty(JDBC_USERNAME_KEY, DEFAULT_JDBC_USERNAME);
		props.setProperty(JDBC_PASSWORD_KEY, DEFAULT_JDBC_PASSWORD);
		 
		
		Connection conn = null;

		try {
			conn = ConnectionManager.aquireConnection(props);
			test(conn);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Does nothing when connection is null. Otherwise, inside one transaction, it inserts a
	 * session entity, links three freshly generated service keys to that session, and reads the
	 * first one back. Any exception rolls back, prints rollback failures, and is rethrown.
	 */
	public static void test(Connection connection) throws Exception {
		Transaction txn = new Transaction();
		UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();

		if (connection != null) {
			try {
				String sessionKey = uuidgen.uuidgen();
				SessionEntity session = new SessionEntity();
				session.setSessionKey(sessionKey);
				session.setAuthorizedName("sample_user");
				session.setOperator("ExampleOperator");
				

				String serviceKey = uuidgen.uuidgen();
				BusinessService service = new BusinessService();
				Vector sessionKeyVector = new Vector();
				sessionKeyVector.add(sessionKey);
				service.setSessionKeyVector(sessionKeyVector);
				service.setServiceKey(serviceKey);

				// The transaction starts only after the objects are built, so UUID generation
				// failures need no rollback.
				txn.begin(connection);

				String authorizedUserID = "sample_user";
				SessionEntityTable.insert(session, authorizedUserID, connection);
				insert(service, connection);

				// The same service object is reused with only its key changed, so all three rows
				// share the one session key in its vector.
				service.setServiceKey(uuidgen.uuidgen());
				insert(service, connection);

				service.setServiceKey(uuidgen.uuidgen());
				insert(service, connection);

				// Reads back the first service key's link; with one matching row the returned
				// vector holds that session key. The result replaces the local variable and is not
				// otherwise used.
				service = select(serviceKey, connection);
				
				txn.commit();
			} catch (Exception ex) {
				try {
					txn.rollback();
				} catch (SQLException se) {
					se.printStackTrace();
				}
				throw ex;
			}
		}
	}
}
