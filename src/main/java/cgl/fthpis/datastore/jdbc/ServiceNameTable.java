package cgl.fthpis.datastore.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.Name;

/**
 * <p>ServiceNameTable corresponds to jUDDI's SERVICE_NAME table: the names of a
 * business service, one row per Name, keyed by SERVICE_KEY.</p>
 */
public class ServiceNameTable
{
    private static Log log = LogFactory.getLog(ServiceNameTable.class);

    static String insertSQL = null;
    static String selectSQL = null;
    static String deleteSQL = null;

    static
    {
        StringBuffer sql = null;

        // INSERT STATEMENT
        sql = new StringBuffer(150);
        // SERVICE_NAME_ID holds each name's position in the caller's list, starting at 0.
        sql.append("INSERT INTO SERVICE_NAME (");
        sql.append("SERVICE_KEY,");
        sql.append("SERVICE_NAME_ID,");
        sql.append("LANG_CODE,");
        sql.append("NAME) ");
        sql.append("VALUES (?,?,?,?)");
        insertSQL = sql.toString();

        // SELECT STATEMENT
        sql = new StringBuffer(200);
        // select() reads LANG_CODE as column 1 and NAME as column 2; the ORDER BY returns
        // the names in the order they were inserted.
        sql.append("SELECT ");
        sql.append("LANG_CODE,");
        sql.append("NAME,");
        sql.append("SERVICE_NAME_ID ");
        sql.append("FROM SERVICE_NAME ");
        sql.append("WHERE SERVICE_KEY=? ");
        sql.append("ORDER BY SERVICE_NAME_ID");
        selectSQL = sql.toString();

        // DELETE STATEMENT
        sql = new StringBuffer(100);
        sql.append("DELETE FROM SERVICE_NAME ");
        sql.append("WHERE SERVICE_KEY=?");
        deleteSQL = sql.toString();
    }

    /**
     * Inserts a list of Name objects into the SERVICE_NAME table under SERVICE_KEY.
     * A null or empty list writes nothing. Nothing here commits.
     *
     * @param serviceKey The SERVICE_KEY.
     * @param list Vector of Name objects.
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
                Name item = (Name) list.elementAt(id);
                statement.setInt(2, id);
                statement.setString(3, item.getLanguageCode());
                statement.setString(4, item.getValue());

                log.info("insert into SERVICE_NAME table:\n\n" +
                    "\t" + insertSQL + "\n" +
                    "\t SERVICE_KEY=" + serviceKey + "\n" +
                    "\t SERVICE_NAME_ID=" + id + "\n" +
                    "\t LANG_CODE=" + item.getLanguageCode() + "\n" +
                    "\t NAME=" + item.getValue() + "\n");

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
                    "the Insert SERVICE_NAME PreparedStatement: " + e.getMessage());
            }
        }
    }

    /**
     * Selects the Name objects of SERVICE_KEY, in insertion order. Never null:
     * a service without names yields an empty Vector.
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

            log.info("select from SERVICE_NAME table:\n\n" +
                "\t" + selectSQL + "\n" +
                "\t SERVICE_KEY=" + serviceKey + "\n");

            resultSet = statement.executeQuery();

            while (resultSet.next())
            {
                Name item = new Name();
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
                    "the Select SERVICE_NAME ResultSet and PreparedStatement: " + e.getMessage());
            }
        }

        return list;
    }

    /**
     * Deletes every SERVICE_NAME row of SERVICE_KEY. Matching no rows is not an error.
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

            log.info("delete from SERVICE_NAME table:\n\n" +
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
                    "the Delete SERVICE_NAME PreparedStatement: " + e.getMessage());
            }
        }
    }
}
