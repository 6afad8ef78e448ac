package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.attribute.Attribute;
import cgl.sequencer.uuidgen.UUIDGen;
import cgl.sequencer.uuidgen.UUIDGenFactory;
import cgl.util.jdbc.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * Row mapping for CONTEXT_NAME: one row per name of a context, keyed by CONTEXT_KEY and numbered
 * by CONTEXT_NAME_ID.
 */
public class ContextNameTable {

	private static Log log =
		LogFactory.getLog( ContextNameTable.class );

	static String insertSQL = null;
	static String selectSQL = null;
	static String deleteSQL = null;

	static {
		StringBuffer sql = null;

		/**** CONTEXT_NAME (insert) ****/
		sql = new StringBuffer(150);
		sql.append("INSERT INTO CONTEXT_NAME (");
		sql.append("CONTEXT_KEY,");
		sql.append("CONTEXT_NAME_ID,");
		sql.append("LANG_CODE,");
		sql.append("NAME) ");
		sql.append("VALUES (?,?,?,?)");
		insertSQL = sql.toString();

		/**** CONTEXT_NAME (select) ****/
		sql = new StringBuffer(200);
		sql.append("SELECT ");
		sql.append("LANG_CODE,");
		sql.append("NAME, ");
		sql.append("CONTEXT_NAME_ID ");
		sql.append("FROM CONTEXT_NAME ");
		sql.append("WHERE CONTEXT_KEY=? ");
		sql.append("ORDER BY CONTEXT_NAME_ID");
		selectSQL = sql.toString();

		/**** CONTEXT_NAME (delete) ****/
		sql = new StringBuffer(100);
		sql.append("DELETE FROM CONTEXT_NAME ");
		sql.append("WHERE CONTEXT_KEY=?");
		deleteSQL = sql.toString();
	}
    	

	/**
	 * Insert the names of a Context into the CONTEXT_NAME table.
	 * @param contextKey the context for all the names in the Vector
	 * @param nameList a Vector of name Strings to be persisted.
	 * @param connection is a SQL connection that is in a transaction.
	 * @exception SQLException failed to write.
	 */
	public static void insert(
			String contextKey,
			Vector nameList,
			Connection connection)
		throws SQLException {
		// A null or empty list writes nothing and prepares no statement. Every element must be a
		// String, or the cast below fails.
		if ( (nameList != null) && (nameList.size() != 0) ) {
			PreparedStatement statement = null;
			log.info("ContextNameTable - 1");
			try {
				statement = connection.prepareStatement(insertSQL);

				// The key is bound once, outside the loop. JDBC keeps parameter values across
				// executions, so each executeUpdate reuses it and only parameters 2 to 4 change.
				statement.setString(1, contextKey.toString());
				log.info("ContextNameTable - 2");
				String name;
				int listSize = nameList.size();
				// Insert only adds rows, and IDs restart at 0 on every call. To replace a
				// context's names, call delete first.
				for (int nameID = 0; nameID < listSize; nameID++) {
					name = (String)nameList.elementAt(nameID);
					log.info("name = " + name.toString());
					/**  CONTEXT_NAME_ID: the position of the name in the list,
					 * distinguishing the names of one context
					 **/
					log.info("ContextNameTable - 3");
					// IDs are 0-based list positions: ["a", "b"] gives rows 0 and 1. Select's
					// ORDER BY then returns the names in that list order.
					statement.setInt(2, nameID);
					/** LANG_CODE: the language of the name **/
					statement.setString(3, "en");  // en : for the default value
					statement.setString(4, name);
				
					log.info(
							  "insert into CONTEXT_NAME table:\n\n"
							+ "\t"
							+ insertSQL
							+ "\n"
							+ "\t CONTEXT_KEY="
							+ contextKey.toString()
							+ "\n"
							+ "\t CONTEXT_NAME_ID="
							+ nameID			  
							+ name
							+ "\n");

					// executed the sql query
					statement.executeUpdate();
				}
			} finally {
				try {
					statement.close();
				} catch (Exception e) {
					// if an exception occuried while trying to close the
					// "statement", print the stack trace of the exception
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * Retrieve a vector of names for a context.
	 * @param contextKey the context for all the names in the Vector
	 * @param connection the servers database connection.
	 * @return Vector the list of context names to be returned
	 * @exception SQLException failed to read.
	 */
	public static Vector select(String contextKey, Connection connection)
			throws SQLException {
		Vector nameList = new Vector();
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection.prepareStatement(selectSQL);

			statement.setString(1, contextKey.toString());

			log.info("select from the CONTEXT_NAME table:\n\n"
							+ "\t"
							+ selectSQL
							+ "\n"
							+ "\t CONTEXT_KEY="
							+ contextKey.toString()
							+ "\n");

			// execute the sql query
			resultSet = statement.executeQuery();
			
		    String name;
			// Only NAME is returned; LANG_CODE and the ID are fetched but dropped. A context with
			// no rows yields an empty Vector, never null.
			while (resultSet.next()) {
				name = resultSet.getString( 2 );
				nameList.add(name);
			}
		} finally {
			try { if (resultSet != null) resultSet.close(); } catch (Exception ignore) {}
			try {
					if (statement != null) statement.close();
				} catch (Exception ignore) {
			}
		}
		return nameList;
	}

	/**
	 * Delete all names of a context.
	 * @param contextKey the context whose names are deleted
	 * @param connection the servers database connection.
	 * @exception SQLException failed to write.
	 */
	public static void delete(String contextKey,
			Connection connection)
		throws SQLException {
		PreparedStatement statement = null;
		try {
			// Removes every name of the context. A context with no names is not an error.
			statement = connection.prepareStatement(deleteSQL);
			statement.setString(1, contextKey.toString());
			log.info(
				  "delete from the CONTEXT_NAME table:\n\n"
				+ "\t"
				+ deleteSQL
				+ "\n"
				+ "\t CONTEXT_KEY="
				+ contextKey.toString()
				+ "\n");

			// execute the sql query
			statement.executeUpdate();
		} finally {
			try {
				statement.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Test function for the ContextName table
	 * @param args not used
	 * @throws Exception
	 */
	public static void main (String[] args) throws Exception {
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
 
		props.setProperty(JDBC_DRIVER_KEY,DEFAULT_JDBC_DRIVER);
		props.setProperty(JDBC_URL_KEY,DEFAULT_JDBC_URL);
		props.setProperty(JDBC_USERNAME_KEY,DEFAULT_JDBC_USERNAME);
		props.setProperty(JDBC_PASSWORD_KEY,DEFAULT_JDBC_PASSWORD);

		Connection conn = null;
		try {
			 conn = ConnectionManager.aquireConnection (props);
			 test(conn);
		 } finally {
			 if (conn != null) {
				 conn.close();
			 }
		 }
	}

	/**
	 * Test function for the contextName table
	 * @param connection
	 * @throws Exception
	 */
	public static void test(Connection connection) throws Exception {
		 // The insert and the selects share one transaction. Any failure rolls it back before the
		 // exception is rethrown.
		 Transaction txn = new Transaction();
		 UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();
		 if (connection != null) {
			 try {
				 String contextKey = uuidgen.uuidgen();
				 Attribute context = new Attribute();
				 context.setAttributeKey(contextKey);

				 Vector nameList = new Vector();
				 nameList.add("Sample Context");
				 
				 txn.begin(connection);
				 insert(contextKey, nameList,connection);
				 nameList = select(contextKey,connection);
				 nameList =select(contextKey,connection);
 
				 txn.commit();
			 } catch (Exception ex) {
				 try {
					 txn.rollback();
				 } catch (SQLException sqlex) {
					 sqlex.printStackTrace();
				 }
				 throw ex;
			 }  
		 } //if
	}
	
}
