/*
 * Stores and reads attributes in the PROPERTY_ENTITY table through JDBC. A static initializer
 * builds the SQL text once, and insert, select and deleteByAttributeKey run it on a connection the
 * caller supplies and keeps open; none of them commits or closes it. The attribute's value type
 * decides the column: text goes to PROPERTYVALUESTRING, xpath to PROPERTYVALUEXML as bytes, and
 * number to PROPERTYVALUENUMBER. select reads the same column back by the same type string. main
 * and test insert and read back one attribute inside a transaction, then add a lease, a category
 * entry and a service link under the same key.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeValueType;
import cgl.fthpis.datatype.lease.Lease;
import cgl.sequencer.uuidgen.UUIDGen;
import cgl.sequencer.uuidgen.UUIDGenFactory;
import cgl.util.MyByteBlob;
import cgl.util.jdbc.ConnectionManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.KeyedReference;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * All members are static, so the class holds no per-instance state and is used only through its
 * static methods.
 */
public class AttributeTable {

	private static Log log =
		LogFactory.getLog( AttributeTable.class );

	/**
	 * The three insert statements differ only in the fifth column, so each value type is written
	 * to its own column and the other two value columns are left out of the insert.
	 */
	static String insertSQL1 = null;
	static String insertSQL2 = null;
	static String insertSQL3 = null;
	/**
	 * select reads the result by position, 1 to 7, so the column order built here must not change
	 * without changing select to match.
	 */
	static String selectSQL = null;
	static String deleteByAttributeKeySQL = null;
	static String verifyOwnershipSQL = null;

	static {
		StringBuffer sql = null;
	
		/***** PROPERTY_ENTITY (insert1) *****/
		sql = new StringBuffer(150);
		sql.append("INSERT INTO PROPERTY_ENTITY (");
		sql.append("PROPERTY_KEY,");
		sql.append("PROPERTYTYPE,");
		sql.append("PROPERTYIDENTIFIER,");
		sql.append("PROPERTYVALUETYPE,");
		sql.append("PROPERTYVALUENUMBER,");
		sql.append("PROPERTYVERSION) ");
		sql.append("VALUES (?,?,?,?,?,?)");
		insertSQL1 = sql.toString();
		
		/****** PROPERTY_ENTITY (insert2)********/
		sql = new StringBuffer(150);
		sql.append("INSERT INTO PROPERTY_ENTITY (");
		sql.append("PROPERTY_KEY,");
		sql.append("PROPERTYTYPE,");
		sql.append("PROPERTYIDENTIFIER,");
		sql.append("PROPERTYVALUETYPE,");
		sql.append("PROPERTYVALUESTRING,");
		sql.append("PROPERTYVERSION) ");
		sql.append("VALUES (?,?,?,?,?,?)");
		insertSQL2 = sql.toString();

		/****** PROPERTY_ENTITY (insert3) *****/
		sql = new StringBuffer(150);
		sql.append("INSERT INTO PROPERTY_ENTITY (");
		sql.append("PROPERTY_KEY,");
		sql.append("PROPERTYTYPE,");
		sql.append("PROPERTYIDENTIFIER,");
		sql.append("PROPERTYVALUETYPE,");
		sql.append("PROPERTYVALUEXML,");
		sql.append("PROPERTYVERSION) ");
		sql.append("VALUES (?,?,?,?,?,?)");
		insertSQL3 = sql.toString();

		/**** PROPERTY_ENTITY (select) ****/
		/**
		 *  select all the data from the PROPERTY_ENTITY table where the given PROPERTY_KEY
		 *  "C.PROPERTY_KEY=? " 
		 *  order by the attriute identifier "ORDER BY C.PROPERTYIDENTIFIER".
		 * */ 
		sql = new StringBuffer(100);
		sql.append("SELECT ");
		sql.append("C.PROPERTYTYPE,");
		sql.append("C.PROPERTYIDENTIFIER,");
		sql.append("C.PROPERTYVALUETYPE,");
		sql.append("C.PROPERTYVALUENUMBER,");
		sql.append("C.PROPERTYVALUESTRING,");
		sql.append("C.PROPERTYVALUEXML,");
		sql.append("C.PROPERTYVERSION ");
		sql.append("FROM PROPERTY_ENTITY C ");
		sql.append("WHERE C.PROPERTY_KEY=? ");
		sql.append("ORDER BY C.PROPERTYIDENTIFIER");
		selectSQL = sql.toString();

		/**** PROPERTY_ENTITY (deleteByAttributeKey) ****/
		sql = new StringBuffer(100);
		sql.append("DELETE FROM PROPERTY_ENTITY ");
		sql.append("WHERE PROPERTY_KEY=?");
		deleteByAttributeKeySQL = sql.toString();      
	}

	/**
	 * Insert a row into the PROPERTY_ENTITY table.
	 * @param attribute the value used for the new row.
	 * @throws SQLException I/O or SQL failure.
	 */
	public static void insert(Attribute attribute, Connection connection) throws SQLException {
		log.info("cgl.fthpis.datastore.jdbc.AttributeTable.insert() function called.");
		PreparedStatement statement = null;
		try {		
			/************** Initial values of the variables********************/
		    String identifier = null;
			// These defaults are what gets bound when the attribute lacks a field: null for the
			// strings and 0 for the number and the version.
			String value_type = null; 
			String value_string = null;
			String value_xml = null;  
			
			Blob newblob = null;
			
			float value_number = 0;
			int version = 0;

		    /*************** Getting values of the attributte *********************/
		    /** PropertyIdentifier **/
		    String attributeName = attribute.getAttributeName();
			if (attributeName != null) {
				identifier = attributeName;
			}
			
			/** PropertyValueType **/
			AttributeValueType attributeValueType = attribute.getAttributeValueType();
			if (attributeValueType != null) {
				value_type = attributeValueType.getAttributeValueType();
			}
			log.info("debug point - 1");
			
			/** propertyVersion **/
			long attributeversion =	attribute.getAttributeVersion();
			// A version of 0 and the default are the same, so the check only skips the cast; the
			// cast to int keeps only the low 32 bits, so 4294967301 (2^32 + 5) would be stored as
			// 5.
			if (attributeversion != 0) {
				version = (int)attributeversion;
			}
			log.info("debug point - 2");
			
			/** propertyValue **/
			String attributeValue = attribute.getAttributeValue();
			// Only "text", "xpath" and "number" are recognised, and the comparison is
			// case-sensitive. A missing or any other value type is refused with an SQLException.
			if ("text".equals(value_type)) {
				// insertSQL2 = insert of the propety entity table with the $propertyValueType
				// and $PropertyValueString
				
				if (attributeValue != null) {
					value_string = attributeValue;
				}
				
				statement = connection.prepareStatement(AttributeTable.insertSQL2);
				statement.setString(1, attribute.getAttributeKey());
				
				// propertyType
				statement.setString(2, null);
				
				// PropertyIdentifier
				statement.setString(3, identifier);
				
				// PropertyValueType
				statement.setString(4,value_type);
				
				// propertyValue
				statement.setString(5, value_string);
				
				// propertyVersion
				statement.setInt(6, version);
			} else if ("xpath".equals(value_type)) {
				// insertSQL3 = insert of the propety entity table with the $propertyValueType
				// and $propertyValueXLM
				if (attributeValue != null) {
					value_xml = attributeValue;
					// getBytes uses the platform default charset and select decodes with new
					// String(bytes), also the default, so both sides need the same charset for
					// non-ASCII text to come back unchanged.
					byte bytearray[] = value_xml.getBytes();
					// convert a byte[] to Blob type
					newblob = new MyByteBlob(bytearray);
					log.info("length = " + newblob.length());
				}
				
				statement = connection.prepareStatement(AttributeTable.insertSQL3);
				statement.setString(1, attribute.getAttributeKey());
				
				// propertyType
				statement.setString(2, null);
				
				// PropertyIdentifier
				statement.setString(3, identifier);
				
				// PropertyValueType
				statement.setString(4,value_type);
				
				// propertyValue
				statement.setBlob(5, newblob);
				
				// propertyVersion
				statement.setInt(6, version);
			} else if ("number".equals(value_type)) {
				// insertSQL1 = insert of the propety entity table with the $propertyValueType
				// and $propertyValueNumber
				 
				 if (attributeValue != null) {
					 // The text is parsed as a float, so "3" becomes 3.0f; text that is not a
					 // number throws NumberFormatException, which is not an SQLException, and the
					 // method leaves before any statement is prepared.
					 value_number = new Float(attributeValue).floatValue();
				 }
				 
				 statement = connection.prepareStatement(AttributeTable.insertSQL1);
				 statement.setString(1, attribute.getAttributeKey());
				// propertyType
				 statement.setString(2, null);
				// PropertyIdentifier
				 statement.setString(3, identifier);
				// PropertyValueType
				 statement.setString(4,value_type);
				// propertyValue
				 statement.setFloat(5, value_number);
				// propertyVersion
				 statement.setInt(6, version);
			 } else {
				 // This is thrown before any statement is prepared, so nothing is written when the
				 // type is null or not one of the three.
				 throw new SQLException("Unknown attribute value type: " + value_type);
			 }
			 // A single row is inserted per call, whichever branch ran; inserting the same key
			 // twice adds a second row unless the table's own key forbids it.
			 statement.executeUpdate();
		} finally {
	          	// statement is still null if the type was refused or prepareStatement failed;
	          	// close then throws, and the catch only prints that, so the exception from the try
	          	// block is the one that reaches the caller.
	          	try {
						statement.close();
			    } catch (Exception e) {
			        	// if an exception occuried while trying to close the
			        	// "statement", print the stack trace of the exception
			        e.printStackTrace();
			    }
		}
	}

	
	
	/**
	 * Delete the rows of the PROPERTY_ENTITY table with the given key.
	 * @param attributeKey the PROPERTY_KEY of the rows to delete.
	 * @param connection the database connection.
	 * @throws SQLException a low level exception.
	 */
	public static void deleteByAttributeKey(
			String attributeKey,
			Connection connection)
		throws SQLException {
		PreparedStatement statement = null;
		try {
			statement =
				connection.prepareStatement( deleteByAttributeKeySQL );

			statement.setString( 1, attributeKey );

			log.info(
				  "delete from PROPERTY_ENTITY table:\n\n"
				+ "\t"
				+ deleteByAttributeKeySQL
				+ "\n"
				+ "\t PROPERTY_KEY=" + attributeKey
				+ "\n" );

			// executed the sql query
			int returnCode = statement.executeUpdate();

			// The count can be 0 when no row has the key; that case is only logged, not reported
			// as an error.
			log.info(
				"delete was successful, rows deleted="
					+ returnCode );
		} finally {
			try {
				statement.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Returns the attribute stored for the supplied key, or null if
	 * no row is found.
	 * @param attributeKey the PROPERTY_KEY of the attribute.
	 * @param connection the database connection.
	 * @return Attribute the attribute read from the first matching row.
	 * @throws SQLException a low level exception.
	 */
	public static Attribute select(String attributeKey, Connection connection)throws SQLException {
		// Stays null unless a row is found, which is how a caller can tell that the key has no
		// stored attribute.
		Attribute attribute = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Date sql_end_date = null;
		Date sql_begin_date = null;
		try {
			statement = connection.prepareStatement(AttributeTable.selectSQL);
			// Calling toString means a null key throws NullPointerException here, before any query
			// runs.
			statement.setString(1, attributeKey.toString());

			log.info("select from PROPERTY_ENTITY table:\n\n"
					+ "\t"
					+ selectSQL
					+ "\n"
					+ "\t PROPERTY_KEY="
					+ attributeKey.toString()
					+ "\n");
			resultSet = statement.executeQuery();
			String attributeIdentifier = null;
			String attributeValueString= null; 
			float attributeValueNumber = 0;
		
			byte[] attributeValueXML = null;	
			
			String attributeValueType = null;
			Blob newblob = null;
			int attributeVersion = 0;
			// Only the first row is read; since selectSQL orders by PROPERTYIDENTIFIER, when one
			// key has several rows the one with the smallest identifier is returned.
			if (resultSet.next()) {
				attribute = new Attribute();

				/** so the result of the select query-
				 *  C.PROPERTYTYPE,
				 *  C.PROPERTYIDENTIFIER,
				 *  C.PROPERTYVALUETYPE,	
				 *  C.PROPERTYVALUENUMBER,
				 *  C.PROPERTYVALUESTRING,
				 *  C.PROPERTYVALUEXML,	
				 *  C.PROPERTYVERSION
				 */
				
				resultSet.getString(1);
				attributeIdentifier = resultSet.getString(2);
				attributeValueType = resultSet.getString(3);
				
				// The value type picks the single value column to read, matching the branch insert
				// used; a null or unrecognised type reads no value at all.
				if (attributeValueType != null) {
					if (attributeValueType.equals("text")) {
						attributeValueString = resultSet.getString(5);
					} else if (attributeValueType.equals("xpath")) {
						newblob = resultSet.getBlob(6);
						InputStream is = null;
						byte[] bytes = null;
						try { 
						    is = newblob.getBinaryStream();
						    bytes = new byte[(int) newblob.length()];
						    // readFully reads until the array is full and throws EOFException, an
						    // IOException, if the stream ends first.
						    new DataInputStream(is).readFully(bytes);
						} catch (SQLException e ) {
						    // A read failure leaves the XML value null instead of failing the
						    // select, so the attribute is returned without a value.
						    bytes = null;
						} catch (IOException ie) {
						    bytes = null;
						} finally {
						    try { if (is != null) { is.close(); }} catch (Exception ingore) {}
						}
						attributeValueXML = bytes;
					} else if (attributeValueType.equals("number")) {
						attributeValueNumber = resultSet.getFloat(4);
					}
				}
				
				// The version is read for every type; getInt gives 0 for SQL null, and 0 is then
				// treated as unset below.
				attributeVersion = resultSet.getInt(7);
				if (attributeKey != null) {
					attribute.setAttributeKey(attributeKey);
					log.info("AttributeTable = > attributeKey "
							+ attributeKey);
				}
				
				if (attributeIdentifier != null) {
					attribute.setAttributeName(attributeIdentifier);
					log.info("AttributeTable = > attributeIdentifier "
							+ attributeIdentifier);
				}
				
				if (attributeValueType != null) {
					attribute.setAttributeValueType(new AttributeValueType(attributeValueType));
					log.info("AttributeTable = > attributeValueType = "
							+ attributeValueType);
				}
				
				// Only one of the three value variables can be set, since each came from its own
				// branch; this chain turns it back into the string form insert took. A stored
				// number of 0 leaves the value unset, and a stored 3 comes back as "3.0", not "3".
				if (attributeValueString != null) {
					attribute.setAttributeValue(attributeValueString);
					log.info("AttributeTable = > attributeValue = "
							+ attributeValueString);
				} else if (attributeValueXML != null) {
					attribute.setAttributeValue(new String(attributeValueXML));
					log.info("AttributeTable = > attributeValue = "
							+ new String(attributeValueXML));
				} else if (attributeValueNumber != 0) {
					attribute.setAttributeValue(new Float(attributeValueNumber).toString());
					log.info("AttributeTable = > attributeValue = "
							+ attributeValueNumber);
				}
				
				if (attributeVersion != 0) {
					attribute.setAttributeVersion(attributeVersion);
					log.info("AttributeTable => attributeVersion = "
							+ attributeVersion);
				}
			}
		} finally {
			try {
				resultSet.close();
			} catch (Exception ignore) {
			}
			try {
				statement.close();
			} catch (Exception ignore) {
			}
		}
		return attribute;
	}
	
	
	/**
	 * The test function
	 */
	public static void main (String[] args) throws Exception {
		// Enables juddi's pooled connections before one is acquired; the four properties give the
		// JDBC driver, URL, user and password under the keys below and are passed to
		// ConnectionManager.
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
			 // test runs its own transaction; the connection is closed here whether it succeeds or
			 // throws.
			 test(conn);
		 } finally {
			 if (conn != null) {
				 conn.close();
			 }
		 }
	 }
	
	/**
	 * Runs insert and then select on one connection in one transaction, logs what was read back,
	 * then writes a lease, a category entry and a service link under the same attribute key before
	 * committing.
	 */
	public static void test(Connection connection) throws Exception {
		Transaction txn = new Transaction();
		UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();
		if (connection != null) {
			try {
				txn.begin(connection);    
				/** Testing function of the insert method */
				String[] keys = uuidgen.uuidgen(4);
				Attribute attribute = new Attribute();
				String attribute_key = keys[0];
				attribute.setAttributeKey(attribute_key);
				attribute.setServiceKey("5FA9EF00-5229-11DA-AF00-A16090B517E0");
				attribute.setAttributeName("cpu_deneme");
				attribute.setAttributeValueType(new AttributeValueType("number"));
				// Type "number" with value "3" exercises the float path, so the select below
				// should log the value "3.0".
				attribute.setAttributeValue("3");
				
				AttributeTable.insert(attribute, connection);
				
				// select runs on the same connection inside the open transaction, so it sees the
				// row just inserted before commit.
				Attribute result_attribute = AttributeTable.select(attribute.getAttributeKey(),connection);
				
				log.info("result_attribute key = " + result_attribute.getAttributeKey());
				log.info("name = " + result_attribute.getAttributeName());
				// If no row were found, result_attribute would be null and these calls would
				// throw, ending in the catch below.
				log.info("type = " + result_attribute.getAttributeValueType().getAttributeValueType());
				log.info("value = " + result_attribute.getAttributeValue());
				log.info("version = " + result_attribute.getAttributeVersion());
				
				/** Adding the lease for the attribute */
				Lease lease = new Lease();
				lease.setObjectKey(attribute_key);
				lease.setIsInfinite("false");
				lease.setLeaseTimeOut("1000");
				
				LeaseTable.insertObjectLease(lease,connection);
				
				/** Creating a categoryBag for the attribute */
				Vector keyRefs = new Vector();
				KeyedReference keyRef = new KeyedReference();
				keyRef.setKeyName("propertyType");
				keyRef.setKeyValue("QOS");
				
				keyRefs.add(keyRef);
				
				AttributeCategoryTable.insert(attribute.getAttributeKey(),keyRefs,connection);
				
				ServiceAttributeTable.insert(attribute,connection);
				
				// commit is reached only when every write above succeeded; any exception goes to
				// the catch, which prints it and returns normally.
				txn.commit();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
}
