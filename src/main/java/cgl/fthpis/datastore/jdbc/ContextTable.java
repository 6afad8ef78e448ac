/*
 * Stores and loads Attribute records in the CONTEXT_ENTITY table through a Connection supplied by
 * the caller. The static block builds the SQL strings once, and every method reuses them. insert
 * turns the group and others access infos into the text "ReadWrite", "Read" or null, and stores
 * the value as a byte BLOB. select reverses that mapping and also pulls the group's publisher IDs
 * from ContextPublisherTable on the same connection. None of these methods commits or closes the
 * connection, so the caller owns the transaction; test shows the begin, insert, select, commit
 * order.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeAccessInfo;
import cgl.fthpis.datatype.attribute.AttributeAccessInfos;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.sequencer.uuidgen.UUIDGen;
import cgl.sequencer.uuidgen.UUIDGenFactory;
import cgl.util.MyByteBlob;
import cgl.util.jdbc.ConnectionManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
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

public class ContextTable {

    /**
     * Shared logger; each method logs its SQL and bound values at info level before running it.
     */
    private static Log log = LogFactory.getLog(ContextTable.class);

    static String insertSQL = null;
    static String selectSQL = null;
    static String deleteByContextKeySQL  = null;
    static String verifyOwnershipSQL = null;

    static {
	StringBuffer sql = null;


	//
	// this is used by save_context
	//
	sql = new StringBuffer(150);
	// Eight columns, bound by position 1 to 8 in insert(); the setXxx indices there must follow
	// this column order.
	sql.append("INSERT INTO CONTEXT_ENTITY (");
	sql.append("CONTEXT_KEY,");
	sql.append("CONTEXTTYPE,");
	sql.append("OWNER_PUBLISHERID,");
	sql.append("OWNER_AUTH_INFO,");
	sql.append("GROUP_AUTH_INFO,");
	sql.append("OTHERS_AUTH_INFO,");
	sql.append("CONTEXTVALUEXML,");
	sql.append("CONTEXTVERSION) ");
	sql.append("VALUES (?,?,?,?,?,?,?,?)");
	insertSQL = sql.toString();

	//
	// this is used by get_contextDetail
	//
	sql = new StringBuffer(100);
	// CONTEXT_KEY is not selected, so column 1 is CONTEXTTYPE and select() reads indices 2
	// (OWNER_PUBLISHERID) through 7 (CONTEXTVERSION); adding or reordering columns here shifts
	// every index there.
	sql.append("SELECT ");
	sql.append("CONTEXTTYPE,");
	sql.append("OWNER_PUBLISHERID,");
	sql.append("OWNER_AUTH_INFO,");
	sql.append("GROUP_AUTH_INFO,");
	sql.append("OTHERS_AUTH_INFO,");
	sql.append("CONTEXTVALUEXML,");
	sql.append("CONTEXTVERSION ");
	sql.append("FROM CONTEXT_ENTITY ");
	sql.append("WHERE CONTEXT_KEY = ? ");
	selectSQL = sql.toString();

	//
	// this is used by delete_contextDetail
	//
	sql = new StringBuffer(100);
	// Removes every row with the key, however many there are; deleteByContextKey logs the count.
	sql.append("DELETE FROM CONTEXT_ENTITY ");
	sql.append("WHERE CONTEXT_KEY = ?");
	deleteByContextKeySQL = sql.toString();
      
    }


    /**
     * Saves a context attribute and its version to the database.
     *
     * @param context
     * @param connection
     */
    public static void insert(cgl.fthpis.datatype.attribute.Attribute context, Connection connection) throws SQLException {
	log.info("cgl.fthpis.datastore.jdbc.ContextTable.insert() function called.");

	PreparedStatement statement = null; 
	try {
	    // 
	    // generate assuming values and types that need to be inserted into DB
	    //
	    String publisher_id = null;
	    // Owner access is written as "ReadWrite" whatever the attribute's owner info says, since
	    // insert never reads it; select grants the owner read and read/write whenever this column
	    // is non-null.
	    String owner_auth_info = "ReadWrite";
	    String group_auth_info = null;
	    String others_auth_info = null;
	    String context_value_xml = null;
	    Blob context_value_blob = null;
	    int context_version = 0;

	    cgl.fthpis.datatype.attribute.AttributeAccessInfos access_infos = context.getAttributeAccessRightInfos();
	    if (access_infos != null) {
		// retrieve group access type information
		cgl.fthpis.datatype.attribute.AttributeAccessInfo group_access_info = access_infos.getGroupAttributeAccessInfo();
		// Read/write wins over read, so an info with both flags set is stored as "ReadWrite"; one
		// with neither flag stays null, and select then leaves that info's flags unset.
		if (group_access_info != null) {
			if ( group_access_info.isReadWriteOK() )
			    group_auth_info = "ReadWrite";
			else if ( group_access_info.isReadOK() )
			    group_auth_info = "Read";
		}
		    
		// retrieve others access type information
		cgl.fthpis.datatype.attribute.AttributeAccessInfo others_access_info = access_infos.getOthersAttributeAccessInfo();
		if (others_access_info != null) {
		    if ( others_access_info.isReadWriteOK() )
			others_auth_info = "ReadWrite";
		    else if ( others_access_info.isReadOK() )
			others_auth_info = "Read";
		}
	    }

	    log.info("debug point - 1");

	    // The version is narrowed to int by the cast; a version of 0 is stored as 0 either way.
	    int attributeversion = (int) context.getAttributeVersion();
	    if (attributeversion != 0)
		context_version = attributeversion;

	    log.info("debug point - 2");
	    //
	    // create BLOB and set its value
	    //
	    String contextValue = context.getAttributeValue();
	    // A null value leaves the blob null, so setBlob binds SQL NULL for CONTEXTVALUEXML.
	    if (contextValue != null) {
		context_value_xml = contextValue;
		// create BLOB and set its value
		byte[] bytearray = context_value_xml.getBytes();
		context_value_blob = new MyByteBlob(bytearray);
		log.info("length = " + context_value_blob.length());
	    }

	    //
	    // debug info
	    //
	    log.info(new StringBuffer()
		    .append("insert into CONTEXT_ENTITY table:\n")
		    .append("\n\t")
		    .append(insertSQL)
		    .append("\n\t CONTEXTKEY=")
		    .append(context.getAttributeKey())
		    .append("\n\t CONTEXTTYPE=")
		    .append((Object) null)
		    .append("\n\t OWNER_PUBLISHERID=")
		    .append(publisher_id)
		    .append("\n\t OWNER_AUTH_INFO=")
		    .append(owner_auth_info)
		    .append("\n\t GROUP_AUTH_INFO=")
		    .append(group_auth_info)
		    .append("\n\t OTHERS_AUTH_INFO=")
		    .append(others_auth_info)
		    .append("\n\t CONTEXTVALUEXML=")
		    .append(context_value_blob)
		    .append("\n")
		    .toString());

	    // Bound in insertSQL column order: key, CONTEXTTYPE (always null), publisher id (null
	    // here), the three access strings, the value blob and the version.
	    statement = connection.prepareStatement(insertSQL);
	    statement.setString(1, context.getAttributeKey());
	    statement.setString(2, null);
	    statement.setString(3, publisher_id);
	    statement.setString(4, owner_auth_info);
	    statement.setString(5, group_auth_info);
	    statement.setString(6, others_auth_info);
	    statement.setBlob(7, context_value_blob);
	    statement.setInt(8, context_version);

	    //
	    // execute the SQL
	    //
	    statement.executeUpdate();

	} finally {
	    // Runs on success and failure; if prepareStatement threw, statement is null and the
	    // NullPointerException from close is caught here, so the original SQLException still
	    // propagates.
	    try { statement.close(); } catch (Exception ignore) { ignore.printStackTrace();}
	}
    }


    /**
     *
     * @param contextKey
     * @param connection
     */
    public static void deleteByContextKey(String contextKey, Connection connection) throws SQLException {
	PreparedStatement statement = null;
	// Zero rows matched is not an error: returnCode stays 0 and the method returns normally.
	int returnCode = 0;
	try {
	    statement = connection.prepareStatement(deleteByContextKeySQL);
	    statement.setString(1, contextKey);

	    //
	    // debug info
	    //
	    log.info(new StringBuffer()
		    .append("delete from CONTEXT_ENTITY table:\n")
		    .append("\n\t")
		    .append(deleteByContextKeySQL)
		    .append("\n\t CONTEXT_KEY=")
		    .append(contextKey)
		    .append("\n")
		    .toString());

	    // executeUpdate returns the number of rows removed.
	    returnCode = statement.executeUpdate();
	    log.info("delete was successful, rows deleted=" + returnCode);

	    log.info("delete was successful, rows deleted=" + returnCode);
	} finally {
	    // Close failures are ignored without logging.
	    try { statement.close(); } catch (Exception ignore) {}
	}
    }


    /**
     * Looks up a cgl.fthpis.datatype.attribute.Attribute by contextKey
     
     * @param contextKey
     * @param connection
     * @return Attribute
     */
    public static cgl.fthpis.datatype.attribute.Attribute select(String contextKey, Connection connection) throws SQLException {
    	// Stays null when no row matches the key; test() checks for null to detect that case.
    	cgl.fthpis.datatype.attribute.Attribute context = null;
    	PreparedStatement statement = null; 
    	ResultSet resultSet = null;
	
    	try {
    	    statement = connection.prepareStatement(selectSQL);
    	    // contextKey must be non-null, because toString() would throw NullPointerException
    	    // before any query runs.
    	    statement.setString(1,contextKey.toString());
    	    
    	    //
    	    // debug info
    	    //
    	    log.info(new StringBuffer()
    		     .append("select from CONTEXT_ENTITY table:\n")
    		     .append("\n\t")
    		     .append(selectSQL)
    		     .append("\n\t CONTEXT_KEY=")
    		     .append(contextKey.toString())
    		     .append("\n")
    		     .toString());
    	    
    	    //
    	    // execute query
    	    //
    	    resultSet = statement.executeQuery();
    	    
    	    //
    	    // typically there should be only 1 returned record based on the KEY
    	    //
    	    if (resultSet.next()) {
    		
    		// Only the first row is read; any further rows with the same key are ignored.
    		context = new cgl.fthpis.datatype.attribute.Attribute();
    		
    		String publisherID = resultSet.getString(2);
    		String owner_auth_info = resultSet.getString(3);
    		String group_auth_info = resultSet.getString(4);
    		String others_auth_info = resultSet.getString(5);
    		String context_value_string = null;
    		// Index 6 is CONTEXTVALUEXML in selectSQL.
    		Blob contextValueBlob = resultSet.getBlob(6);
    		/* reading from Blob type */
    		InputStream is = null;
    		byte[] bytes = null;
    		if (contextValueBlob != null) {
    		try { 
    		    is = contextValueBlob.getBinaryStream();
    		    // The blob length is cast to int, and the buffer is read until it is full. If
    		    // reading fails, bytes stays null and the attribute is returned without a value
    		    // rather than failing the lookup.
    		    bytes = new byte[(int)contextValueBlob.length()];
    		    // readFully throws EOFException, an IOException, if the stream ends before the
    		    // array is full, so a short blob also takes the IOException path.
    		    new DataInputStream(is).readFully( bytes );
    		} catch (SQLException se) {
    		    bytes = null;
    		} catch (IOException ie) {
    		    bytes = null;
    		} finally {
    		    try {
    			// Close errors are swallowed, and bytes that were already read are kept.
    			if (is != null) is.close();
    		    }
    		    catch(Exception exc) {
			
    		    }
    		}
    		}
    		if (bytes != null)
    		    context_value_string = new String(bytes);
    		// A SQL NULL version reads as 0 from getInt, and 0 is never set on the attribute
    		// below.
    		int contextVersion = resultSet.getInt(7);
		
    		// set attributeKey
    		if (contextKey!= null) {
    		    // The key comes from the argument rather than the row, because selectSQL does not
    		    // return CONTEXT_KEY.
    		    context.setAttributeKey(contextKey);
    		    log.info("ContextTable = > contextKey " + contextKey );
    		}
		
    		// set access info - owner/group/others 
    		// the owner always gets read/write access
    		if (owner_auth_info != null) {
    		    // Access infos are built only when OWNER_AUTH_INFO is non-null; insert always
    		    // writes "ReadWrite" there, so a row written by insert always comes back with all
    		    // three infos.
    		    cgl.fthpis.datatype.attribute.AttributeAccessInfos infos = new cgl.fthpis.datatype.attribute.AttributeAccessInfos();
    		    cgl.fthpis.datatype.attribute.AttributeAccessInfo owner_info = new cgl.fthpis.datatype.attribute.AttributeAccessInfo();
    		    owner_info.setReadOK(true);
    		    owner_info.setisReadWriteOK(true);
    		    cgl.fthpis.datatype.attribute.AttributeAccessInfo group_info = new cgl.fthpis.datatype.attribute.AttributeAccessInfo();
    		    // Publisher IDs are fetched only when group access was recorded, through a second
    		    // query on the same connection.
    		    if (group_auth_info != null) {
    			// select a list of publisherID from ContextPublisherTable, then get a list of PublisherID, 
    			Vector vector  = ContextPublisherTable.selectByContextKey(contextKey, connection);
    			// and then set these IDs into attribute
    			group_info.setPublisherIDVector(vector);
    			// Any text other than the two literals still attaches the publisher vector but
    			// leaves the group flags unset.
    			if (group_auth_info.equals("ReadWrite")) {
    			    group_info.setReadOK(true);
    			    group_info.setisReadWriteOK(true);
    			} else if (group_auth_info.equals("Read")) {
    			    group_info.setReadOK(true);
    			    group_info.setisReadWriteOK(false);
    			}
    		    }
		    
    		    cgl.fthpis.datatype.attribute.AttributeAccessInfo others_info = new cgl.fthpis.datatype.attribute.AttributeAccessInfo();
    		    // Putting the literal first handles a null others_auth_info without a separate
    		    // null check.
    		    if ("ReadWrite".equals(others_auth_info)) {
    			others_info.setReadOK(true);
    			others_info.setisReadWriteOK(true);
    		    } else if ("Read".equals(others_auth_info)) {
    			others_info.setReadOK(true);
    			others_info.setisReadWriteOK(false);
    		    }
    		    infos.setOwnerAttributeAccessInfo(owner_info);
    		    infos.setGroupAttributeAccessInfo(group_info);
    		    infos.setOthersAttributeAccessInfo(others_info);
		    
    		    context.setAttributeAccessRightInfos(infos);
    		    log.info("ContextTable = > owner_auth_info = " + owner_auth_info );
		    
    		}
		
    		// A NULL or unreadable blob leaves the attribute's value unset.
    		if (context_value_string !=null) {
    		    context.setAttributeValue(context_value_string);
    		    log.info("ContextTable = > context_value_string = " + context_value_string );
    		}

    		if (contextVersion != 0) {
    		    context.setAttributeVersion(contextVersion);
    		    log.info("ContextTable => version = " + contextVersion );
    		}
    		
    	    }		
    	} finally {
    	    try { resultSet.close(); } catch (Exception ignore) {}
    	    try { statement.close(); } catch (Exception ignore) {}
    	}

	return(context);
    }

    public static void main( String[] args ) throws Exception {

	    // Set through jUDDI's Config before any connection is acquired.
	    Config.setStringProperty("juddi.useConnectionPool", "true");

	    Properties props = new Properties();
	    String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver";
	    String JDBC_URL_KEY = "cgl.fthpis.jdbcURL";
	    String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
	    String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";

	    // put your DB information or read from DataTypeStore config file !
	    String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver";
	    String DEFAULT_JDBC_URL = "jdbc:mysql://db.example:3306/cgl_uddi";
	    String DEFAULT_JDBC_USERNAME = "uddi_user";
	    String DEFAULT_JDBC_PASSWORD = "changeIt";

	    // Every key gets its hard-coded default; nothing is read from a file or from args.
	    props.setProperty(JDBC_DRIVER_KEY, DEFAULT_JDBC_DRIVER);
	    props.setProperty(JDBC_URL_KEY, DEFAULT_JDBC_URL);
	    props.setProperty(JDBC_USERNAME_KEY, DEFAULT_JDBC_USERNAME);
	    props.setProperty(JDBC_PASSWORD_KEY, DEFAULT_JDBC_PASSWORD);


	    Connection conn = null;
	    try {	    	    	
		    // The method name is spelled as ConnectionManager declares it.
		    conn = ConnectionManager.aquireConnection(props);
		    test(conn);
	    } finally {
	    	// The connection is closed whether test returns or throws; test itself catches and
	    	// prints its own exceptions.
	    	if (conn != null) conn.close();
	    }
    }

    public static void test(Connection connection) throws Exception {

    	// begin is called before the inserts and commit after the read-back, so the select sees
    	// the new row inside the same transaction.
    	Transaction txn = new Transaction();
	UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();

    	if (connection != null) {
	    try {
		// ------------------------------
		// generate UUID for entity key
		// ------------------------------
                String[] keys = uuidgen.uuidgen(4);

                cgl.fthpis.datatype.attribute.AttributeBag contextBag = new cgl.fthpis.datatype.attribute.AttributeBag();

		// No owner info is set, yet insert still stores "ReadWrite", so the read-back shows owner
		// read and read/write as true.
		cgl.fthpis.datatype.attribute.Attribute context = new cgl.fthpis.datatype.attribute.Attribute(); 
		context.setAttributeKey(keys[0]);
		cgl.fthpis.datatype.attribute.AttributeAccessInfos infos = new cgl.fthpis.datatype.attribute.AttributeAccessInfos();

		cgl.fthpis.datatype.attribute.AttributeAccessInfo group_info = new cgl.fthpis.datatype.attribute.AttributeAccessInfo();
		
		Vector publisher_vec = new Vector();
		// Group read-only is stored as "Read", which makes select query ContextPublisherTable for
		// this key.
		group_info.setReadOK(true);
		group_info.setisReadWriteOK(false);
		
		infos.setGroupAttributeAccessInfo(group_info);
		
		// Others with both flags set is stored as "ReadWrite".
		cgl.fthpis.datatype.attribute.AttributeAccessInfo others_info = new cgl.fthpis.datatype.attribute.AttributeAccessInfo();
		others_info.setReadOK(true);
		others_info.setisReadWriteOK(true);
		infos.setOthersAttributeAccessInfo(others_info);
               
		context.setAttributeAccessRightInfos(infos);
		// "3" becomes a one-byte blob in ASCII-compatible charsets, so insert logs "length = 1".
		context.setAttributeValue("3");
		
		contextBag.addAttribute(context);

		txn.begin(connection);
		
		// The bag holds only this one attribute, so the loop runs a single insert.
		Iterator iter = contextBag.getAttributeVector().iterator();
		while (iter.hasNext() ) {
		    cgl.fthpis.datatype.attribute.Attribute item = (cgl.fthpis.datatype.attribute.Attribute) iter.next();
		    ContextTable.insert(item, connection);
		}
		
		// Expected read-back: owner true/true, group true/false, others true/true, value "3"; the
		// version is 0 and is not set on the attribute.
		context = ContextTable.select(keys[0], connection);
		if ( context != null) {

		    // get context key
		    log.info("context key = " + context.getAttributeKey());
		    
		    // get user auth info
		    cgl.fthpis.datatype.attribute.AttributeAccessInfos access_infos = context.getAttributeAccessRightInfos();
		    if (access_infos != null) {
		    	if (access_infos.getOwnerAttributeAccessInfo() != null) {
		    	    System.out.println("owner read = " + access_infos.getOwnerAttributeAccessInfo().isReadOK());
		    	    System.out.println("owner read/write = " + access_infos.getOwnerAttributeAccessInfo().isReadWriteOK());
		    	}
		    	if (access_infos.getGroupAttributeAccessInfo() != null) {
		    	    System.out.println("group read = " + access_infos.getGroupAttributeAccessInfo().isReadOK());
		    	    System.out.println("group read/write = " + access_infos.getGroupAttributeAccessInfo().isReadWriteOK());
		    	}
		    	if (access_infos.getOthersAttributeAccessInfo() != null) {
		    	    System.out.println("others read = " + access_infos.getOthersAttributeAccessInfo().isReadOK());
		    	    System.out.println("others read/write = " + access_infos.getOthersAttributeAccessInfo().isReadWriteOK());
		    	}
		    }
		    // get context value
		    log.info("context value = " + context.getAttributeValue());

		    // get context version
		    log.info("context version = " + context.getAttributeVersion());
		}
		
		// Reached only if every step above succeeded; an exception skips the commit and goes to
		// the catch, which just prints it.
		txn.commit();
	    }
	    catch(Exception ex) {
		ex.printStackTrace();
	    }
	}
    }
}
