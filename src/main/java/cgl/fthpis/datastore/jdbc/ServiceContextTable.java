package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.attribute.Attribute;
import cgl.sequencer.uuidgen.UUIDGen;
import cgl.sequencer.uuidgen.UUIDGenFactory;
import cgl.util.jdbc.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * Implements database operations needed to persist data for the ServiceContext class
 */
public class ServiceContextTable {

    /**
     * SQL statment, used to insert new CONTEXT row
     * A context is just referred by its key.
     * A conext can not exist alone.
     */
    static String insertSQL = null;
    
    /**
     * SQL statment, used to delete an existing CONTEXT row
     */
    static String deleteSQL = null;
      
    /**
     * SQL statment, used to select CONTEXT rows.  
     */
    static String selectSQL = null;
 
    /**
     * SQL statment, used to select CONTEXT rows.  
     */
    static String selectByServiceKeySQL = null;
    
    /**
     * SQL statment, used to delete CONTEXT rows.  
     */
    static String deleteByServiceKeySQL = null;
    
    static String verifyOwnershipSQL = null;

	private static Log log = LogFactory.getLog(ServiceContextTable.class);
    /**
     * Static one time initialization of all SQL statements.
     */ 
    static {
        // Each fragment carries its own trailing space because the pieces are joined without
        // separators. The buffer sizes are starting capacities only.
        StringBuffer sql = null;
    
        sql = new StringBuffer(100);
        sql.append("INSERT INTO SERVICE_CONTEXT (");
        sql.append("SERVICE_KEY,");
        sql.append("CONTEXT_KEY,");
        sql.append("LAST_UPDATE) ");
        sql.append("VALUES (?,?,?)");
        
        insertSQL = sql.toString();
        
        sql = new StringBuffer(100);
        sql.append("DELETE FROM SERVICE_CONTEXT ");
        sql.append("WHERE CONTEXT_KEY=?");
        
        deleteSQL = sql.toString();

        sql = new StringBuffer(100);
        sql.append("SELECT ");
        sql.append("SERVICE_KEY ");
        sql.append("FROM SERVICE_CONTEXT ");
        sql.append("WHERE CONTEXT_KEY=?");
        
        selectSQL = sql.toString();
        
        sql = new StringBuffer(200);
        sql.append("SELECT ");
        sql.append("CONTEXT_KEY ");
        sql.append("FROM SERVICE_CONTEXT ");
        sql.append("WHERE SERVICE_KEY=?");
        
        selectByServiceKeySQL = sql.toString();
       
        sql = new StringBuffer(100);
        sql.append("DELETE FROM SERVICE_CONTEXT ");
        sql.append("WHERE SERVICE_KEY=?");
        
        deleteByServiceKeySQL = sql.toString();
    }          

    /**
     * Assigns properties of the <code>ServiceContext</code> object to the
     * corresponding parameters of <code>PrepareStatement</code>
     * then executes SQL insert statement.
     *
     * @param context <code>ServiceContext</code> 
     * which is going to be added.
     *
     * @throws SQLException
     */
    public static void insert(Attribute context, Connection connection)
		throws SQLException {
    
// The Attribute's key is stored in the CONTEXT_KEY column. Both keys must be non-null, or
// toString() throws NullPointerException.
log.info("cgl.fthpis.datastore.jdbc.SessionService.insert() function called.");    
        PreparedStatement stmt = null;

        // LAST_UPDATE is taken from the JVM clock and is the same value that is logged.
        Timestamp ts  = new Timestamp(System.currentTimeMillis());
        try {
            stmt = connection.prepareStatement(insertSQL);
            stmt.setString(1,context.getServiceKey().toString());
            stmt.setString(2,context.getAttributeKey().toString());
			stmt.setTimestamp(3,ts);
			
			log.info("insert into " + "SERVICE_CONTEXT table:" +
			            "\n\n\t" + insertSQL + 
			            "\n\t SERVICE_KEY="+ context.getServiceKey().toString()+
			            "\n\t CONTEXT_KEY="+ context.getAttributeKey().toString() +
			            "\n\t LAST_UPDATE="+ ts.getTime() +                       
			            "\n");
                        
            stmt.executeUpdate();
        } finally {
            // Close errors are swallowed so they cannot mask the try block's exception. This
            // includes a NullPointerException when stmt was never prepared.
            try {stmt.close();} catch (Exception e) {}
        }
    }
    
    /**
     * Assigns parameters of this method to the corresponding
     * parameters of <code>PrepareStatement</code>.<br> 
     * Executes properly configured SQL delete statement.
     *
     * @param   contextKey <code>ServiceContext</code> object with 
     * this key will be deleted.
     *
     * @throws SQLException
     */
    public static void delete(String contextKey,Connection connection)
		throws SQLException {
		
        PreparedStatement stmt = null;

        try {
            stmt = connection.prepareStatement(deleteSQL);
            // A null key throws NullPointerException. All rows with this CONTEXT_KEY are deleted,
            // and zero matches is not an error.
            stmt.setString(1,contextKey.toString());
			log.info("delete from " + "SERVICE_CONTEXT table:" +
			            "\n\n\t" + deleteSQL + 
			            "\n\t CONTEXT_KEY="+ contextKey.toString() +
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
     * @param contextKey <code>ServiceContext</code> 
     * key value.
     *
     * @return <code>ServiceContext</code> with 
     * given <b>ContextKey</b>
     *
     * @throws SQLException
     */
    public static Attribute select(String contextKey,Connection connection)
		throws SQLException {
      
        Attribute context = null;
        PreparedStatement stmt = null;
        
        ResultSet rs = null;

        try {
            stmt = connection.prepareStatement(selectSQL);
            stmt.setString(1,contextKey.toString());
			log.info("select from " + "SERVICE_CONTEXT table:" +
			            "\n\n\t" + selectSQL + 
			            "\n\t CONTEXT_KEY="+ contextKey.toString() +
			            "\n");             
            
            rs = stmt.executeQuery();
            
            // Returns null when no row matches. If several rows share the key, only the first
            // row's service key is used.
            if (rs.next()) {
                context = new Attribute();
                context.setServiceKey(rs.getString(1));
                context.setAttributeKey(contextKey);                
            } 
        } finally {
            
            // The ResultSet is closed before its statement; a null rs is absorbed by the catch.
            try {rs.close();} catch (Exception e) {}
            try {stmt.close();} catch (Exception e) {}
        }
        return context;
    }
    
    /**
     * Assigns parameter of this methos to the corresponding
     * parameter of the <code>PreparedStatement</code>.<br> 
     * Executes properly configured SQL delet statement.
     *
     * @param   serviceKey <code>ServiceContext</code> 
	 * object related to this key will be deleted.
     *
     * @throws SQLException
     */
    public static void deleteByServiceKey(String serviceKey,Connection connection)
		throws SQLException {
			
        PreparedStatement stmt = null;
       
        try {
            stmt = connection.prepareStatement(deleteByServiceKeySQL);
            // Removes every context row of the service in one statement. A service with no
            // contexts is not an error.
            stmt.setString(1,serviceKey.toString());
			log.info("delet from the " + "SERVICE_CONTEXT table:" +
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
     * @param serviceKey <code>ServiceContext</code> 
	 * key value.
     *
     * @return <code>Vector</code> with 
     * <code>ServiceContext</code> object(s)
     *
     * @throws SQLException
     */
    public static Vector selectByServiceKey(String serviceKey,Connection connection)
		throws SQLException {

        Vector contextList     = new Vector();
        PreparedStatement stmt = null;
        ResultSet rs  = null;

        try {
            stmt = connection.prepareStatement(selectByServiceKeySQL);
            stmt.setString(1,serviceKey.toString());
			log.info("select from " + "SERVICE_CONTEXT table:" +
			            "\n\n\t" + selectByServiceKeySQL + 
			            "\n\t SERVICE_KEY="+ serviceKey.toString() +
			            "\n");            
            
            rs = stmt.executeQuery();
            
            // An empty Vector is returned when the service has no contexts. Each element carries
            // only the service key and the context key.
            while (rs.next()) {
                Attribute context = new Attribute();
                context.setServiceKey(serviceKey);
                context.setAttributeKey(rs.getString(1));
                contextList.addElement(context);
            } 
        } finally {
            try {rs.close();} catch (Exception e) {}
            try {stmt.close();} catch (Exception e) {}
        }		
        return contextList;
    }

    /**
     * Test, test: this method is for testing only.
     */
    public static void main(String args[]) throws Exception {
        
        // Applied before the connection is acquired.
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
        	// The connection is closed in finally whether or not test() throws.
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

        // A null connection makes test() a silent no-op.
        if (connection != null) {
            try {
				// Both keys are freshly generated, so this code does not tie the row to an
				// existing service.
				String serviceKey = uuidgen.uuidgen();
				String contextKey = uuidgen.uuidgen();
                Attribute context = new Attribute();
                context.setServiceKey(serviceKey);
                context.setAttributeKey(contextKey);
                txn.begin(connection);
                // The inserted row is committed and not deleted afterwards.
                insert(context,connection);
                
                txn.commit();
            } catch (Exception ex) {
                try {
                    // A rollback failure is only printed, and the original exception still
                    // propagates.
                    txn.rollback();
                } catch (SQLException sqlex) {
                    sqlex.printStackTrace();
                }
                throw ex;
            }
        }
    }    
}
