package cgl.fthpis.datastore.jdbc;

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

/**
 * The types of information in the CONTEXT_PUBLISHER table.
 */
public class ContextPublisherTable 
{
    private static Log 
      log = LogFactory.getLog(ContextPublisherTable.class);

    /**
     * Null until the static initializer below assigns them, and never reassigned after that.
     */
    static String insertSQL = null;
    static String deleteSQL = null;
    static String selectSQL = null;
    static String selectByContextKeySQL = null;
    static String selectBySessionKeySQL = null;
    static String deleteByContextKeySQL = null;
    static String deleteByContextKeyAndPublisherIDSQL = null;
    static String selectPublishersBySessionKeySQL = null;
    static String verifyOwnershipSQL = null;

    /**
     * insert(String contextKey, Vector publisherIDVector, Connection conn)
     * 
     * @param contextKey - The key of the context.
     * @param publisherIDVector - vector of publisher IDs to link to the context.
     * @param conn - connection to database
	 * 
     * @throws SQLException - from JDBC calls
     */
    public static void insert(String contextKey, Vector publisherIDVector, Connection conn) throws SQLException
    {
      log.info("cgl.fthpis.datastore.jdbc.SessionService.insert() function called.");
      // A null or empty vector inserts nothing and needs no valid connection.
      if( publisherIDVector == null || publisherIDVector.size() == 0 ) 
         return;

      // Each ID gets its own statement and its own timestamp, so LAST_UPDATE can differ slightly
      // between rows. Nothing here opens a transaction: if a later insert fails, earlier rows stay
      // unless the caller's connection is not auto-committing and it rolls back.
      Iterator iter = publisherIDVector.iterator();
      while( iter.hasNext() )
      { 
         // Every element must be a String, or a ClassCastException stops the loop part way
         // through.
         String publisherID = (String)iter.next();
         PreparedStatement stmt = null;
         Timestamp lastUpdate = new Timestamp(System.currentTimeMillis() );
         try
         {
           stmt = conn.prepareStatement(insertSQL);
           stmt.setString(1, contextKey);
           stmt.setString(2, publisherID);
           stmt.setTimestamp(3, lastUpdate);
           
           log.debug("insert into CONTEXT_PUBLISHER table:\n\n"
                    +"\t"+insertSQL+"\n" 
                    +"\t CONTEXT_KEY=" +contextKey+"\n"
                    +"\t PUBLISHER_ID=" +publisherID+"\n"
                    +"\t LAST_UPDATE=" +lastUpdate.getTime()+"\n");
           
           stmt.executeUpdate();
         }
         finally
         {
            // close the statement
            try { stmt.close(); }catch (Exception e2){}
         }
      }
    }
    /**
     * delete(String publisherID, Connection conn) 
     *
     * @param publisherID - The publisherID.   
     * @param conn - The database connection
     * @throws SQLException - from JDBC calls
     */
    public static void delete(String publisherID, Connection conn) throws SQLException
    {
      PreparedStatement stmt = null;
      try
      {
        stmt = conn.prepareStatement(deleteSQL);
        // A null publisherID fails here with a NullPointerException before any row is deleted.
        stmt.setString(1, publisherID.toString());

        log.debug("delete from CONTEXT_PUBLISHER table:\n\n"
                    +"\t"+deleteSQL+"\n"
                    +"\t PUBLISHER_ID=" +publisherID.toString()+"\n");

        // Removes every context link of this publisher, across all contexts.
        stmt.executeUpdate();
      }
      finally
      {
        // close the statement
        try { stmt.close(); }catch (Exception e2){}
      }
    }

    /**
     * select(String publisherID, Connection conn) 
     *
     * @param publisherID - The publisherID.   
     * @param conn - The database connection
     * @return Vector - context keys linked to the publisher
     * @throws SQLException - from JDBC calls
     */
    public static Vector select(String publisherID, Connection conn) throws SQLException
    {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      Vector contextKeyVector = null;
      try
      {
        stmt = conn.prepareStatement(selectSQL);
        stmt.setString(1, publisherID.toString());

        log.info("select from CONTEXT_PUBLISHER table:\n\n"
                    +"\t"+selectSQL+"\n"
                    +"\t PUBLISHER_ID=" +publisherID.toString()+"\n");

        rs = stmt.executeQuery();
        // The vector is created only after the query succeeds, so a normal return always yields a
        // vector, which is empty when nothing matches.
        contextKeyVector = new Vector();
        while( rs.next() )
          contextKeyVector.add(rs.getString(1));
      }
      finally
      {
        // close the results
        try { rs.close(); }catch (Exception e1){}
        // close the statement
        try { stmt.close(); }catch (Exception e2){}
      }
      return contextKeyVector;
    }

    /**
     * deleteByContextKey(String contextKey, Connection conn) 
     *
     * @param contextKey - The context key.   
     * @param conn - The database connection
     * @throws SQLException - from JDBC calls
     */
    public static void deleteByContextKey(String contextKey, Connection conn) throws SQLException
    {
      PreparedStatement stmt = null;
      try
      {
        stmt = conn.prepareStatement(deleteByContextKeySQL);
        stmt.setString(1, contextKey.toString());

        log.debug("delet from the CONTEXT_PUBLISHER table:\n\n"
                    +"\t"+deleteByContextKeySQL+"\n"
                    +"\t CONTEXT_KEY=" +contextKey.toString()+"\n");

        // Removes the links of every publisher for this context.
        stmt.executeUpdate();
      }
      finally
      {
        // close the statement
        try { stmt.close(); }catch (Exception e2){}
      }
    }

    /**
     * selectByContextKey(String contextKey, Connection conn)
     *
     * @param contextKey - The key for a context
     * @param conn - The database connection
	 * 
     * @return Vector - Vector of publisher IDs
     * 
     * @throws SQLException - from JDBC calls
     */
    public static Vector selectByContextKey(String contextKey, Connection conn) throws SQLException
    {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      // Created before the query, so the result is empty rather than null when no rows match.
      Vector publisherIDList = new Vector();
      try
      {
         stmt = conn.prepareStatement(selectByContextKeySQL);
         stmt.setString(1, contextKey.toString());

         log.debug("select from CONTEXT_PUBLISHER table:\n\n"
                    +"\t"+selectByContextKeySQL+"\n"
                    +"\t CONTEXT_KEY=" +contextKey.toString()+"\n");
 
         rs = stmt.executeQuery();
         while(rs.next() )
         {
            String pubID = rs.getString(1);
            publisherIDList.add(pubID);
         }
      }
      finally
      {
         // close the results
         try { rs.close(); }catch (Exception e1){}
         // close the statement
         try { stmt.close(); }catch (Exception e2){}
      }
      return publisherIDList;
    }

    /**
     * verifyOwnership(String contextKey, String publisherID, Connection conn)
     *
     * @param contextKey - The key for a context
     * @param publisherID - The regstered id of publisher acting as owner
     * @param conn - The database connection
     * @return boolean - True of owmership is verified
     * @throws SQLException - from JDBC calls
     */
    public static boolean verifyOwnership(String contextKey, String publisherID, Connection conn) throws SQLException
    {
      // A null key or ID answers false without touching the database, so callers get a denial
      // rather than an exception.
      if(contextKey==null || publisherID==null) 
         return false;

      boolean authorized = false;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
         // Ownership is decided by the links in CONTEXT_PUBLISHER, so a context with no links never
         // verifies.
         stmt = conn.prepareStatement(verifyOwnershipSQL);
         stmt.setString(1, contextKey);
         stmt.setString(2, publisherID);

         log.debug("checking ownership of CONTEXT_PUBLISHER:\n\n"
                    +"\t"+verifyOwnershipSQL+"\n"
                    +"\t CONTEXT_KEY=" +contextKey+"\n"
                    +"\t PUBLISHER_ID=" +publisherID+"\n");
 
         rs = stmt.executeQuery();
         // Any matching row is enough; the column values are not read.
         if(rs.next() ) authorized = true;
      }
      finally
      {
         // close the results
         try { rs.close(); }catch (Exception e1){}
         // close the statement
         try { stmt.close(); }catch (Exception e2){}
      }
      return authorized;
    }
 
    /**
     * main(String [] args) 
     *
     * @param args command line arguments
     *
     * @throws Exception
     */
    public static void main(String [] args) throws Exception
    {
        // The pool flag is set before a connection is acquired so that it takes effect for this
        // run.
        Config.setStringProperty("juddi.useConnectionPool", "true");

        Properties props = new Properties();

        final String JDBC_DRIVER_KEY   = "cgl.fthpis.jdbcDriver";
        final String JDBC_URL_KEY      = "cgl.fthpis.jdbcURL";
        final String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
        final String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";

        final String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver";
        final String DEFAULT_JDBC_URL = "jdbc:mysql://db-host.example:3306/cgl_uddi";
        final String DEFAULT_JDBC_USERNAME = "uddi_user";
        final String DEFAULT_JDBC_PASSWORD = "changeIt";

	// Connection settings come only from these fixed defaults; nothing is read from the
	// environment or the command line.
	props.setProperty(JDBC_DRIVER_KEY, DEFAULT_JDBC_DRIVER);
	props.setProperty(JDBC_URL_KEY, DEFAULT_JDBC_URL);
	props.setProperty(JDBC_USERNAME_KEY, DEFAULT_JDBC_USERNAME);
	props.setProperty(JDBC_PASSWORD_KEY, DEFAULT_JDBC_PASSWORD);

        Connection conn = null;

        try
        {
          conn = ConnectionManager.aquireConnection(props);
          test(conn);
        }
        finally
        {
          // The connection is closed even when test throws. A failure in close propagates, unlike
          // the statement closes above.
          if(conn != null) conn.close();
        }
    }

    /**
     * test(Connection conn) 
     *
     * @param conn - Datbase connection to use in test
     *
     * @throws Exception
     */
    public static void test(Connection conn) throws Exception
    {

    }

    static {
      // Runs once at class load. Every method uses these strings, so their placeholder order must
      // match the setString positions: insert binds CONTEXT_KEY, PUBLISHER_ID, LAST_UPDATE in that
      // order.
      StringBuffer sql = null;
 
      sql  = new StringBuffer(100);
      sql.append( "INSERT INTO CONTEXT_PUBLISHER (" );
      sql.append( "CONTEXT_KEY," );
      sql.append( "PUBLISHER_ID," );
      sql.append( "LAST_UPDATE) " );
      sql.append( "VALUES (?,?,?)");
      insertSQL = sql.toString();

      sql  = new StringBuffer(100);
      sql.append( "DELETE FROM CONTEXT_PUBLISHER ");
      sql.append( "WHERE PUBLISHER_ID=?");
      deleteSQL = sql.toString();
      
      sql  = new StringBuffer(100);
      sql.append( "SELECT " );
      sql.append( "CONTEXT_KEY " );
      sql.append( "FROM CONTEXT_PUBLISHER ");
      sql.append( "WHERE PUBLISHER_ID=?");
      selectSQL = sql.toString();

      sql  = new StringBuffer(200);
      sql.append( "SELECT " );
      sql.append( "PUBLISHER_ID " );
      sql.append( "FROM CONTEXT_PUBLISHER ");
      sql.append( "WHERE CONTEXT_KEY=?");
      selectByContextKeySQL = sql.toString();

      sql  = new StringBuffer(200);
      sql.append( "SELECT " );
      sql.append( "CONTEXT_KEY " );
      sql.append( "FROM SESSION_CONTEXT ");
      sql.append( "WHERE SESSION_KEY=?");
      selectBySessionKeySQL = sql.toString();

      sql  = new StringBuffer(100);
      sql.append( "DELETE FROM CONTEXT_PUBLISHER ");
      sql.append( "WHERE CONTEXT_KEY=?");
      deleteByContextKeySQL = sql.toString();

      sql  = new StringBuffer(100);
      sql.append( "DELETE FROM CONTEXT_PUBLISHER ");
      sql.append( "WHERE CONTEXT_KEY=? ");
      sql.append( "AND PUBLISHER_ID=?");
      deleteByContextKeyAndPublisherIDSQL = sql.toString();

      // Placeholder 1 is the context key and placeholder 2 is the owner's publisher ID, matching
      // verifyOwnership.
      sql  = new StringBuffer(200);
      sql.append( "SELECT ");
      sql.append( "* ");
      sql.append( "FROM CONTEXT_ENTITY e, CONTEXT_PUBLISHER s ");
      sql.append( "WHERE e.CONTEXT_KEY = s.CONTEXT_KEY ");
      sql.append( "AND s.CONTEXT_KEY=? ");
      sql.append( "AND s.PUBLISHER_ID=?");
      verifyOwnershipSQL = sql.toString();

      // Finds the publishers linked to any context that SESSION_CONTEXT ties to the given session.
      // A publisher appears once per shared context, so duplicates are possible.
      sql  = new StringBuffer(200);
      sql.append( "SELECT ");
      sql.append( "s.PUBLISHER_ID ");
      sql.append( "FROM SESSION_CONTEXT e, CONTEXT_PUBLISHER s ");
      sql.append( "WHERE e.CONTEXT_KEY = s.CONTEXT_KEY ");
      sql.append( "AND e.SESSION_KEY=?");
      selectPublishersBySessionKeySQL = sql.toString();
    }
}
