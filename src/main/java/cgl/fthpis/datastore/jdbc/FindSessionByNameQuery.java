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
 * Finds session keys by name, optionally limited to a set of session keys passed in.
 *
 * A name matches as a prefix and ignores case, unless the qualifiers ask for exactNameMatch or
 * caseSensitiveMatch. A name with a language code also requires a LANG_CODE starting with it.
 * Several names are alternatives (OR). A null or empty name vector adds no name condition, so
 * every named session (or every one in keysIn) is returned.
 */
public class FindSessionByNameQuery
{
    private static Log log = LogFactory.getLog(FindSessionByNameQuery.class);

    static String selectSQL;

    static
    {
        // Both tables are listed without a join condition; appendWhere always supplies it.
        StringBuffer sql = new StringBuffer(200);
        sql.append("SELECT S.SESSION_KEY, S.LAST_UPDATE, N.NAME ");
        sql.append("FROM SESSION_ENTITY S, SESSION_NAME N ");
        selectSQL = sql.toString();
    }

    /**
     * @param names Vector of jUDDI Name objects (or Strings)
     * @param keysIn initial set of session keys from other find steps, or null for no restriction
     * @param qualifiers
     * @param connection
     * @return the matching session keys, without duplicates
     */
    public static Vector select(Vector names, Vector keysIn,
        FindQualifiers qualifiers, Connection connection)
        throws SQLException
    {
        log.info("cgl.fthpis.datastore.jdbc.FindSessionByNameQuery.select() function was called.");

        // An empty key list means earlier filters matched nothing.
        if ((keysIn != null) && (keysIn.size() == 0))
            return keysIn;

        Vector keysOut = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        DynamicQuery sql = new DynamicQuery(selectSQL);

        appendWhere(sql, names, qualifiers);
        appendIn(sql, keysIn);
        FindServiceByNameQuery.appendOrderBy(sql, qualifiers);

        try
        {
            log.info("sql statement = " + sql.toString());
            statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();
            while (resultSet.next())
            {
                // A session with several matching names comes back once per name.
                String key = resultSet.getString(1);
                if (!keysOut.contains(key))
                    keysOut.addElement(key);
            }
        }
        finally
        {
            try
            {
                resultSet.close();
            }
            catch (Exception e)
            {
                log.warn("An Exception was encountered while attempting to close the Find Session ResultSet: " + e.getMessage());
            }
            try
            {
                statement.close();
            }
            catch (Exception e)
            {
                log.warn("An Exception was encountered while attempting to close the Find Session Statement: " + e.getMessage());
            }
        }
        return keysOut;
    }

    /**
     * The join condition is always added; the names match as in FindServiceByNameQuery.
     */
    private static void appendWhere(DynamicQuery sql, Vector names,
        FindQualifiers qualifiers)
    {
        sql.append("WHERE N.SESSION_KEY = S.SESSION_KEY ");
        FindServiceByNameQuery.appendNames(sql, names, qualifiers);
    }

    /**
     * Each key gets its own placeholder: three keys give "AND S.SESSION_KEY IN (?,?,?) ".
     */
    private static void appendIn(DynamicQuery sql, Vector keysIn)
    {
        if (keysIn == null)
            return;

        sql.append("AND S.SESSION_KEY IN (");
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
}
