package cgl.fthpis.datastore.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.Description;

/**
 * <p>ServiceDescTable corresponds to jUDDI's SERVICE_DESCR table: the descriptions of a
 * business service, one row per Description, keyed by SERVICE_KEY.</p>
 */
public class ServiceDescTable
{
    private static Log log = LogFactory.getLog(ServiceDescTable.class);

    static String insertSQL = null;
    static String selectSQL = null;
    static String deleteSQL = null;

    static
    {
        StringBuffer sql = null;

        // INSERT STATEMENT
        sql = new StringBuffer(150);
        // SERVICE_DESCR_ID holds each description's position in the caller's list, starting at 0.
        sql.append("INSERT INTO SERVICE_DESCR (");
        sql.append("SERVICE_KEY,");
        sql.append("SERVICE_DESCR_ID,");
        sql.append("LANG_CODE,");
        sql.append("DESCR) ");
        sql.append("VALUES (?,?,?,?)");
        insertSQL = sql.toString();

        // SELECT STATEMENT
        sql = new StringBuffer(200);
        // select() reads LANG_CODE as column 1 and DESCR as column 2; the ORDER BY returns
        // the descriptions in the order they were inserted.
        sql.append("SELECT ");
        sql.append("LANG_CODE,");
        sql.append("DESCR,");
        sql.append("SERVICE_DESCR_ID ");
        sql.append("FROM SERVICE_DESCR ");
        sql.append("WHERE SERVICE_KEY=? ");
        sql.append("ORDER BY SERVICE_DESCR_ID");
        selectSQL = sql.toString();

        // DELETE STATEMENT
        sql = new StringBuffer(100);
        sql.append("DELETE FROM SERVICE_DESCR ");
        sql.append("WHERE SERVICE_KEY=?");
        deleteSQL = sql.toString();
    }

    /**
     * Inserts a list of Description objects into the SERVICE_DESCR table under SERVICE_KEY.
     * A null or empty list writes nothing. Nothing here commits.
     *
     * @param serviceKey The SERVICE_KEY.
     * @param list Vector of Description objects.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static void
    insert(String serviceKey, Vector list, Connection connection) throws SQLException
    {
        if ((list == null) || (list.size() == 0))
            return;

        PreparedStatement statement = null;

        try
        {
            statement = connection.prepareStatement(insertSQL);
            statement.setString(1, serviceKey);

            int listSize = list.size();
            for (int id = 0; id < listSize; id++)
            {
                Description item = (Description) list.elementAt(id);
                statement.setInt(2, id);
                statement.setString(3, item.getLanguageCode());
                statement.setString(4, item.getValue());

                log.info("insert into SERVICE_DESCR table:\n\n" +
                    "\t" + insertSQL + "\n" +
                    "\t SERVICE_KEY=" + serviceKey + "\n" +
                    "\t SERVICE_DESCR_ID=" + id + "\n" +
                    "\t LANG_CODE=" + item.getLanguageCode() + "\n" +
                    "\t DESCR=" + item.getValue() + "\n");

                statement.executeUpdate();
            }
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
                    "the Insert SERVICE_DESCR PreparedStatement: " + e.getMessage());
            }
        }
    }

    /**
     * Selects the Description objects of SERVICE_KEY, in insertion order. Never null:
     * a service without descriptions yields an empty Vector.
     *
     * @param serviceKey The SERVICE_KEY.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static Vector
    select(String serviceKey, Connection connection) throws SQLException
    {
        Vector list = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.prepareStatement(selectSQL);
            statement.setString(1, serviceKey);

            log.info("select from SERVICE_DESCR table:\n\n" +
                "\t" + selectSQL + "\n" +
                "\t SERVICE_KEY=" + serviceKey + "\n");

            resultSet = statement.executeQuery();

            while (resultSet.next())
            {
                Description item = new Description();
                item.setLanguageCode(resultSet.getString(1));
                item.setValue(resultSet.getString(2));
                list.add(item);
            }
        }
        finally
        {
            try
            {
                if (resultSet != null)
                    resultSet.close();
                if (statement != null)
                    statement.close();
            }
            catch (Exception e)
            {
                log.warn("An Exception was encountered while attempting to close " +
                    "the Select SERVICE_DESCR ResultSet and PreparedStatement: " + e.getMessage());
            }
        }

        return list;
    }

    /**
     * Deletes every SERVICE_DESCR row of SERVICE_KEY. Matching no rows is not an error.
     *
     * @param serviceKey The SERVICE_KEY.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static void
    delete(String serviceKey, Connection connection) throws SQLException
    {
        PreparedStatement statement = null;

        try
        {
            statement = connection.prepareStatement(deleteSQL);
            statement.setString(1, serviceKey);

            log.info("delete from SERVICE_DESCR table:\n\n" +
                "\t" + deleteSQL + "\n" +
                "\t SERVICE_KEY=" + serviceKey + "\n");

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
                    "the Delete SERVICE_DESCR PreparedStatement: " + e.getMessage());
            }
        }
    }
}
