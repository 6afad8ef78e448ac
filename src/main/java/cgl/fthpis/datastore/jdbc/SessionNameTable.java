/*
 * Stores the names attached to a session in the SESSION_NAME table, one row per name, keyed by
 * session key plus the name's position in the list. The static initializer builds the insert,
 * select and delete SQL once. insert writes each Name with its list index as SESSION_NAME_ID,
 * select reads the names back ordered by that index, and delete removes all of a session's names.
 * Like SessionEntityTable, each method uses the caller's Connection and leaves commit and close to
 * the caller; test inserts the parent row through SessionEntityTable before its names, inside one
 * transaction.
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
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.Name;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * <p>SessionNameTable corresponds to the SESSION_NAME table.</p>
 *
 */
public class SessionNameTable
{
    private static Log log = LogFactory.getLog(SessionNameTable.class);

    static String insertSQL = null;
    static String selectSQL = null;
    static String deleteSQL = null;

    static
    {
        StringBuffer sql = null;

        // INSERT STATEMENT
        sql = new StringBuffer(150);
        sql.append("INSERT INTO SESSION_NAME (");
        sql.append("SESSION_KEY,");
        sql.append("SESSION_NAME_ID,");
        sql.append("LANG_CODE,");
        sql.append("NAME) ");
        sql.append("VALUES (?,?,?,?)");
        insertSQL = sql.toString();

        // SELECT STATEMENT
        sql = new StringBuffer(200);
        sql.append("SELECT ");
        sql.append("LANG_CODE,");
        sql.append("NAME, ");
        sql.append("SESSION_NAME_ID ");
        sql.append("FROM SESSION_NAME ");
        sql.append("WHERE SESSION_KEY=? ");
        // Ordering by SESSION_NAME_ID returns names in the order insert stored them.
        sql.append("ORDER BY SESSION_NAME_ID");
        selectSQL = sql.toString();

        // DELETE STATEMENT
        sql = new StringBuffer(100);
        sql.append("DELETE FROM SESSION_NAME ");
        sql.append("WHERE SESSION_KEY=?");
        deleteSQL = sql.toString();
    }

    /**
     * Inserts a list of Name objects into the SESSION_NAME table identified by SESSION_KEY.
     *
     * @param sessionKey The SESSION_KEY.
     * @param nameList Vector of Name objects.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static void
    insert(String sessionKey, Vector nameList, Connection connection) throws SQLException
    {
        // A null or empty list returns before any statement is prepared, so nothing is written.
        if ((nameList == null) || (nameList.size() == 0))
            return;

        PreparedStatement    statement     = null;
        log.info("SessionNameTable - 1");

        try
        {           
            statement = connection.prepareStatement(insertSQL);
            // The session key is bound once; a PreparedStatement keeps a bound parameter across
            // executions, so only indexes 2 to 4 change for each name.
            statement.setString(1, sessionKey.toString());
            log.info("SessionNameTable - 2");
            int listSize = nameList.size();

            for (int nameID = 0; nameID < listSize; nameID++)
            {
		// Each element is cast to Name below, and an element of another type throws
		// ClassCastException after the rows before it are inserted; whether those rows stay
		// depends on the caller's transaction.
		Object element = nameList.elementAt(nameID);
		log.info("name = "+element.toString());
                log.info("SessionNameTable - 3");
                Name name = (Name) nameList.elementAt(nameID);
                log.info("SessionNameTable - 4");
                // The list index becomes SESSION_NAME_ID, so a list of two names gets IDs 0 and 1
                // under the same session key, and inserting the same list again reuses those IDs.
                statement.setInt(2, nameID);
                statement.setString(3, name.getLanguageCode());
                statement.setString(4, name.getValue());

                log.info("insert into SESSION_NAME table:\n\n" +
                    "\t" + insertSQL + "\n" +
                    "\t SESSION_KEY=***\n" +
                    "\t SESSION_NAME_ID=" + nameID + "\n" +
                    "\t LANG_CODE=" + name.getLanguageCode() + "\n" +
                    "\t NAME=" + name.getValue() + "\n");

                // There is one executeUpdate per name; a failure stops the loop and propagates
                // after the finally block.
                statement.executeUpdate();
            }
        } finally {
             try
             {
                 statement.close();
             }

             catch (Exception e)
             {
             e.printStackTrace();
        }
    }
    }

    /**
     * Selects a list of Name objects from SESSION_NAME table identified by SESSION_KEY.
     *
     * @param sessionKey The SESSION_KEY.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static Vector //of Names
    select(String sessionKey, Connection connection) throws SQLException
    {
        // Empty, never null, when the session has no names.
        Vector nameList = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.prepareStatement(selectSQL);
            statement.setString(1, sessionKey.toString());

            log.info("select from the SESSION_NAME table:\n\n" +
                "\t" + selectSQL + "\n" +
                "\t SESSION_KEY=***\n");

            resultSet = statement.executeQuery();

            // Column 1 is LANG_CODE and column 2 is NAME; SESSION_NAME_ID is selected but never
            // read, so a name's position in the Vector, counting from 0, matches its stored ID
            // only when the stored IDs have no gaps.
            while (resultSet.next())
            {
                Name name = new Name();
                name.setValue(resultSet.getString(2));
                name.setLanguageCode(resultSet.getString(1));
                nameList.add(name);
            }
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

        return nameList;
    }

    /**
     * Deletes the list of Name objects identified by the SESSION_KEY.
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
            statement.setString(1, sessionKey.toString());

            log.info("delete from the SESSION_NAME table:\n\n" +
                "\t" + deleteSQL + "\n" +
                "\t SESSION_KEY=***\n");

            // Removes every name row for the key in one statement, leaving rows for other keys
            // untouched.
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
             }
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Sets the pooling property before the connection is acquired, as SessionEntityTable.main
        // also does.
        Config.setStringProperty("juddi.useConnectionPool", "true");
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
        Transaction txn = new Transaction();
        UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();
        // With a null connection the test does nothing and returns normally.
        if (connection != null)
        {
            try
            {
                String sessionKey = uuidgen.uuidgen();
                SessionEntity session = new SessionEntity();
                session.setSessionKey(sessionKey);
                session.setAuthorizedName("uddi_user");
                Vector nameList = new Vector();
                nameList.add(new Name("test", "en"));
                String authorizedUserID = "uddi_user";
                txn.begin(connection);
                // The session row goes in first, then its names, all in one transaction, so a
                // failure at either step rolls both back.
                SessionEntityTable.insert(session, authorizedUserID, connection);
                insert(sessionKey, nameList, connection);
                nameList = select(sessionKey, connection);
                nameList=select(sessionKey, connection);
                txn.commit();
            }
            catch(Exception ex)
            {
                try
                {
                    // Rollback failures are only printed, so the original exception is the one
                    // rethrown.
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
}
