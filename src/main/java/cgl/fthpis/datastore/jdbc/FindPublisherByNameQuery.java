package cgl.fthpis.datastore.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.jdbc.DynamicQuery;

/**
 * Dynamically builds and runs the SQL that finds publisher IDs in the PUBLISHER table by
 * publisher name, optionally limited to a set of publisher IDs passed in.
 *
 * NOTE: Variables are local to select(...) so that the DynamicQuery and PreparedStatement
 * objects are not shared between threads.
 */
public class FindPublisherByNameQuery
{
    private static Log log = LogFactory.getLog(FindPublisherByNameQuery.class);

    static String selectSQL;

    static
    {
        StringBuffer sql = new StringBuffer(100);
        sql.append("SELECT P.PUBLISHER_ID ");
        sql.append("FROM PUBLISHER P ");
        selectSQL = sql.toString();
    }

    /**
     * Selects the IDs of the publishers whose name matches. The name matches exactly with the
     * exactNameMatch qualifier and as a prefix otherwise (the caller may add % wildcards); a
     * null or empty name matches every publisher. Results are sorted by name, ascending only
     * with sortByNameAsc and descending otherwise.
     *
     * @param name The publisher name, or null.
     * @param keysIn The publisher IDs to search within, or null for no restriction.
     * @param qualifiers The find qualifiers, or null.
     * @param connection The JDBC Connection.
     * @return the matching PUBLISHER_IDs; empty if none match.
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static Vector select(String name, Vector keysIn, FindQualifiers qualifiers, Connection connection)
            throws SQLException
    {
        // An empty keysIn leaves nothing to match, so it is returned without a query. This also
        // keeps appendIn from producing an empty "IN ()" list.
        if ((keysIn != null) && (keysIn.size() == 0))
            return keysIn;

        Vector keysOut = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        // Values are bound in the order they are added, so the clauses must be appended in the
        // order they appear in the statement.
        DynamicQuery sql = new DynamicQuery(selectSQL);
        boolean hasWhere = appendWhere(sql, name, qualifiers);
        appendIn(sql, keysIn, hasWhere);
        appendOrderBy(sql, qualifiers);

        try
        {
            log.info("sql statement = " + sql.toString());
            statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();
            while (resultSet.next())
                keysOut.addElement(resultSet.getString(1));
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
                log.warn("An Exception was encountered while attempting to close the Find Publisher ResultSet: " + e.getMessage());
            }

            try
            {
                if (statement != null)
                    statement.close();
            }
            catch (Exception e)
            {
                log.warn("An Exception was encountered while attempting to close the Find Publisher Statement: " + e.getMessage());
            }
        }

        return keysOut;
    }

    /**
     * Appends the name condition, if there is a name.
     *
     * @return true if a WHERE clause was written.
     */
    private static boolean appendWhere(DynamicQuery sql, String name, FindQualifiers qualifiers)
    {
        if ((name == null) || (name.length() == 0))
            return false;

        if ((qualifiers != null) && qualifiers.exactNameMatch)
        {
            sql.append("WHERE P.PUBLISHER_NAME = ? ");
            sql.addValue(name);
        }
        else
        {
            sql.append("WHERE P.PUBLISHER_NAME LIKE ? ");
            sql.addValue(name + "%");
        }
        return true;
    }

    /**
     * Restricts the result to the IDs in keysIn, if given. A keysIn reaching here is never empty.
     */
    private static void appendIn(DynamicQuery sql, Vector keysIn, boolean hasWhere)
    {
        if (keysIn == null)
            return;

        sql.append(hasWhere ? "AND P.PUBLISHER_ID IN (" : "WHERE P.PUBLISHER_ID IN (");
        int keyCount = keysIn.size();
        for (int i = 0; i < keyCount; i++)
        {
            sql.append("?");
            sql.addValue((String) keysIn.elementAt(i));
            if ((i + 1) < keyCount)
                sql.append(",");
        }
        sql.append(") ");
    }

    private static void appendOrderBy(DynamicQuery sql, FindQualifiers qualifiers)
    {
        if ((qualifiers != null) && qualifiers.sortByNameAsc && !qualifiers.sortByNameDesc)
            sql.append("ORDER BY P.PUBLISHER_NAME ASC");
        else
            sql.append("ORDER BY P.PUBLISHER_NAME DESC");
    }
}
