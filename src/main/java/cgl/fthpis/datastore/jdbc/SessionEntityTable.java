/*
 * Reads and writes rows of the SESSION_ENTITY table, which ties a session key to an authorized
 * name, a publisher ID and an operator, using SQL strings that a static initializer builds once at
 * class load. Every data method is static and takes a JDBC Connection from the caller. Each binds
 * its arguments into a PreparedStatement, logs the statement with the session key masked, runs it,
 * and closes the statement and any result set in a finally block. None of them commits or closes
 * the connection, so the caller owns the transaction; main and test show the order: acquire a
 * connection, begin a Transaction, insert, select, then commit or roll back.
 */
package cgl.fthpis.datastore.jdbc;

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
 * <p>SessionEntityTable corresponds to the SESSION_ENTITY table.</p>
 *
 */
public class SessionEntityTable
{
    private static Log log = LogFactory.getLog(SessionEntityTable.class);

    /**
     * SQL text shared by every call; each field is null until the static initializer below fills
     * it, and that always finishes before any static method of the class can run.
     */
    static String insertSQL = null;
    static String deleteSQL = null;
    static String selectSQL = null;
    static String selectByPublisherSQL = null;
    static String verifyOwnershipSQL = null;
    static String selectPublisherSQL = null;

    /**
     * Builds each statement with ? placeholders whose order fixes the indexes the methods bind;
     * for insertSQL, index 1 is SESSION_KEY and index 5 is LAST_UPDATE.
     */
    static
    {
        StringBuffer sql = null;

        // INSERT STATEMENT
        sql = new StringBuffer(150);
        sql.append("INSERT INTO SESSION_ENTITY (");
        sql.append("SESSION_KEY,");
        sql.append("AUTHORIZED_NAME,");
        sql.append("PUBLISHER_ID,");
        sql.append("OPERATOR,");
        sql.append("LAST_UPDATE) ");
        sql.append("VALUES (?,?,?,?,?)");
        insertSQL = sql.toString();

        // DELETE STATEMENT
        sql = new StringBuffer(100);
        sql.append("DELETE FROM SESSION_ENTITY ");
        sql.append("WHERE SESSION_KEY=?");
        deleteSQL = sql.toString();

        // SELECT STATEMENT
        sql = new StringBuffer(200);
        // Returns AUTHORIZED_NAME as column 1 and OPERATOR as column 2, which are the indexes
        // select reads.
        sql.append("SELECT ");
        sql.append("AUTHORIZED_NAME,");
        sql.append("OPERATOR ");
        sql.append("FROM SESSION_ENTITY ");
        sql.append("WHERE SESSION_KEY=?");
        selectSQL = sql.toString();

        // SELECT BY PUBLISHER STATEMENT
        sql = new StringBuffer(200);
        sql.append("SELECT ");
        sql.append("SESSION_KEY ");
        sql.append("FROM SESSION_ENTITY ");
        sql.append("WHERE PUBLISHER_ID=?");
        selectByPublisherSQL = sql.toString();

        // VERIFY OWNERSHIP STATEMENT
        sql = new StringBuffer(200);
        // Selects every column, but verifyOwnership only checks whether any row comes back.
        sql.append("SELECT ");
        sql.append("* ");
        sql.append("FROM SESSION_ENTITY ");
        sql.append("WHERE SESSION_KEY=? ");
        sql.append("AND PUBLISHER_ID=?");
        verifyOwnershipSQL = sql.toString();

        //SELECT PUBLISHER STATEMENT
        sql = new StringBuffer(200);
        sql.append("SELECT ");
        sql.append("PUBLISHER_ID ");
        sql.append("FROM SESSION_ENTITY ");
        sql.append("WHERE SESSION_KEY=?");
        selectPublisherSQL = sql.toString();
    }

    /**
     * Inserts a SessionEntity into the SESSION_ENTITY table.
     *
     * @param session The SessionEntity
     * @param publisherID The ID of the publisher of this session
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static void
    insert(SessionEntity session, String publisherID, Connection connection) throws SQLException
    {
        PreparedStatement statement = null;
        // LAST_UPDATE comes from the local clock at call time rather than from the database, and
        // the log shows it as epoch milliseconds.
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try
        {
            statement = connection.prepareStatement(insertSQL);
            statement.setString(1, session.getSessionKey());
            statement.setString(2, session.getAuthorizedName());
            statement.setString(3, publisherID);
            statement.setString(4, session.getOperator());
            statement.setTimestamp(5, timeStamp);

            // The session key is written as *** so its value does not reach the log, while the
            // name, publisher, operator and time are logged as bound.
            log.info("insert into SESSION_ENTITY table:\n\n" +
                "\t" + insertSQL + "\n" +
                "\t SESSION_KEY=***\n" +
                "\t AUTHORIZED_NAME=" + session.getAuthorizedName() + "\n" +
                "\t PUBLISHER_ID=" + publisherID + "\n" +
                "\t OPERATOR=" + session.getOperator() + "\n" +
                "\t LAST_UPDATE=" + timeStamp.getTime() + "\n");

                // Any SQLException from the insert propagates to the caller once the finally block
                // has closed the statement.
                statement.executeUpdate();
         }

         finally
         {
             try
             {
                 statement.close();
             }

             catch (Exception e)
             {
                // A failure while closing is only logged as a warning, so it does not replace an
                // exception already thrown from the try block.
                log.warn("An Exception was encountered while attempting to close " +
                   "the Insert SessionEntity PreparedStatement: " + e.getMessage());

             }
        }
    }

    /**
     * Deletes the SessionEntity identified by SESSION_KEY.
     *
     * @param sessionKey The SESSION_KEY.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static void
    delete(String sessionKey, Connection connection) throws SQLException
    {
        PreparedStatement statement = null;

        try
        {
            statement = connection.prepareStatement(deleteSQL);
            // sessionKey must not be null, because calling toString on null throws
            // NullPointerException before any SQL runs.
            statement.setString(1, sessionKey.toString());

            log.info("delete from SESSION_ENTITY table:\n\n" +
                "\t" + deleteSQL + "\n" +
                "\t SESSION_KEY=***\n");

            // Deletes zero or more rows; a key with no row is not an error, and the row count is
            // not returned.
            statement.executeUpdate();
         }

         finally
         {
             try
             {
                statement.close();
             }

             catch (Exception e)
             {
                 log.warn("An Exception was encountered while attempting to " +
                     "close the Delete SessionEntity PreparedStatement: " + e.getMessage());
             }
        }
    }

    /**
     * Selects the SessionEntity from the SESSION_ENTITY table identified by SESSION_KEY.
     *
     * @param sessionKey The SESSION_KEY.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static SessionEntity
    select(String sessionKey, Connection connection) throws SQLException
    {
        // Stays null when no row matches, so a null return means no session exists for the key.
        SessionEntity session = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.prepareStatement(selectSQL);
            statement.setString(1, sessionKey.toString());

            log.info("select from SESSION_ENTITY table:\n\n" +
                "\t" + selectSQL + "\n" +
                "\t SESSION_KEY=***\n");

            resultSet = statement.executeQuery();

            // Only the first matching row is read, and the session key is taken from the argument
            // rather than from the result set.
            if (resultSet.next())
            {
                session = new SessionEntity();
                session.setSessionKey(sessionKey);
                session.setAuthorizedName(resultSet.getString(1));
                session.setOperator(resultSet.getString(2));
            }
         }

         finally
         {
             try
             {
                 // The result set is closed in its own try, so a failure there still lets the
                 // statement close.
                 try { if (resultSet != null) resultSet.close(); } catch (Exception ignore) {}
                 if (statement != null) statement.close();
             }

             catch (Exception e)
             {
                 log.warn("An Exception was encountered while attempting to " +
                     "close the Select SessionEntity ResultSet and PreparedStatement: " + e.getMessage());
             }
        }

        return session;
    }

    /**
     * Selects the list of session keys from the SESSION_ENTITY table identified by PUBLISHER_ID.
     *
     * @param publisherID The ID of the SessionEntity publisher.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static Vector
    selectByPublisherID(String publisherID, Connection connection) throws SQLException
    {
        // Created before the query, so a publisher with no sessions yields an empty Vector, never
        // null.
        Vector keyList = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.prepareStatement(selectByPublisherSQL);
            statement.setString(1, publisherID);

            log.info("select from SESSION_ENTITY table:\n\n" +
                "\t" + selectByPublisherSQL + "\n" +
                "\t PUBLISHER_ID=" + publisherID + "\n");

            resultSet = statement.executeQuery();

            // Collects each SESSION_KEY string in the order the database returns them; the SQL has
            // no ORDER BY.
            while (resultSet.next())
                keyList.add(resultSet.getString(1));
         }

         finally
         {
             try
             {
                 try { if (resultSet != null) resultSet.close(); } catch (Exception ignore) {}
                 if (statement != null) statement.close();
             }

             catch (Exception e)
             {
                 log.warn("An Exception was encountered while attempting to " +
                     "close the Select SessionEntity ResultSet and PreparedStatement: " + e.getMessage());
        }
        }

        return keyList;
    }

    /**
     * Checks to see if the specified publisherID owns the SessionEntity associated
     * with the specified sessionKey.
     *
     * @param sessionKey The sessionKey.
     * @param publisherID The ID of the presumed publisher.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static boolean
    verifyOwnership(String sessionKey, String publisherID, Connection connection) throws SQLException
    {
        // A null key or publisher short-circuits to false without touching the connection.
        if ((sessionKey == null) || (publisherID == null))
            return false;

        boolean    authorized     = false;
        PreparedStatement statement     = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.prepareStatement(verifyOwnershipSQL);
            statement.setString(1, sessionKey);
            statement.setString(2, publisherID);

            log.info("checking ownership of SESSION_ENTITY:\n\n" +
                "\t" + verifyOwnershipSQL + "\n" +
                "\t SESSION_KEY=***\n" +
                "\t PUBLISHER_ID=" + publisherID + "\n");

            resultSet = statement.executeQuery();

            // Ownership holds when at least one row matches both the given key and the given
            // publisher ID.
            if (resultSet.next())
                authorized = true;
         }

         finally
         {
             // Close failures are ignored silently here, whereas insert, delete, select and
             // selectByPublisherID log a warning.
             try
             {
                 try { if (resultSet != null) resultSet.close(); } catch (Exception ignore) {}
                 if (statement != null) statement.close();
             }

             catch (Exception e)
             {
             }
        }

        return authorized;
    }

    /**
     * Selects the publisherID of the specified sessionKey.
     *
     * @param sessionKey The sessionKey.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static String
    selectPublisherID(String sessionKey, Connection connection) throws SQLException
    {
        // A null key returns null with no query, which is the same value an unmatched key
        // produces.
        if (sessionKey == null)
            return null;

        String    publisherID     = null;
        PreparedStatement statement     = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.prepareStatement(selectPublisherSQL);
            statement.setString(1, sessionKey);

            log.info("fetching publishers ID for SESSION_ENTITY:\n\n" +
                "\t" + selectPublisherSQL + "\n" +
                "\t SESSION_KEY=***\n");

            resultSet = statement.executeQuery();

            // publisherID stays null when no row matches the key.
            if (resultSet.next())
                publisherID = resultSet.getString(1);
         }

         finally
         {
             try
             {
                 try { if (resultSet != null) resultSet.close(); } catch (Exception ignore) {}
                 if (statement != null) statement.close();
             }

             catch (Exception e)
             {
             }
        }

        return publisherID;
    }

    public static void main(String[] args) throws Exception
    {
        // Sets the pooling property in Config before the connection is acquired.
        Config.setStringProperty("juddi.useConnectionPool", "true");
        // Connection settings go into a Properties object under the cgl.fthpis.* keys that
        // ConnectionManager.aquireConnection receives.
        Properties props = new Properties();
        String JDBC_DRIVER_KEY      = "cgl.fthpis.jdbcDriver";
        String JDBC_URL_KEY             = "cgl.fthpis.jdbcURL";
        String JDBC_USERNAME_KEY   = "cgl.fthpis.jdbcUser";
        String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";
        String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver";
        String DEFAULT_JDBC_URL = "jdbc:mysql://db.example:3306/cgl_uddi";
        String DEFAULT_JDBC_USERNAME = "uddi_user";
        String DEFAULT_JDBC_PASSWORD = "changeIt";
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
            // The connection is closed whether test succeeds or throws.
            if (conn != null)
                conn.close();
        }
    }

    public static void test(Connection connection) throws Exception
    {
        // One Transaction brackets the insert and the selects, so they commit together or roll
        // back together.
        Transaction txn = new Transaction();
        UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();
        try
        {
            // A fresh UUID on each run gives a SESSION_KEY that differs from the keys of earlier
            // runs.
            String sessionKey = uuidgen.uuidgen();
            SessionEntity session = new SessionEntity();
            session.setSessionKey(sessionKey);
            session.setAuthorizedName("Jane Doe");
            session.setOperator("www.jUDDI.org");
            String publisherID = "uddi user";
            txn.begin(connection);
            insert(session, publisherID, connection);
            session = select(sessionKey, connection);
            session=select(sessionKey, connection);
            txn.commit();
        }
        catch(Exception ex)
        {
            try
            {
                // A rollback failure is only printed, so the exception rethrown below is still the
                // one that broke the test.
                txn.rollback();
            }
            catch(SQLException sqlex)
            {
                sqlex.printStackTrace();
            }
            throw ex;
        }
    }

}
