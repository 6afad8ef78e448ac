/*
 * Provides static JDBC helpers for the CONTEXT_ASSERTION table, where each row is a subject,
 * property and object triple stored under PROPERTY_KEY. The SQL text is built once in the static
 * initializer. insert, select and deleteByAttributeKey run that text as prepared statements on a
 * connection the caller supplies. They neither commit nor close that connection, so the caller
 * owns the transaction. main and test exercise one insert and read-back inside a Transaction.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.attribute.AttributeAssertion;
import cgl.sequencer.uuidgen.UUIDGen;
import cgl.sequencer.uuidgen.UUIDGenFactory;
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
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.Transaction;

public class AttributeAssertionTable {
	private static Log log = LogFactory.getLog(AttributeAssertionTable.class);

	/**
	 * SQL text filled in by the static block; the placeholder order must match the setString
	 * indexes used below.
	 */
	static String insertSQL = null;
	static String selectSQL = null;
	static String deleteByAttributeKeySQL = null;
	static String verifyOwnershipSQL = null;

	/**
	 * Binds the four assertion fields in column order PROPERTY_KEY, FROM_KEY, PROPERTY_URI, TO_KEY
	 * and executes a single INSERT; SQLExceptions propagate to the caller.
	 */
	public static void insert(AttributeAssertion attribute_assertion, Connection connection) 
	throws SQLException {
		log.info("cgl.fthpis.datastore.jdbc.AttributeTable.insert() function called.");
		PreparedStatement statement = null;
		try{
			statement = connection.prepareStatement(insertSQL);
			statement.setString(1, attribute_assertion.getAttributeKey());
			statement.setString(2, attribute_assertion.getAssertionSubjectKey());
			statement.setString(3, attribute_assertion.getAssertionProperty());
			statement.setString(4, attribute_assertion.getAssertionObjectKey());
			statement.executeUpdate();
		}
		finally{
			// Closing in finally frees the statement even when the insert fails. If
			// prepareStatement threw, statement is null and the resulting exception is printed
			// rather than thrown.
			try{
				statement.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Removes every row with the given PROPERTY_KEY; finding no matching rows is not an error.
	 */
	public static void deleteByAttributeKey(String attributeKey, Connection connection) 
	throws SQLException {
		PreparedStatement statement = null;

		try {
			statement = connection.prepareStatement(deleteByAttributeKeySQL);
			statement.setString(1, attributeKey);

			log.info("delete from CONTEXT_ASSERTION table:\n\n\t" + deleteByAttributeKeySQL + 
					"\n\t" + " PROPERTY_KEY=" + attributeKey + "\n");

			// The row count of the delete, for example 0 when the key is absent or 2 when two
			// assertions shared it.
			int returnCode = statement.executeUpdate();
			log.info("delete was successful, rows deleted=" + returnCode);
		} 	
		finally {
			try { statement.close(); } catch (Exception e) {}	    
		}
	}

	/**
	 * Returns a Vector holding zero or one AttributeAssertion for the key. A null attributeKey
	 * throws NullPointerException at toString before the statement is executed.
	 */
	public static Vector select(String attributeKey, Connection connection) 
	throws SQLException { // select the assertion stored under the given key
		AttributeAssertion attribute_assertion = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Vector attribute_assertion_vector = new Vector();
		String attribute_Key;
		String attribute_PropertyURI;
		String attribute_FromKey;
		String attribute_ToKey;

		try {
			statement = connection.prepareStatement(selectSQL);
			statement.setString(1, attributeKey.toString());

			log.info("select from PROPERTY_ENTITY table:\n\n\t" + selectSQL + 
					"\n\t" + " PROPERTY_KEY=" + attributeKey.toString() + "\n");

			resultSet = statement.executeQuery();
			// Only the first matching row is read; any further rows with the same key are ignored.
			if (resultSet.next()) {
				attribute_assertion = new AttributeAssertion();
				attribute_Key = resultSet.getString(1);
				attribute_FromKey = resultSet.getString(2);
				attribute_PropertyURI = resultSet.getString(3);
				attribute_ToKey = resultSet.getString(4);
				// The key stored on the result is the argument passed in, set only when the column
				// value is non-null; the other fields take their column values.
				if(attribute_Key!=null){
					attribute_assertion.setAttributeKey(attributeKey);
					log.info("AttributeAssertionTable = > attributeKey "+attributeKey);
				}
				if(attribute_FromKey!=null){
					attribute_assertion.setAssertionSubjectKey(attribute_FromKey);
					log.info("AttributeAssertionTable = > attribute_FromKey "+attribute_FromKey);
				}
				if(attribute_PropertyURI!=null){
					attribute_assertion.setAssertionProperty(attribute_PropertyURI);
					log.info("AttributeAssertionTable = > attribute_PropertyURI "+attribute_PropertyURI);
				}
				if(attribute_ToKey!=null){
					attribute_assertion.setAssertionObjectKey(attribute_ToKey);
					log.info("AttributeAssertionTable = > attribute_ToKey = "+attribute_ToKey);
				}
				attribute_assertion_vector.add(attribute_assertion);
			}
		}
		finally {
			// resultSet is still null if the query threw; the empty catch absorbs the close
			// attempt on it.
			try { resultSet.close(); } catch (Exception e) {}
			try { statement.close(); } catch (Exception e) {}	    
		}

		return attribute_assertion_vector;
	}

	static{
		// Built once at class load. The column order here fixes the parameter indexes in insert
		// and the result-column indexes in select.
		StringBuffer sql = null;		
		/*
		 * Static DML statements. These are performed as PreparedStatements
		 */
		sql = new StringBuffer(150);
		sql.append("INSERT INTO CONTEXT_ASSERTION (");
		sql.append("PROPERTY_KEY,");
		sql.append("FROM_KEY,");
		sql.append("PROPERTY_URI,"); 	 
		sql.append("TO_KEY) ");
		sql.append("VALUES (?,?,?,?)");
		insertSQL = sql.toString();

		sql = new StringBuffer(100);
		sql.append("SELECT ");
		sql.append("C.PROPERTY_KEY,");
		sql.append("C.FROM_KEY,");
		sql.append("C.PROPERTY_URI,");
		sql.append("C.TO_KEY ");
		sql.append("FROM CONTEXT_ASSERTION C ");
		sql.append("WHERE C.PROPERTY_KEY=? ");
		selectSQL = sql.toString();

		sql = new StringBuffer(100);
		sql.append("DELETE FROM CONTEXT_ASSERTION ");
		sql.append("WHERE PROPERTY_KEY=?");
		deleteByAttributeKeySQL = sql.toString();
	}
	/**
	 * Standalone check that enables the connection pool setting, supplies JDBC settings through
	 * Properties, acquires a connection and runs test. The connection is closed afterwards even if
	 * test throws.
	 */
	public static void main(String[] args) throws Exception {
		Config.setStringProperty("juddi.useConnectionPool", "true");
		Properties props = new Properties();

		// Constant names for specifying the datasource properties
		final String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver";
		final String JDBC_URL_KEY = "cgl.fthpis.jdbcURL";        
		final String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
		final String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";

		// Default datasource settings used for this test run.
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
		}
		finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Inserts one assertion under a freshly generated key, reads it back through select, logs each
	 * field and commits. Any exception is printed and the commit is skipped. A null connection
	 * makes the method do nothing.
	 */
	public static void test(Connection connection) throws Exception{
		Transaction txn 	= new Transaction();
		UUIDGen uuidgen 	= UUIDGenFactory.getUUIDGen();
		if(connection!=null){		
			try {
				txn.begin(connection);
				// Four UUIDs are generated, but only keys[0] is used, as the assertion's property
				// key.
				String[] keys = uuidgen.uuidgen(4);
				AttributeAssertion attribute_assertion = new AttributeAssertion();
				String attribute_key = keys[0];
				attribute_assertion.setAttributeKey(attribute_key);
				attribute_assertion.setAssertionSubjectKey("subject");
				attribute_assertion.setAssertionProperty("property");
				attribute_assertion.setAssertionObjectKey("object");
				insert(attribute_assertion, connection);

				Vector vector = select(attribute_assertion.getAttributeKey(), connection);
				Iterator iter = vector.iterator();
				while(iter.hasNext()){
					AttributeAssertion result_attribute = (AttributeAssertion)iter.next();
					log.info("result_attribute key = "+result_attribute.getAttributeKey());
					log.info("attribute key = "+result_attribute.getAttributeKey());
					log.info("attribute fromkey = "+result_attribute.getAssertionSubjectKey());
					log.info("attribute property = "+result_attribute.getAssertionProperty());
					log.info("attribute tokey = "+result_attribute.getAssertionObjectKey());
				}

				// Commit runs only after both the insert and the read-back succeed within the same
				// transaction.
				txn.commit();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

}
