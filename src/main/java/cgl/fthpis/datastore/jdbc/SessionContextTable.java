package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.session.SessionEntity;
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
 * This class provides the <code>SESSION_CONTEXT</code> table interface.  
 */
public class SessionContextTable
{
  private static Log log = LogFactory.getLog(SessionContextTable.class);
  
  /**
   * Filled in once by the static block below and never reassigned, so every method prepares from
   * the same fixed SQL text.
   */
  static String insertSQL = null;
  static String deleteSQL = null;
  static String selectSQL = null;
  static String selectBySessionKeySQL = null;
  static String deleteBySessionKeySQL = null;
  static String verifyOwnershipSQL = null;
  
  //builds the SQL strings once
  static
  {
    StringBuffer sql = null;

    // insertSQL
    sql = new StringBuffer(100);
    sql.append("INSERT INTO SESSION_CONTEXT (");
    sql.append("SESSION_KEY,");
    sql.append("CONTEXT_KEY,");
    sql.append("LAST_UPDATE) ");
    sql.append("VALUES (?,?,?)");
    insertSQL = sql.toString();

    // deleteSQL
    sql = new StringBuffer(100);
    sql.append("DELETE FROM SESSION_CONTEXT ");
    sql.append("WHERE CONTEXT_KEY=?");
    deleteSQL = sql.toString();
    
    // selectSQL
    sql = new StringBuffer(100);
    sql.append("SELECT ");
    sql.append("SESSION_KEY ");
    sql.append("FROM SESSION_CONTEXT ");
    sql.append("WHERE CONTEXT_KEY=?");
    selectSQL = sql.toString();
    
    // selectBySessionKeySQL
    sql = new StringBuffer(200);
    sql.append("SELECT ");
    sql.append("CONTEXT_KEY ");
    sql.append("FROM SESSION_CONTEXT ");
    sql.append("WHERE SESSION_KEY=?");
    selectBySessionKeySQL = sql.toString();
    
    // delete by sessionKey
    sql = new StringBuffer(100);
    sql.append("DELETE FROM SESSION_CONTEXT ");
    sql.append("WHERE SESSION_KEY=?");
    deleteBySessionKeySQL = sql.toString();
    
    // verifyOwnershipSQL
    sql = new StringBuffer(200);
    sql.append("SELECT ");
    sql.append("* ");
    // Joins each context to the session that holds it. A row comes back only when that session's
    // PUBLISHER_ID matches, so a context whose session row is missing never counts as owned.
    sql.append("FROM SESSION_ENTITY e, SESSION_CONTEXT s ");
    sql.append("WHERE e.SESSION_KEY = s.SESSION_KEY ");
    sql.append("AND s.CONTEXT_KEY=? ");
    sql.append("AND e.PUBLISHER_ID=?");
    verifyOwnershipSQL = sql.toString();        
  }
  
  
  public SessionContextTable() {}
  
  /**
   * Inserts a single row into the <code>SESSION_CONTEXT</code> table.
   *
   * @param context            the context holding the session key and the context key
   *
   * @param connection         the database connection object
   *
   * @throws SQLException      a database error was detected.
   */
  public static void insert(Attribute context, Connection connection) throws SQLException
  {
    log.info("cgl.fthpis.datastore.jdbc.SessionService.insert() function called.");
    PreparedStatement statement = null;
    // Taken once before binding so the stored LAST_UPDATE and the logged value are the same
    // instant.
    Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
    try 
    {      	
      statement = connection.prepareStatement(insertSQL);
      
      // A null session or context key makes toString() throw after the statement is prepared. The
      // finally block below still closes it.
      statement.setString(1, context.getSessionKey().toString());
      statement.setString(2, context.getAttributeKey().toString());
      statement.setTimestamp(3, timeStamp);
      
      log.info("insert into SESSION_CONTEXT table:" + "\n\n\t" 
        + insertSQL
        + "\n\t SESSION_KEY=" + context.getSessionKey().toString()
        + "\n\t CONTEXT_KEY=" + context.getAttributeKey().toString()
        + "\n\t LAST_UPDATE=" + timeStamp.getTime() + "\n");
      
      // No commit here. The caller's connection or transaction decides when the row becomes
      // permanent, as test() does with a Transaction.
      statement.executeUpdate();
    } 
    finally 
    {
      // Close errors are swallowed so they cannot replace an SQLException thrown by the body. A
      // null statement, left by a failed prepare, ends up here as well.
      try { statement.close(); } 
      catch (Exception e) {}
    }
  }
  
  /**
   * Removes the rows with the given <code>CONTEXT_KEY</code> from the
   * <code>SESSION_CONTEXT</code> table.
   *
   * @param contextKey         the key for referencing the context information
   *
   * @param connection         the database connection object
   *
   * @throws SQLException      a database error was detected.
   */
  public static void delete(String contextKey, Connection connection) throws SQLException 
  {
    PreparedStatement statement = null;
    try 
    {
      statement = connection.prepareStatement(deleteSQL);
      statement.setString(1, contextKey.toString());
      log.info("delete from SESSION_CONTEXT table:" + "\n\n\t" 
        + deleteSQL
        + "\n\t CONTEXT_KEY=" + contextKey.toString() + "\n");
      // Removes every row with this CONTEXT_KEY. Matching no rows is not an error.
      statement.executeUpdate();
    } 
    finally 
    {
      try { statement.close(); } 
      catch (Exception e) {}
    }
  }
  
  /**
   * Selects a single row from the <code>SESSION_CONTEXT</code> table.
   *
   * @param contextKey         the key for referencing the context information
   *
   * @param connection         the database connection object
   *
   * @return the context of the first matching row, or null if none was found
   *
   * @throws SQLException      a database error was detected.
   */
  public static Attribute select(String contextKey, Connection connection) throws SQLException 
  {
    Attribute context = null;
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try 
    {
      statement = connection.prepareStatement(selectSQL);
      statement.setString(1, contextKey.toString());
      log.info("select from SESSION_CONTEXT table:" + "\n\n\t" 
        + selectSQL
        + "\n\t CONTEXT_KEY=" + contextKey.toString() + "\n");
      resultSet = statement.executeQuery();
      
      //only the first result is used
      if (resultSet.next()) 
      {
        context = new Attribute();
        context.setSessionKey(resultSet.getString(1));
        // The context key comes from the argument, not from the row. Only SESSION_KEY is selected.
        context.setAttributeKey(contextKey);
      }
    } 
    
    finally 
    {
      // The result set and the statement are closed in separate tries so a failure on one does not
      // skip the other.
      try { resultSet.close(); } 
      catch (Exception e) {}
      
      try { statement.close(); } 
      catch (Exception e) {}
    }
    
    // Null when no row matched.
    return context;
  }  
  
  /**
   * Removes one or more rows from the <code>SESSION_CONTEXT</code> table based upon the
   *   value of <code>SESSION_KEY</code>.
   *
   * @param sessionKey         the key for the session associtated with the context
   *
   * @param connection         the database connection object
   *
   * @throws SQLException      a database error was detected.
   */
  public static void deleteBySessionKey(String sessionKey, Connection connection) throws SQLException
  {
    PreparedStatement statement = null;
    try 
    {
      statement = connection.prepareStatement(deleteBySessionKeySQL);
      statement.setString(1, sessionKey.toString());
      log.info("delet from the SESSION_CONTEXT table:" + "\n\n\t" 
        + deleteBySessionKeySQL
        + "\n\t SESSION_KEY=" + sessionKey.toString() + "\n");
      statement.executeUpdate();
    } 
    finally 
    {
      try { statement.close(); } 
      catch (Exception e) {}
    }
  }

  /**
   * Selects one or more rows from the <code>SESSION_CONTEXT</code> table based upon the
   *   value of <code>SESSION_KEY</code>.  
   *
   * @param sessionKey      the String representation of the session entry within
   *                        the database.
   *
   * @param connection         the database connection object
   *
   * @throws SQLException      a database error was detected.
   */
  public static Vector selectBySessionKey(String sessionKey, Connection connection) throws SQLException 
  {
    Attribute context = null;
    // Callers get an empty Vector, never null, when the session has no contexts.
    Vector contextList = new Vector();
    
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try 
    {
      statement = connection.prepareStatement(selectBySessionKeySQL);
      statement.setString(1, sessionKey.toString());
      log.info("select from SESSION_CONTEXT table:" + "\n\n\t" 
        + selectBySessionKeySQL
        + "\n\t SESSION_KEY=" + sessionKey.toString() + "\n");
      resultSet = statement.executeQuery();
      while (resultSet.next()) 
      {
        // A new Attribute for each row, so the list entries share no state.
        context = new Attribute();
        context.setSessionKey(sessionKey);
        context.setAttributeKey(resultSet.getString(1));
        contextList.add(context);
      }
    }
    finally 
    {
      try { resultSet.close(); } 
      catch (Exception e) {}
    
      try { statement.close(); } 
      catch (Exception e) {}
    }
    
    return contextList;
  }
  
  
  /**
   * Verifies that the <code>publisherID</code> owns the session
   * which contains the context with the given key.
   * <p>
   * A <i>join</i> is performed on the <code>SESSION_ENTITY</code> and
   * <code>SESSION_CONTEXT</code> tables to determine if the user
   * in <code>publisherID</code> does actually own the context.
   *
   * @return boolean       true if a matching row was found.
   */
  public static boolean verifyOwnership(String contextKey, String publisherID, Connection connection) throws SQLException
  {
    // A null key or publisher means "not owned" without querying the database.
    if ((contextKey == null) || (publisherID == null))
      return false;
    
    boolean authorized = false;
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try 
    {
      statement = connection.prepareStatement(verifyOwnershipSQL);
      // The key is matched against CONTEXT_KEY in the join.
      statement.setString(1, contextKey);
      statement.setString(2, publisherID);
      log.info("checking ownership of SESSION_CONTEXT:" + "\n\n\t" 
        + verifyOwnershipSQL
        + "\n\t CONTEXT_KEY=" + contextKey
        + "\n\t PUBLISHER_ID=" + publisherID + "\n");
      resultSet = statement.executeQuery();
      
      //a result implies authorization
      if (resultSet.next()) authorized = true;
    } 
    finally 
    {
      try { resultSet.close(); } 
      catch (Exception e) {}
    
      try { statement.close(); } 
      catch (Exception e) {}
    }
    
    return authorized;
  }
  
  /**
   * Test harness
   */
  public static void main(String args[]) throws Exception 
  { 
    // enable connection pooling
    Config.setStringProperty("juddi.useConnectionPool", "true");
    
    //juddi connection properties
    Properties props = new Properties();
    
    //property keys
    String JDBC_DRIVER_KEY   = "cgl.fthpis.jdbcDriver";
    String JDBC_URL_KEY      = "cgl.fthpis.jdbcURL";
    String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
    String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";
    
    //default property settings
    String DEFAULT_JDBC_DRIVER   = "org.gjt.mm.mysql.Driver";
    String DEFAULT_JDBC_URL      = "jdbc:mysql://db.example:3306/cgl_uddi";
    String DEFAULT_JDBC_USERNAME = "uddi_user";
    String DEFAULT_JDBC_PASSWORD = "changeIt";
    
    //set the jdbc connection props
    props.setProperty(JDBC_DRIVER_KEY, DEFAULT_JDBC_DRIVER);
    props.setProperty(JDBC_URL_KEY, DEFAULT_JDBC_URL);
    props.setProperty(JDBC_USERNAME_KEY, DEFAULT_JDBC_USERNAME);
    props.setProperty(JDBC_PASSWORD_KEY, DEFAULT_JDBC_PASSWORD);
    
    Connection conn = null;
    try
    {
      //get connection from Connection Pool
      conn = ConnectionManager.aquireConnection(props);
      
      // Inserts one context row inside a transaction and commits it.
      test(conn);
    }
    finally
    {
      //return Connection back to the connection pool
      if (conn != null) conn.close();
    }
  }
  
  /**
   * Test harness
   */
  public static void test(Connection connection) throws Exception 
  { 
    Transaction txn = new Transaction();
    UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();
    
    if (connection != null)
    {
      try 
      {
        
        //create session
        String sessionKey = uuidgen.uuidgen();
        SessionEntity session = new SessionEntity();
        session.setSessionKey(sessionKey);
        session.setAuthorizedName("testuser");
        session.setOperator("registry.example");

        
        //create the context
        String contextKey = uuidgen.uuidgen();
        Attribute context = new Attribute();
        context.setSessionKey(sessionKey);
        context.setAttributeKey(contextKey);;
        
        //persist data
        txn.begin(connection);
        String authorizedUserID = "testuser";
        // Runs between begin and commit. Any exception rolls the insert back in the catch below.
        insert(context, connection);
        txn.commit();
      }
      catch (Exception ex) 
      {
        // A failed rollback is only printed, so the original exception is the one rethrown.
        try { txn.rollback(); } catch (SQLException sqlex) { sqlex.printStackTrace(); }
        throw ex;
      }
    }
  }  

}
