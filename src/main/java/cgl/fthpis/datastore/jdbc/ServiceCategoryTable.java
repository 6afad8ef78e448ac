package cgl.fthpis.datastore.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.KeyedReference;

/**
 * <p>ServiceCategoryTable corresponds to jUDDI's SERVICE_CATEGORY table: the category
 * references of a business service, one row per KeyedReference of its category bag,
 * keyed by SERVICE_KEY.</p>
 */
public class ServiceCategoryTable
{
    private static Log log = LogFactory.getLog(ServiceCategoryTable.class);

    static String insertSQL = null;
    static String selectSQL = null;
    static String deleteSQL = null;

    static
    {
        StringBuffer sql = null;

        // INSERT STATEMENT
        sql = new StringBuffer(150);
        // CATEGORY_ID holds each reference's position in the caller's list, starting at 0.
        sql.append("INSERT INTO SERVICE_CATEGORY (");
        sql.append("SERVICE_KEY,");
        sql.append("CATEGORY_ID,");
        sql.append("TMODEL_KEY_REF,");
        sql.append("KEY_NAME,");
        sql.append("KEY_VALUE) ");
        sql.append("VALUES (?,?,?,?,?)");
        insertSQL = sql.toString();

        // SELECT STATEMENT
        sql = new StringBuffer(200);
        // select() reads TMODEL_KEY_REF, KEY_NAME and KEY_VALUE as columns 1 to 3; the ORDER BY
        // returns the references in the order they were inserted.
        sql.append("SELECT ");
        sql.append("TMODEL_KEY_REF,");
        sql.append("KEY_NAME,");
        sql.append("KEY_VALUE,");
        sql.append("CATEGORY_ID ");
        sql.append("FROM SERVICE_CATEGORY ");
        sql.append("WHERE SERVICE_KEY=? ");
        sql.append("ORDER BY CATEGORY_ID");
        selectSQL = sql.toString();

        // DELETE STATEMENT
        sql = new StringBuffer(100);
        sql.append("DELETE FROM SERVICE_CATEGORY ");
        sql.append("WHERE SERVICE_KEY=?");
        deleteSQL = sql.toString();
    }

    /**
     * Inserts a list of KeyedReference objects into the SERVICE_CATEGORY table under SERVICE_KEY.
     * A null or empty list writes nothing. Nothing here commits.
     *
     * @param serviceKey The SERVICE_KEY.
     * @param list Vector of KeyedReference objects.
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
                KeyedReference item = (KeyedReference) list.elementAt(id);
                statement.setInt(2, id);
                // A reference without a tModel key is stored with a NULL TMODEL_KEY_REF.
                statement.setString(3, item.getTModelKey());
                statement.setString(4, item.getKeyName());
                statement.setString(5, item.getKeyValue());

                log.info("insert into SERVICE_CATEGORY table:\n\n" +
                    "\t" + insertSQL + "\n" +
                    "\t SERVICE_KEY=" + serviceKey + "\n" +
                    "\t CATEGORY_ID=" + id + "\n" +
                    "\t TMODEL_KEY_REF=" + item.getTModelKey() + "\n" +
                    "\t KEY_NAME=" + item.getKeyName() + "\n" +
                    "\t KEY_VALUE=" + item.getKeyValue() + "\n");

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
                    "the Insert SERVICE_CATEGORY PreparedStatement: " + e.getMessage());
            }
        }
    }

    /**
     * Selects the KeyedReference objects of SERVICE_KEY, in insertion order. Never null:
     * a service without references yields an empty Vector.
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

            log.info("select from SERVICE_CATEGORY table:\n\n" +
                "\t" + selectSQL + "\n" +
                "\t SERVICE_KEY=" + serviceKey + "\n");

            resultSet = statement.executeQuery();

            while (resultSet.next())
            {
                KeyedReference item = new KeyedReference();
                item.setTModelKey(resultSet.getString(1));
                item.setKeyName(resultSet.getString(2));
                item.setKeyValue(resultSet.getString(3));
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
                    "the Select SERVICE_CATEGORY ResultSet and PreparedStatement: " + e.getMessage());
            }
        }

        return list;
    }

    /**
     * Deletes every SERVICE_CATEGORY row of SERVICE_KEY. Matching no rows is not an error.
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

            log.info("delete from SERVICE_CATEGORY table:\n\n" +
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
                    "the Delete SERVICE_CATEGORY PreparedStatement: " + e.getMessage());
            }
        }
    }
}
