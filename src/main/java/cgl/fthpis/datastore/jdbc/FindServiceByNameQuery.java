package cgl.fthpis.datastore.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.Name;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.jdbc.DynamicQuery;

/**
 * Finds business service keys by name, optionally limited to one business and to a set of
 * service keys passed in.
 *
 * A name matches as a prefix and ignores case, unless the qualifiers ask for exactNameMatch or
 * caseSensitiveMatch. A name with a language code also requires a LANG_CODE starting with it.
 * Several names are alternatives (OR). A null or empty name vector adds no name condition, so
 * every named service of the business (or in keysIn) is returned.
 */
public class FindServiceByNameQuery
{
    private static Log log = LogFactory.getLog(FindServiceByNameQuery.class);

    static String selectSQL;

    static
    {
        // Both tables are listed without a join condition; appendWhere always supplies it.
        StringBuffer sql = new StringBuffer(200);
        sql.append("SELECT S.SERVICE_KEY, S.LAST_UPDATE, N.NAME ");
        sql.append("FROM BUSINESS_SERVICE S, SERVICE_NAME N ");
        selectSQL = sql.toString();
    }

    /**
     * @param businessKey restricts the result to this business when not null or empty
     * @param names Vector of jUDDI Name objects (or Strings)
     * @param keysIn initial set of service keys from other find steps, or null for no restriction
     * @param qualifiers
     * @param connection
     * @return the matching service keys, without duplicates
     */
    public static Vector select(String businessKey, Vector names, Vector keysIn,
        FindQualifiers qualifiers, Connection connection)
        throws SQLException
    {
        log.info("cgl.fthpis.datastore.jdbc.FindServiceByNameQuery.select() function was called.");

        // An empty key list means earlier filters matched nothing.
        if ((keysIn != null) && (keysIn.size() == 0))
            return keysIn;

        Vector keysOut = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        DynamicQuery sql = new DynamicQuery(selectSQL);

        appendWhere(sql, businessKey, names, qualifiers);
        appendIn(sql, keysIn);
        appendOrderBy(sql, qualifiers);

        try
        {
            log.info("sql statement = " + sql.toString());
            statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();
            while (resultSet.next())
            {
                // A service with several matching names comes back once per name.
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
                log.warn("An Exception was encountered while attempting to close the Find BusinessService ResultSet: " + e.getMessage());
            }
            try
            {
                statement.close();
            }
            catch (Exception e)
            {
                log.warn("An Exception was encountered while attempting to close the Find BusinessService Statement: " + e.getMessage());
            }
        }
        return keysOut;
    }

    /**
     * The join condition is always added.
     */
    private static void appendWhere(DynamicQuery sql, String businessKey,
        Vector names, FindQualifiers qualifiers)
    {
        sql.append("WHERE N.SERVICE_KEY = S.SERVICE_KEY ");
        if ((businessKey != null) && (businessKey.length() > 0))
        {
            sql.append("AND S.BUSINESS_KEY = ? ");
            sql.addValue(businessKey);
        }
        appendNames(sql, names, qualifiers);
    }

    /**
     * Adds the name conditions on N.NAME and N.LANG_CODE; FindSessionByNameQuery and
     * FindContextByNameQuery use it too. Names with no value are skipped.
     */
    static void appendNames(DynamicQuery sql, Vector names, FindQualifiers qualifiers)
    {
        if (names == null)
            return;

        boolean exact = (qualifiers != null) && qualifiers.exactNameMatch;
        boolean caseSensitive = (qualifiers != null) && qualifiers.caseSensitiveMatch;
        boolean first = true;
        for (int i = 0; i < names.size(); i++)
        {
            // Plain String names are accepted as well as jUDDI Name objects.
            Object item = names.elementAt(i);
            Name name = (item instanceof String) ? new Name((String) item) : (Name) item;
            String value = (name == null) ? null : name.getValue();
            if ((value == null) || (value.length() == 0))
                continue;

            sql.append(first ? "AND ((" : " OR (");
            first = false;

            if (!caseSensitive)
                value = value.toUpperCase();
            String column = caseSensitive ? "N.NAME" : "UPPER(N.NAME)";
            if (exact)
            {
                sql.append(column + " = ?");
            }
            else
            {
                // Prefix match, unless the caller already gave a trailing wildcard.
                sql.append(column + " LIKE ?");
                if (!value.endsWith("%"))
                    value = value + "%";
            }
            sql.addValue(value);

            String langCode = name.getLanguageCode();
            if ((langCode != null) && (langCode.length() > 0))
            {
                sql.append(" AND UPPER(N.LANG_CODE) LIKE ?");
                sql.addValue(langCode.toUpperCase() + "%");
            }
            sql.append(")");
        }
        if (!first)
            sql.append(") ");
    }

    /**
     * Each key gets its own placeholder: three keys give "AND S.SERVICE_KEY IN (?,?,?) ".
     * FindServiceByCategoryQuery and FindServiceByTModelKeyQuery use it too.
     */
    static void appendIn(DynamicQuery sql, Vector keysIn)
    {
        if (keysIn == null)
            return;

        sql.append("AND S.SERVICE_KEY IN (");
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

    /**
     * Sorts by name then date, or by date then name when only a date order is requested. Names
     * sort ascending unless only sortByNameDesc is given; dates sort descending unless only
     * sortByDateAsc is given. FindSessionByNameQuery uses it too.
     */
    static void appendOrderBy(DynamicQuery sql, FindQualifiers qualifiers)
    {
        String nameOrder = "N.NAME ASC";
        String dateOrder = "S.LAST_UPDATE DESC";
        boolean nameFirst = true;
        if (qualifiers != null)
        {
            if (qualifiers.sortByNameDesc && !qualifiers.sortByNameAsc)
                nameOrder = "N.NAME DESC";
            if (qualifiers.sortByDateAsc && !qualifiers.sortByDateDesc)
                dateOrder = "S.LAST_UPDATE ASC";
            nameFirst = qualifiers.sortByNameAsc || qualifiers.sortByNameDesc ||
                !(qualifiers.sortByDateAsc || qualifiers.sortByDateDesc);
        }
        sql.append("ORDER BY ");
        sql.append(nameFirst ? nameOrder + "," + dateOrder : dateOrder + "," + nameOrder);
    }
}
