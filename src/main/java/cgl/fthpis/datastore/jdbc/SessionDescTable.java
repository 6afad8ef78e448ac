package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.session.SessionEntity;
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
import org.apache.juddi.datatype.Description;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * This class provides simple methods for inserting and retrieving information
 * to and from the <code>SESSION_DESCR</code> table.
 */
public class SessionDescTable 
{
  private static Log log = LogFactory.getLog(SessionDescTable.class);
  
  static String insertSQL = null;
  static String selectSQL = null;
  static String deleteSQL = null; 

  //builds the SQL strings once
  static
  {
    StringBuffer sql = null;
    
    // insertSQL section
    sql = new StringBuffer(150);      
    sql.append("INSERT INTO SESSION_DESCR (");
    sql.append("SESSION_KEY,");
    sql.append("SESSION_DESCR_ID,");
    sql.append("LANG_CODE,");
    sql.append("DESCR) ");
    sql.append("VALUES (?,?,?,?)");
    insertSQL = sql.toString();

    // selectSQL section
    sql = new StringBuffer(200);      
    sql.append("SELECT ");
    sql.append("LANG_CODE,");
    sql.append("DESCR, ");
    sql.append("SESSION_DESCR_ID ");
    sql.append("FROM SESSION_DESCR ");
    sql.append("WHERE SESSION_KEY=? ");
    // Insert stores each description's list index as SESSION_DESCR_ID, so this ordering returns
    // descriptions in the order they were inserted.
    sql.append("ORDER BY SESSION_DESCR_ID");
    selectSQL = sql.toString();

    // deleteSQL section
    sql = new StringBuffer(100);      
    sql.append("DELETE FROM SESSION_DESCR ");
    sql.append("WHERE SESSION_KEY=?");      
    deleteSQL = sql.toString();
  }

  public SessionDescTable() {}
  
  /**
   * Inserts multiple rows into the <code>SESSION_DESCR</code> table.  Each description
   * is stored with its position in the list as <code>SESSION_DESCR_ID</code>.
   *
   * @param sessionKey       the string representation of the session key.
   * @param descList         a set of <code>Description</code> objects to be inserted.
   * @param connection       the connection object
   * @throws SQLException    a database error was detected.
   */ 
  public static void insert(String sessionKey, Vector descList, Connection connection)  throws SQLException
  {
    //we have nothing to do
    if (descList == null) return;
    // A null or empty list returns before any statement is prepared, so nothing touches the
    // database.
    if (descList.size() == 0) return;
    
    PreparedStatement statement = null;
    
    try 
    {
      statement = connection.prepareStatement(insertSQL);
      // The session key is bound once. Only parameters 2 to 4 change as the one prepared statement
      // is reused for each row.
      statement.setString(1, sessionKey.toString());
      
      int listSize = descList.size();
      for (int descID = 0; descID < listSize; descID ++)
      {
        // An element that is not a Description throws ClassCastException partway through. Rows
        // already executed stay in the caller's transaction unless it rolls back.
        Description desc = (Description)descList.elementAt(descID);
        // The list position becomes the ID. A list of four stores IDs 0, 1, 2 and 3, and every
        // call starts again at 0.
        statement.setInt(2, descID);
        statement.setString(3, desc.getLanguageCode());
        statement.setString(4, desc.getValue());
        
        log.info("insert into SESSION_DESCR table:" + "\n\n\t" 
          + insertSQL
          + "\n\t SESSION_KEY=" + sessionKey.toString()
          + "\n\t SESSION_DESCR_ID=" + descID
          + "\n\t LANG_CODE=" + desc.getLanguageCode()
          + "\n\t DESCR=" + desc.getValue() + "\n");
        
        // One executeUpdate per element with no batching. A failure stops the loop and leaves the
        // earlier rows written.
        statement.executeUpdate();
      }
    }
    finally 
    {
      try { statement.close(); } 
      catch (Exception e) {}
    }
  }

  /**
   * Returns a set of <code>Description</code> objects for a particular <code>SessionKey</code>,
   * ordered by <code>SESSION_DESCR_ID</code>.
   *
   * @param sessionKey       the string representation of the session key.
   * @param connection       the connection object
   * @throws SQLException    a database error was detected.
   */ 
  public static Vector select(String sessionKey, Connection connection) throws SQLException
  {
    // Empty, not null, when the session has no descriptions.
    Vector descList = new Vector();
    
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    
    try 
    {
      statement = connection.prepareStatement(selectSQL);
      statement.setString(1, sessionKey.toString());
      
      log.info("select from SESSION_DESCR table:" + "\n\n\t" 
        + selectSQL
        + "\n\t SESSION_KEY=" + sessionKey.toString() + "\n");
      resultSet = statement.executeQuery();
      
      Description desc = null;
      while (resultSet.next())
      {
        desc = new Description();
        desc.setLanguageCode(resultSet.getString(1));
        // Only language code and text are copied. The order comes from the ORDER BY in the query.
        desc.setValue(resultSet.getString(2));
        descList.add(desc);
        
        log.info("result = " + resultSet.getString(2));
      }      
    }
    finally 
    {
      try
      {
        try { if (resultSet != null) resultSet.close(); } catch (Exception ignore) {}
        if (statement != null) statement.close();
      } 
      catch (Exception e) {}
    }
    
    return descList;
  }  

  /**
   * Removes multiple rows from the <code>SESSION_DESCR</code> table
   * based upon a single <code>SESSION_KEY</code> value.
   *
   * @param sessionKey   the string representation of the session key.
   * @param connection   the connection object
   * @throws SQLException    a database error was detected.
   */ 
  public static void delete(String sessionKey, Connection connection) throws SQLException
  {
    PreparedStatement statement = null;
    
    try 
    {
      statement = connection.prepareStatement(deleteSQL);
      statement.setString(1, sessionKey.toString());
      
      log.info("delete from SESSION_DESCR table:" + "\n\n\t" 
        + deleteSQL
        + "\n\t SESSION_KEY=" + sessionKey.toString() + "\n");
      
      
      // Removes every description of the session. No matching rows is not an error.
      statement.executeUpdate();
    }
    finally 
    {
      try { statement.close(); } 
      catch (Exception e) {}
    }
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

        //build a list of descriptions
        Vector descList = new Vector();
        descList.add(new Description("blah, blah, blah", "en"));
        descList.add(new Description("Yadda, Yadda, Yadda", "it"));
        descList.add(new Description("WhoobWhoobWhoobWhoob", "cy"));
        descList.add(new Description("Haachachachacha", "km"));
        
        //insert()
        String authorizedUserID = "testuser";
        txn.begin(connection);
        // The session row is written first, in the same transaction as its descriptions, so a
        // failure rolls back both.
        SessionEntityTable.insert(session, authorizedUserID, connection);
        insert(sessionKey, descList, connection);

        //select()
        descList = select(sessionKey, connection);
       
        //select()
        descList = select(sessionKey, connection);
    
        // The selects above run on the same connection before commit, so they see the uncommitted
        // rows.
        txn.commit();                
      }
      catch (Exception ex) 
      {
        try { txn.rollback(); } catch (SQLException sqlex) { sqlex.printStackTrace(); }
        throw ex;
      }
    }
  }  
}
