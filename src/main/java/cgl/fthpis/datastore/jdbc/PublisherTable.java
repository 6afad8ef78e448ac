package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.Publisher;
import cgl.fthpis.datatype.PublisherDocument;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>PublisherTable corresponds to jUDDI's PUBLISHER table.</p>
 *
 * The project's Publisher carries only the ID, the name and the admin and enabled flags, so
 * EMAIL_ADDRESS and the MAX_* columns are left NULL on insert and are not read back. The flags
 * are stored as the strings "true" and "false", as jUDDI stores them.
 */
public class PublisherTable
{
    private static Log log = LogFactory.getLog(PublisherTable.class);

    static String insertSQL = null;
    static String deleteSQL = null;
    static String selectSQL = null;

    static
    {
        StringBuffer sql = null;

        // INSERT STATEMENT
        // Parameter indexes: 1 PUBLISHER_ID, 2 PUBLISHER_NAME, 3 IS_ADMIN, 4 IS_ENABLED.
        sql = new StringBuffer(150);
        sql.append("INSERT INTO PUBLISHER (");
        sql.append("PUBLISHER_ID,");
        sql.append("PUBLISHER_NAME,");
        sql.append("IS_ADMIN,");
        sql.append("IS_ENABLED) ");
        sql.append("VALUES (?,?,?,?)");
        insertSQL = sql.toString();

        // DELETE STATEMENT
        sql = new StringBuffer(100);
        sql.append("DELETE FROM PUBLISHER ");
        sql.append("WHERE PUBLISHER_ID=?");
        deleteSQL = sql.toString();

        // SELECT STATEMENT
        // select() reads by position: 1 PUBLISHER_NAME, 2 IS_ADMIN, 3 IS_ENABLED.
        sql = new StringBuffer(200);
        sql.append("SELECT ");
        sql.append("PUBLISHER_NAME,");
        sql.append("IS_ADMIN,");
        sql.append("IS_ENABLED ");
        sql.append("FROM PUBLISHER ");
        sql.append("WHERE PUBLISHER_ID=?");
        selectSQL = sql.toString();
    }

    /**
     * Inserts a Publisher into the PUBLISHER table.
     *
     * @param publisher The Publisher.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static void
    insert(Publisher publisher, Connection connection) throws SQLException
    {
        PreparedStatement statement = null;
        String isAdmin = String.valueOf(publisher.getIsAdmin());
        String isEnabled = String.valueOf(publisher.getIsEnabled());

        try
        {
            statement = connection.prepareStatement(insertSQL);
            statement.setString(1, publisher.getPublisherID());
            statement.setString(2, publisher.getName());
            statement.setString(3, isAdmin);
            statement.setString(4, isEnabled);

            log.info("insert into PUBLISHER table:\n\n" +
                "\t" + insertSQL + "\n" +
                "\t PUBLISHER_ID=" + publisher.getPublisherID() + "\n" +
                "\t PUBLISHER_NAME=" + publisher.getName() + "\n" +
                "\t IS_ADMIN=" + isAdmin + "\n" +
                "\t IS_ENABLED=" + isEnabled + "\n");

            statement.executeUpdate();
        }
        finally
        {
            try
            {
                if (statement != null)
                    statement.close();
            }
            catch (Exception e)
            {
                log.warn("An Exception was encountered while attempting to close " +
                    "the Insert Publisher PreparedStatement: " + e.getMessage());
            }
        }
    }

    /**
     * Deletes the Publisher identified by PUBLISHER_ID.
     *
     * @param publisherID The PUBLISHER_ID.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static void
    delete(String publisherID, Connection connection) throws SQLException
    {
        PreparedStatement statement = null;

        try
        {
            statement = connection.prepareStatement(deleteSQL);
            statement.setString(1, publisherID);

            log.info("delete from PUBLISHER table:\n\n" +
                "\t" + deleteSQL + "\n" +
                "\t PUBLISHER_ID=" + publisherID + "\n");

            statement.executeUpdate();
        }
        finally
        {
            try
            {
                if (statement != null)
                    statement.close();
            }
            catch (Exception e)
            {
                log.warn("An Exception was encountered while attempting to " +
                    "close the Delete Publisher PreparedStatement: " + e.getMessage());
            }
        }
    }

    /**
     * Selects the Publisher identified by PUBLISHER_ID. IS_ADMIN and IS_ENABLED are true only
     * when the stored value is "true" (in any case); NULL or anything else reads as false.
     *
     * @param publisherID The PUBLISHER_ID.
     * @param connection The JDBC Connection.
     * @return the Publisher, or null if no row has this PUBLISHER_ID.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static Publisher
    select(String publisherID, Connection connection) throws SQLException
    {
        Publisher publisher = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.prepareStatement(selectSQL);
            statement.setString(1, publisherID);

            log.info("select from PUBLISHER table:\n\n" +
                "\t" + selectSQL + "\n" +
                "\t PUBLISHER_ID=" + publisherID + "\n");

            resultSet = statement.executeQuery();

            if (resultSet.next())
            {
                publisher = PublisherDocument.Factory.newInstance().addNewPublisher();
                // PUBLISHER_ID is not in the select list, so it is copied from the argument.
                publisher.setPublisherID(publisherID);
                publisher.setName(resultSet.getString(1));
                publisher.setIsAdmin("true".equalsIgnoreCase(resultSet.getString(2)));
                publisher.setIsEnabled("true".equalsIgnoreCase(resultSet.getString(3)));
            }
        }
        finally
        {
            try
            {
                if (resultSet != null)
                    resultSet.close();
            }
            catch (Exception e)
            {
                log.warn("An Exception was encountered while attempting to " +
                    "close the Select Publisher ResultSet: " + e.getMessage());
            }

            try
            {
                if (statement != null)
                    statement.close();
            }
            catch (Exception e)
            {
                log.warn("An Exception was encountered while attempting to " +
                    "close the Select Publisher PreparedStatement: " + e.getMessage());
            }
        }

        return publisher;
    }
}
