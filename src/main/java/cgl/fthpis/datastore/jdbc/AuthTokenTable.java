package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.Publisher;
import cgl.fthpis.datatype.PublisherDocument;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>AuthTokenTable corresponds to jUDDI's AUTH_TOKEN table.</p>
 *
 * A token is stored with TOKEN_STATE 1 (active) and retired by setting it to 0. The data store
 * treats a state of zero or less as expired, and an active token as expired once LAST_USED is
 * older than the juddi.authTokenTimeout. The token value is never written to the log.
 */
public class AuthTokenTable
{
    private static Log log = LogFactory.getLog(AuthTokenTable.class);

    /** TOKEN_STATE of a token that may still be used. */
    static final int TOKEN_ACTIVE = 1;
    /** TOKEN_STATE of a retired token. */
    static final int TOKEN_RETIRED = 0;

    static String insertSQL = null;
    static String invalidateSQL = null;
    static String touchSQL = null;
    static String selectPublisherSQL = null;
    static String selectTokenStateSQL = null;
    static String selectLastUsedSQL = null;

    static
    {
        StringBuffer sql = null;

        // INSERT STATEMENT
        // Parameter indexes: 1 AUTH_TOKEN, 2 PUBLISHER_ID, 3 PUBLISHER_NAME, 4 CREATED,
        // 5 LAST_USED, 6 NUMBER_OF_USES, 7 TOKEN_STATE.
        sql = new StringBuffer(200);
        sql.append("INSERT INTO AUTH_TOKEN (");
        sql.append("AUTH_TOKEN,");
        sql.append("PUBLISHER_ID,");
        sql.append("PUBLISHER_NAME,");
        sql.append("CREATED,");
        sql.append("LAST_USED,");
        sql.append("NUMBER_OF_USES,");
        sql.append("TOKEN_STATE) ");
        sql.append("VALUES (?,?,?,?,?,?,?)");
        insertSQL = sql.toString();

        // INVALIDATE STATEMENT
        // Only the state changes; the data store calls touch() right after to record the time.
        sql = new StringBuffer(100);
        sql.append("UPDATE AUTH_TOKEN ");
        sql.append("SET TOKEN_STATE=? ");
        sql.append("WHERE AUTH_TOKEN=?");
        invalidateSQL = sql.toString();

        // TOUCH STATEMENT
        sql = new StringBuffer(150);
        sql.append("UPDATE AUTH_TOKEN ");
        sql.append("SET LAST_USED=?,");
        sql.append("NUMBER_OF_USES=NUMBER_OF_USES+1 ");
        sql.append("WHERE AUTH_TOKEN=?");
        touchSQL = sql.toString();

        // SELECT PUBLISHER STATEMENT
        // The flags come from the PUBLISHER row, if it still exists.
        sql = new StringBuffer(250);
        sql.append("SELECT ");
        sql.append("A.PUBLISHER_ID,");
        sql.append("A.PUBLISHER_NAME,");
        sql.append("P.IS_ADMIN,");
        sql.append("P.IS_ENABLED ");
        sql.append("FROM AUTH_TOKEN A ");
        sql.append("LEFT JOIN PUBLISHER P ON P.PUBLISHER_ID=A.PUBLISHER_ID ");
        sql.append("WHERE A.AUTH_TOKEN=?");
        selectPublisherSQL = sql.toString();

        // SELECT TOKEN STATE STATEMENT
        sql = new StringBuffer(100);
        sql.append("SELECT TOKEN_STATE ");
        sql.append("FROM AUTH_TOKEN ");
        sql.append("WHERE AUTH_TOKEN=?");
        selectTokenStateSQL = sql.toString();

        // SELECT LAST USED STATEMENT
        sql = new StringBuffer(100);
        sql.append("SELECT LAST_USED ");
        sql.append("FROM AUTH_TOKEN ");
        sql.append("WHERE AUTH_TOKEN=?");
        selectLastUsedSQL = sql.toString();
    }

    /**
     * Stores a new, active token for the publisher. CREATED and LAST_USED are both set to now
     * and NUMBER_OF_USES to 0.
     *
     * @param authToken The token.
     * @param publisher The Publisher the token was issued to.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static void
    insert(String authToken, Publisher publisher, Connection connection) throws SQLException
    {
        PreparedStatement statement = null;
        Timestamp now = new Timestamp(System.currentTimeMillis());

        try
        {
            statement = connection.prepareStatement(insertSQL);
            statement.setString(1, authToken);
            statement.setString(2, publisher.getPublisherID());
            statement.setString(3, publisher.getName());
            statement.setTimestamp(4, now);
            statement.setTimestamp(5, now);
            statement.setInt(6, 0);
            statement.setInt(7, TOKEN_ACTIVE);

            log.info("insert into AUTH_TOKEN table:\n\n" +
                "\t" + insertSQL + "\n" +
                "\t AUTH_TOKEN=***\n" +
                "\t PUBLISHER_ID=" + publisher.getPublisherID() + "\n" +
                "\t PUBLISHER_NAME=" + publisher.getName() + "\n" +
                "\t CREATED=LAST_USED=" + now.getTime() + "\n" +
                "\t NUMBER_OF_USES=0\n" +
                "\t TOKEN_STATE=" + TOKEN_ACTIVE + "\n");

            statement.executeUpdate();
        }
        finally
        {
            close(statement, "Insert");
        }
    }

    /**
     * Retires the token by setting its TOKEN_STATE to 0.
     *
     * @param authToken The token.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static void
    invalidate(String authToken, Connection connection) throws SQLException
    {
        PreparedStatement statement = null;

        try
        {
            statement = connection.prepareStatement(invalidateSQL);
            statement.setInt(1, TOKEN_RETIRED);
            statement.setString(2, authToken);

            log.info("update AUTH_TOKEN table:\n\n" +
                "\t" + invalidateSQL + "\n" +
                "\t TOKEN_STATE=" + TOKEN_RETIRED + "\n" +
                "\t AUTH_TOKEN=***\n");

            statement.executeUpdate();
        }
        finally
        {
            close(statement, "Invalidate");
        }
    }

    /**
     * Sets the token's LAST_USED to now and counts one more use.
     *
     * @param authToken The token.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static void
    touch(String authToken, Connection connection) throws SQLException
    {
        PreparedStatement statement = null;
        Timestamp now = new Timestamp(System.currentTimeMillis());

        try
        {
            statement = connection.prepareStatement(touchSQL);
            statement.setTimestamp(1, now);
            statement.setString(2, authToken);

            log.info("update AUTH_TOKEN table:\n\n" +
                "\t" + touchSQL + "\n" +
                "\t LAST_USED=" + now.getTime() + "\n" +
                "\t AUTH_TOKEN=***\n");

            statement.executeUpdate();
        }
        finally
        {
            close(statement, "Touch");
        }
    }

    /**
     * Selects the publisher the token was issued to, whatever the token's state.
     *
     * @param authToken The token.
     * @param connection The JDBC Connection.
     * @return a Publisher with the ID and name stored with the token and the admin and enabled
     *         flags of its PUBLISHER row (false if that row is gone), or null for an unknown token.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static Publisher
    selectPublisher(String authToken, Connection connection) throws SQLException
    {
        Publisher publisher = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.prepareStatement(selectPublisherSQL);
            statement.setString(1, authToken);

            log.info("select from AUTH_TOKEN table:\n\n" +
                "\t" + selectPublisherSQL + "\n" +
                "\t AUTH_TOKEN=***\n");

            resultSet = statement.executeQuery();

            if (resultSet.next())
            {
                publisher = PublisherDocument.Factory.newInstance().addNewPublisher();
                publisher.setPublisherID(resultSet.getString(1));
                publisher.setName(resultSet.getString(2));
                publisher.setIsAdmin("true".equalsIgnoreCase(resultSet.getString(3)));
                publisher.setIsEnabled("true".equalsIgnoreCase(resultSet.getString(4)));
            }
        }
        finally
        {
            close(resultSet, statement, "Select Publisher");
        }

        return publisher;
    }

    /**
     * Selects the token's TOKEN_STATE: 1 while active, 0 once retired.
     *
     * @param authToken The token.
     * @param connection The JDBC Connection.
     * @return the state, or -1 for an unknown token (which the data store treats as expired).
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static long
    selectTokenState(String authToken, Connection connection) throws SQLException
    {
        long tokenState = -1;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.prepareStatement(selectTokenStateSQL);
            statement.setString(1, authToken);

            log.info("select from AUTH_TOKEN table:\n\n" +
                "\t" + selectTokenStateSQL + "\n" +
                "\t AUTH_TOKEN=***\n");

            resultSet = statement.executeQuery();

            if (resultSet.next())
                tokenState = resultSet.getLong(1);
        }
        finally
        {
            close(resultSet, statement, "Select Token State");
        }

        return tokenState;
    }

    /**
     * Selects the token's LAST_USED time.
     *
     * @param authToken The token.
     * @param connection The JDBC Connection.
     * @return LAST_USED in milliseconds since the epoch, or -1 for an unknown token or a NULL
     *         value.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static long
    selectLastUsed(String authToken, Connection connection) throws SQLException
    {
        long lastUsed = -1;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.prepareStatement(selectLastUsedSQL);
            statement.setString(1, authToken);

            log.info("select from AUTH_TOKEN table:\n\n" +
                "\t" + selectLastUsedSQL + "\n" +
                "\t AUTH_TOKEN=***\n");

            resultSet = statement.executeQuery();

            if (resultSet.next())
            {
                Timestamp timeStamp = resultSet.getTimestamp(1);
                if (timeStamp != null)
                    lastUsed = timeStamp.getTime();
            }
        }
        finally
        {
            close(resultSet, statement, "Select Last Used");
        }

        return lastUsed;
    }

    /**
     * Closes the ResultSet, if any, and then the statement. A failure is only logged, so it never
     * replaces the outcome of the caller's try block.
     */
    private static void close(ResultSet resultSet, PreparedStatement statement, String what)
    {
        try
        {
            if (resultSet != null)
                resultSet.close();
        }
        catch (Exception e)
        {
            log.warn("An Exception was encountered while attempting to close the " + what +
                " AuthToken ResultSet: " + e.getMessage());
        }

        close(statement, what);
    }

    private static void close(PreparedStatement statement, String what)
    {
        try
        {
            if (statement != null)
                statement.close();
        }
        catch (Exception e)
        {
            log.warn("An Exception was encountered while attempting to close the " + what +
                " AuthToken PreparedStatement: " + e.getMessage());
        }
    }
}
