package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeValueType;
import cgl.fthpis.datatype.lease.Lease;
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

/**
 * Implements database operations needed to persist data for the Attribute class
 */
public class ServiceAttributeTable {

    /**
     * SQL statment, used to insert new SERVICE_PROPERTY row
     * A property is just referred by keys.
     * A property can not exist alone.
     */
    static String insertSQL = null;
    
    /**
     * SQL statment, used to delete an existing SERVICE_PROPERTY row
     */
    static String deleteSQL = null;
      
    /**
     * SQL statment, used to select SERVICE_PROPERTY rows for a given PROPERTY_KEY.  
     */
    static String selectSQL = null;
 
    /**
     * SQL statment, used to select SERVICE_PROPERTY rows for a given SERVICE_KEY.  
     */
    static String selectByServiceKeySQL = null;
    
    /**
     * SQL statment, used to delete all SERVICE_PROPERTY rows for a given SERVICE_KEY.  
     */
    static String deleteByServiceKeySQL = null;
    
    static String verifyOwnershipSQL = null;
    
    private static Log log = LogFactory.getLog(ServiceAttributeTable.class);
    /**
     * Static one time initialization of all SQL statements.
     */ 
    static {
        // Each fragment ends with the space the next one needs, since the pieces are joined with
        // no separator; without it "SERVICE_PROPERTY " + "WHERE" would run together as
        // SERVICE_PROPERTYWHERE. The StringBuffer sizes are only starting capacities and grow as
        // needed.
        StringBuffer sql = null;
    
        sql = new StringBuffer(100);
        sql.append("INSERT INTO SERVICE_PROPERTY (");
        sql.append("SERVICE_KEY,");
        sql.append("PROPERTY_KEY,");
		sql.append("LAST_UPDATE) ");
		sql.append("VALUES (?,?,?)");
        
        insertSQL = sql.toString();
        
        sql = new StringBuffer(100);
        sql.append("DELETE FROM SERVICE_PROPERTY ");
        sql.append("WHERE PROPERTY_KEY=?");
        
        deleteSQL = sql.toString();

        sql = new StringBuffer(100);
        sql.append("SELECT ");
        sql.append("SERVICE_KEY ");
        sql.append("FROM SERVICE_PROPERTY ");
        sql.append("WHERE PROPERTY_KEY=?");
        
        selectSQL = sql.toString();
        
        sql = new StringBuffer(200);
        sql.append("SELECT ");
        sql.append("PROPERTY_KEY ");
        sql.append("FROM SERVICE_PROPERTY ");
        sql.append("WHERE SERVICE_KEY=?");
        
        selectByServiceKeySQL = sql.toString();
       
        sql = new StringBuffer(100);
        sql.append("DELETE FROM SERVICE_PROPERTY ");
        sql.append("WHERE SERVICE_KEY=?");
        
        deleteByServiceKeySQL = sql.toString();
		
		sql = new StringBuffer(200);
		sql.append("SELECT ");
		sql.append("* ");
		// Only whether a row exists is used, so the * column list has no effect on the result. A
		// row exists only when the property key belongs to a service whose PUBLISHER_ID matches.
		sql.append("FROM BUSINESS_SERVICE e, SERVICE_PROPERTY s ");
        sql.append("WHERE e.SERVICE_KEY = s.SERVICE_KEY ");
        sql.append("AND s.PROPERTY_KEY=? ");
        sql.append("AND e.PUBLISHER_ID=?");
		
		verifyOwnershipSQL = sql.toString();
    }          

    /**
     * Assigns properties of the <code>Attribute</code> object to the
     * corresponding parameters of <code>PreparedStatement</code>
     * then executes SQL insert statement.
     *
     * @param attribute <code>Attribute</code> 
     * which is going to be added.
     *
     * @throws SQLException
     */
    public static void insert(Attribute attribute, Connection connection)
		throws SQLException {
    
// Both getServiceKey() and getAttributeKey() must be non-null, or toString() throws
// NullPointerException before anything is written. Only the two keys and a timestamp are stored in
// this table.
log.info("cgl.fthpis.datastore.jdbc.SessionService.insert() function called.");    
        PreparedStatement stmt = null;

        // LAST_UPDATE comes from the JVM clock, not the database clock. The same value is bound
        // and logged.
        Timestamp ts  = new Timestamp(System.currentTimeMillis());
        try {
            stmt = connection.prepareStatement(insertSQL);
            stmt.setString(1,attribute.getServiceKey().toString());
            stmt.setString(2,attribute.getAttributeKey().toString());
			stmt.setTimestamp(3,ts);
			
			log.debug("insert into " + "SERVICE_PROPERTY table:" +
			            "\n\n\t" + insertSQL + 
			            "\n\t SERVICE_KEY="+ attribute.getServiceKey().toString()+
			            "\n\t PROPERTY_KEY="+ attribute.getAttributeKey().toString() +
			            "\n\t LAST_UPDATE="+ ts.getTime() +                       
			            "\n");
                        
            stmt.executeUpdate();
        } finally {
            // Close failures are swallowed so they never hide the exception from the try block.
            // This includes the NullPointerException when prepareStatement failed and stmt is
            // still null.
            try {stmt.close();} catch (Exception e) {}
        }
    }
    
    /**
     * Assigns parameters of this method to the corresponding
     * parameters of <code>PrepareStatement</code>.<br> 
     * Executes properly configured SQL delete statement.
     *
     * @param   attributeKey rows with 
     * this property key will be deleted.
     *
     * @throws SQLException
     */
    public static void delete(String attributeKey,Connection connection)
		throws SQLException {
		
        PreparedStatement stmt = null;

        try {
            stmt = connection.prepareStatement(deleteSQL);
            // A null key throws NullPointerException here. Every row with this PROPERTY_KEY is
            // removed, and matching no rows is not an error.
            stmt.setString(1,attributeKey.toString());
			log.debug("delete from " + "SERVICE_PROPERTY table:" +
			            "\n\n\t" + deleteSQL + 
			            "\n\t PROPERTY_KEY="+ attributeKey.toString() +
			            "\n");            
            stmt.executeUpdate();
        } finally {
            try {stmt.close();} catch (Exception e) {}
        }
    }
    
    /**
     * Assigns parameter of this methos to the corresponding
     * parameter of the <code>PreparedStatement</code>.<br>
     * Executes properly configured SQL select statement and 
     * returns the result.
     *
     * @param attributeKey property 
     * key value.
     *
     * @return <code>Vector</code> with the service key 
     * stored for the given property key
     *
     * @throws SQLException
     */
    public static Vector select(String attributeKey,Connection connection)
		throws SQLException {
      
    	// An empty Vector, never null, is returned when no row matches.
    	Vector service_vector = new Vector();
       
        Attribute attribute = null;
        PreparedStatement stmt = null;
        
        ResultSet rs = null;

        try {
            stmt = connection.prepareStatement(selectSQL);
            stmt.setString(1,attributeKey.toString());
			log.debug("select from " + "SERVICE_PROPERTY table:" +
			            "\n\n\t" + selectSQL + 
			            "\n\t PROPERTY_KEY="+ attributeKey.toString() +
			            "\n");             
            
            rs = stmt.executeQuery();
            
            // Only the first row is read, so the Vector holds at most one service key even if
            // several rows share the property key.
            if (rs.next()) {
            	service_vector.add(rs.getString(1));                
            } 
        } finally {
            
            // The ResultSet is closed before its statement. A null rs after a failed query is
            // absorbed by the catch.
            try {rs.close();} catch (Exception e) {}
            try {stmt.close();} catch (Exception e) {}
        }
        return service_vector;
    }
    
    /**
     * Assigns parameter of this methos to the corresponding
     * parameter of the <code>PreparedStatement</code>.<br> 
     * Executes properly configured SQL delet statement.
     *
     * @param   serviceKey <code>Attribute</code> 
	 * rows related to this key will be deleted.
     *
     * @throws SQLException
     */
    public static void deleteByServiceKey(String serviceKey,Connection connection)
		throws SQLException {
			
        PreparedStatement stmt = null;
       
        try {
            stmt = connection.prepareStatement(deleteByServiceKeySQL);
            stmt.setString(1,serviceKey.toString());
			log.debug("delet from the " + "SERVICE_PROPERTY table:" +
			            "\n\n\t" + deleteByServiceKeySQL + 
			            "\n\t SERVICE_KEY="+ serviceKey.toString() +
			            "\n");  
            stmt.executeUpdate();
        } finally {
            try {stmt.close();} catch (Exception e) {}
        }
    }

    /**
     * Assigns parameter of this methos to the corresponding
     * parameter of the <code>PreparedStatement</code>.<br>  
     * Executes properly configured SQL select statement and 
     * returns the result.
     *
     * @param serviceKey service 
	 * key value.
     *
     * @return <code>Vector</code> with 
     * <code>Attribute</code> object(s)
     *
     * @throws SQLException
     */
    public static Vector selectByServiceKey(String serviceKey,Connection connection)
		throws SQLException {

        Vector attributeList     = new Vector();
        PreparedStatement stmt = null;
        ResultSet rs  = null;

        try {
            stmt = connection.prepareStatement(selectByServiceKeySQL);
            stmt.setString(1,serviceKey.toString());
			log.debug("select from " + "SERVICE_PROPERTY table:" +
			            "\n\n\t" + selectByServiceKeySQL + 
			            "\n\t SERVICE_KEY="+ serviceKey.toString() +
			            "\n");            
            
            rs = stmt.executeQuery();
            
            // Rows come back in no set order because the query has no ORDER BY. Each Attribute
            // gets only its service and attribute keys; its other fields keep their defaults.
            while (rs.next()) {
                Attribute attribute = new Attribute();
                attribute.setServiceKey(serviceKey);
                attribute.setAttributeKey(rs.getString(1));
                attributeList.addElement(attribute);
            } 
        } finally {
            try {rs.close();} catch (Exception e) {}
            try {stmt.close();} catch (Exception e) {}
        }		
        return attributeList;
    }
	
	public static boolean verifyOwnership(String attributeKey, String publisherID, Connection connection)
		throws SQLException {
	
		// A null argument returns false without touching the database.
		if ( attributeKey == null || publisherID == null ) {
			return false;
		}
		
		boolean isOwned = false;
		PreparedStatement stmt = null;
		ResultSet rs  = null;

		try {
			stmt = connection.prepareStatement(verifyOwnershipSQL);
			// The first argument fills s.PROPERTY_KEY and the second fills e.PUBLISHER_ID, in the
			// order of the placeholders in verifyOwnershipSQL.
			stmt.setString(1,attributeKey);
			stmt.setString(2,publisherID);
			log.debug("checking ownership of " + "SERVICE_PROPERTY:" +
			            "\n\n\t" + verifyOwnershipSQL + 
			            "\n\t PROPERTY_KEY="+ attributeKey +
						"\n\t PUBLISHER_ID="+ publisherID +
			            "\n");  
			rs = stmt.executeQuery();
			
			// One matching row is enough to report ownership, so the loop stops at the first.
			while (rs.next()) {
				isOwned = true;
				break;
			} 
			
		} finally {
			try {rs.close();} catch (Exception e) {}
			try {stmt.close();} catch (Exception e) {}
		}
		
		return isOwned;
	}

    /**
     * Test, test: this method is for testing only.
     */
    public static void main(String args[]) throws Exception {
        
        // The pool setting is applied before the connection is acquired.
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

        props.setProperty(JDBC_DRIVER_KEY,
            DEFAULT_JDBC_DRIVER);
        props.setProperty(JDBC_URL_KEY,
            DEFAULT_JDBC_URL);
        props.setProperty(JDBC_USERNAME_KEY,
            DEFAULT_JDBC_USERNAME);
        props.setProperty(JDBC_PASSWORD_KEY,
            DEFAULT_JDBC_PASSWORD);
        
        Connection conn = null;
        try{
        	// The connection is closed in finally even when test() throws.
        	conn = ConnectionManager.aquireConnection(props);
            test(conn);
        } finally{
        	if(conn != null){
        		conn.close();
        	}
        }    	  	
    }

    public static void test(Connection connection) throws Exception {

        Transaction txn = new Transaction();
        UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();

        // With a null connection nothing runs and no exception is raised.
        if (connection != null) {
            try {
            	// The first generated value is discarded; only the second becomes the attribute
            	// key.
            	uuidgen.uuidgen();
				String attributeKey = uuidgen.uuidgen();
                
				// Insert, select and delete share one transaction, so they commit or roll back
				// together.
				txn.begin(connection);
				
				Attribute attribute = new Attribute();
				attribute.setAttributeKey(attributeKey);
				attribute.setServiceKey("77E88540-3A9B-11DA-8540-B3035B263F99");
				attribute.setAttributeName("cpu_deneme");
				attribute.setAttributeValueType(new AttributeValueType("number"));
				attribute.setAttributeValue("3");
				
				// set attribute's lease time_out value.
				Lease lease = new Lease();
				lease.setIsInfinite("false");
				lease.setLeaseTimeOut("10000000000000000");
				attribute.setLease(lease);
				
				
				// Name, value type, value and lease are set above but not written by insert(),
				// which stores only the keys and a timestamp.
				insert(attribute,connection);
				
				Vector service_key_vector = select(attributeKey,connection);				
				Iterator iter = service_key_vector.iterator();
				while(iter.hasNext()){
					String item = (String) iter.next();
					if(item != null)
					log.info("service key = " + item);					
				}
				
				// Deleting before commit means the committed net effect leaves no SERVICE_PROPERTY
				// row behind.
				delete(attributeKey,connection);
                
                txn.commit();
            } catch (Exception ex) {
                try {
                    // A failed rollback is only printed, and the original exception is still
                    // rethrown.
                    txn.rollback();
                } catch (SQLException sqlex) {
                    sqlex.printStackTrace();
                }
                throw ex;
            }
        }
    }    
}
