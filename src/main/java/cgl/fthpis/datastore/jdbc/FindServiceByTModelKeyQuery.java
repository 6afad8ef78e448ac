package cgl.fthpis.datastore.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.TModelBag;
import org.apache.juddi.datatype.TModelKey;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.jdbc.DynamicQuery;

/**
 * Finds business service keys by the tModel keys their binding templates refer to, optionally
 * limited to one business and to a set of service keys passed in.
 *
 * By default a service must refer to every tModel key of the bag (andAllKeys); with orAllKeys
 * one of them is enough.
 */
public class FindServiceByTModelKeyQuery
{
    private static Log log = LogFactory.getLog(FindServiceByTModelKeyQuery.class);

    static String selectSQL;

    static
    {
        // The tables are listed without join conditions; appendWhere always supplies them.
        StringBuffer sql = new StringBuffer(200);
        sql.append("SELECT S.SERVICE_KEY, S.LAST_UPDATE ");
        sql.append("FROM BUSINESS_SERVICE S, BINDING_TEMPLATE T, TMODEL_INSTANCE_INFO I ");
        selectSQL = sql.toString();
    }

    /**
     * Runs one query for all keys with orAllKeys, otherwise one query per key, each on the keys
     * left by the previous one.
     *
     * @param businessKey restricts the result to this business when not null or empty
     * @param tModelBag holds tModel keys as Strings or TModelKey objects; a null or empty bag
     *        returns keysIn unchanged
     * @param keysIn initial set of service keys from other find steps, or null for no restriction
     * @param qualifiers
     * @param connection
     * @return the matching service keys, without duplicates
     */
    public static Vector select(String businessKey, TModelBag tModelBag,
        Vector keysIn, FindQualifiers qualifiers, Connection connection)
        throws SQLException
    {
        log.info("cgl.fthpis.datastore.jdbc.FindServiceByTModelKeyQuery.select() function was called.");
        if ((tModelBag == null) || (tModelBag.getTModelKeyVector() == null))
            return keysIn;

        Vector tModelKeys = new Vector();
        Vector items = tModelBag.getTModelKeyVector();
        for (int i = 0; i < items.size(); i++)
        {
            Object item = items.elementAt(i);
            String tModelKey = (item instanceof TModelKey) ? ((TModelKey) item).getValue() : (String) item;
            if ((tModelKey != null) && (tModelKey.length() > 0))
                tModelKeys.addElement(tModelKey);
        }
        if (tModelKeys.size() == 0)
            return keysIn;

        if ((qualifiers != null) && qualifiers.orAllKeys)
            return selectAny(businessKey, tModelKeys, keysIn, qualifiers, connection);

        for (int i = 0; i < tModelKeys.size(); i++)
        {
            Vector one = new Vector();
            one.addElement(tModelKeys.elementAt(i));
            keysIn = selectAny(businessKey, one, keysIn, qualifiers, connection);
        }
        return keysIn;
    }

    /**
     * Runs one query for the services referring to any of the given tModel keys.
     */
    private static Vector selectAny(String businessKey, Vector tModelKeys, Vector keysIn,
        FindQualifiers qualifiers, Connection connection)
        throws SQLException
    {
        // An empty key list means earlier filters matched nothing.
        if ((keysIn != null) && (keysIn.size() == 0))
            return keysIn;

        Vector keysOut = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        DynamicQuery sql = new DynamicQuery(selectSQL);

        appendWhere(sql, businessKey, tModelKeys, qualifiers);
        FindServiceByNameQuery.appendIn(sql, keysIn);
        FindServiceByCategoryQuery.appendOrderBy(sql, qualifiers);

        try
        {
            log.info("sql statement = " + sql.toString());
            statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();
            while (resultSet.next())
            {
                // A service comes back once per matching binding and tModel instance.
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
     * The join conditions are always added, then the tModel keys as alternatives.
     */
    private static void appendWhere(DynamicQuery sql, String businessKey, Vector tModelKeys,
        FindQualifiers qualifiers)
    {
        sql.append("WHERE I.BINDING_KEY = T.BINDING_KEY AND T.SERVICE_KEY = S.SERVICE_KEY ");
        if ((businessKey != null) && (businessKey.length() > 0))
        {
            sql.append("AND S.BUSINESS_KEY = ? ");
            sql.addValue(businessKey);
        }

        int keyCount = tModelKeys.size();
        sql.append("AND I.TMODEL_KEY IN (");
        for (int i = 0; i < keyCount; i++)
        {
            sql.append("?");
            sql.addValue((String) tModelKeys.elementAt(i));
            if ((i + 1) < keyCount)
                sql.append(",");
        }
        sql.append(") ");
    }
}
