/*
 * Looks up context keys in CONTEXT_ENTITY that are linked through SERVICE_CONTEXT to one service
 * key, optionally narrowed to a given set of keys. select starts from the SELECT/FROM text built
 * once at class load. appendWhere and appendIn then add the join, the service filter and an IN
 * list to a DynamicQuery, binding each value in the order of its ? placeholder. main and test run
 * a standalone check: main opens a connection and test runs select inside a Transaction, logging
 * each key.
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

public class FindContextByServiceKeyQuery {
	static private Log log = LogFactory.getLog(FindContextByServiceKeyQuery.class);
	/**
	 * Shared base text with no join condition of its own; it ends in a space so the per-call WHERE
	 * text joins cleanly.
	 */
	static String selectSQL;
	static {
		StringBuffer sb = new StringBuffer(200);
		sb.append("SELECT T.CONTEXT_KEY ");
		sb.append("FROM CONTEXT_ENTITY T, SERVICE_CONTEXT S ");
		selectSQL = sb.toString();
	}

	public static Vector select(String serviceKey, Vector keysIn,
	        FindQualifiers qualifiers, Connection connection)
	        throws java.sql.SQLException {
		log
		        .info("cgl.fthpis.datastore.jdbc.FindAttributeByServiceKeyQuery => select(...)");
		// An empty filter set can match nothing and would produce an empty IN () list, so it is
		// returned as is with no query run. A null set means no key filter at all.
		if (keysIn != null && keysIn.size() == 0) {
			return keysIn;
		}
		Vector keysOut = new Vector();
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		DynamicQuery sql = new DynamicQuery(selectSQL);
		// The service key is bound before the IN-list keys, which matches the order of the
		// placeholders in the text.
		appendWhere(sql, serviceKey, qualifiers);
		appendIn(sql, keysIn);
		try {
			log.info("sql statement = " + sql.toString());
			statement = sql.buildPreparedStatement(connection);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// Column 1 is T.CONTEXT_KEY; one string is added per row, in the order the
				// database returns them.
				keysOut.addElement(resultSet.getString(1));
			}
		} finally {
			try {
				resultSet.close();
			} catch (Exception ex) {
				log
				        .warn("An Exception was encountered while attempting to close the Find BindingTemplate ResultSet: "
				                + ex.getMessage());
			}
			try {
				statement.close();
			} catch (Exception ex) {
				log
				        .warn("An Exception was encountered while attempting to close the Find BindingTemplate Statement: "
				                + ex.getMessage());
			}
		}
		return keysOut;
	}

	private static void appendWhere(DynamicQuery sql, String serviceKey,
	        FindQualifiers qualifiers) {
		// The join is always written, so every later fragment can begin with AND. A null
		// serviceKey adds no service filter, so every linked context qualifies.
		sql.append("WHERE T.CONTEXT_KEY=S.CONTEXT_KEY ");
		if (serviceKey != null) {
			sql.append(" AND S.SERVICE_KEY = ? ");
			sql.addValue(serviceKey);
		}

	}

	private static void appendIn(DynamicQuery sql, Vector keysIn) {
		if (keysIn == null) {
			return;
		}
		sql.append("AND T.CONTEXT_KEY IN (");
		int keyCount = keysIn.size();
		// Example: keys a and b give "AND T.CONTEXT_KEY IN (?,?) " with a then b bound; a comma
		// goes only between placeholders.
		for (int i = 0; i < keyCount; i++) {
			String key = (String) keysIn.elementAt(i);
			sql.append("?");
			sql.addValue(key);
			if (i + 1 < keyCount) {
				sql.append(",");
			}
		}
		sql.append(") ");
	}

	private static void appendOrderBy(DynamicQuery sql,
	        FindQualifiers qualifiers) {
		sql.append("ORDER BY ");
		// Null qualifiers and qualifiers without sortByDateAsc both sort newest first by
		// LAST_UPDATE.
		if (qualifiers == null) {
			sql.append("T.LAST_UPDATE DESC");
		}

		else if (qualifiers.sortByDateAsc) {
			sql.append("T.LAST_UPDATE ASC");
		}

		else {
			sql.append("T.LAST_UPDATE DESC");
		}
	}

	public static void main(String[] args) throws Exception {
		Config.setStringProperty("juddi.useConnectionPool", "true");
		Properties props = new Properties();
		final String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver";
		final String JDBC_URL_KEY = "cgl.fthpis.jdbcURL";
		final String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
		final String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";
		String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver";
		String DEFAULT_JDBC_URL = "jdbc:mysql://db.example:3306/cgl_uddi";
		String DEFAULT_JDBC_USERNAME = "uddi_user";
		String DEFAULT_JDBC_PASSWORD = "<password>";
		props.setProperty(JDBC_DRIVER_KEY, DEFAULT_JDBC_DRIVER);
		props.setProperty(JDBC_URL_KEY, DEFAULT_JDBC_URL);
		props.setProperty(JDBC_USERNAME_KEY, DEFAULT_JDBC_USERNAME);
		props.setProperty(JDBC_PASSWORD_KEY, DEFAULT_JDBC_PASSWORD);

		Connection conn = null;
		try {
			// ConnectionManager reads the driver, URL, user and password from these keys. The
			// connection is closed only if it was acquired.
			conn = ConnectionManager.aquireConnection(props);
			test(conn);

		}

		finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	public static void test(Connection connection) throws Exception {
		String serviceKey = "E3FA1F60-49D6-11DA-9F60-8BF9A6E373C4";// get a
		// service
		// key from
		// table
		// service
		Vector keysIn = new Vector();
		keysIn.add("E4191910-49D6-11DA-9910-E76F855698A2");

		Transaction txn = new Transaction();
		// A null connection runs nothing. On any failure the transaction is rolled back, a failed
		// rollback is only printed, and the original exception is rethrown.
		if (connection != null) {
			try {
				txn.begin(connection);
				Vector vector = FindContextByServiceKeyQuery.select(
				        serviceKey, keysIn, null, connection);
				log.info("debug point in main - 2");
				Iterator iter = vector.iterator();
				while (iter.hasNext()) {
					Object item = iter.next();
					log.info("contextKey = " + item.toString());
				}
				log.info("debug point in main - 3");
				txn.commit();
			}

			catch (Exception e) {
				try {
					txn.rollback();
				}

				catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				throw e;
			}
		}
	}
}
