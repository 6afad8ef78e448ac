package cgl.fthpis.datastore.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.CategoryBag;
import org.apache.juddi.datatype.KeyedReference;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.datatype.tmodel.TModel;
import org.apache.juddi.util.jdbc.DynamicQuery;

/**
 * Finds business service keys by the keyed references of a CategoryBag, optionally limited to
 * one business and to a set of service keys passed in.
 *
 * A keyed reference matches a SERVICE_CATEGORY row with the same tModel key and key value. For
 * the general keywords tModel (also used when the tModel key is missing) the key name must match
 * too. By default a service must match every reference (andAllKeys); orAllKeys asks for any
 * reference, and orLikeKeys for any reference of each tModel key.
 */
public class FindServiceByCategoryQuery
{
    private static Log log = LogFactory.getLog(FindServiceByCategoryQuery.class);

    static String selectSQL;

    static
    {
        // Both tables are listed without a join condition; appendWhere always supplies it.
        StringBuffer sql = new StringBuffer(200);
        sql.append("SELECT S.SERVICE_KEY, S.LAST_UPDATE ");
        sql.append("FROM BUSINESS_SERVICE S, SERVICE_CATEGORY C ");
        selectSQL = sql.toString();
    }

    /**
     * Splits the bag into groups of references that are alternatives (one group per reference
     * by default) and runs one query per group, each on the keys left by the previous one.
     *
     * @param businessKey restricts the result to this business when not null or empty
     * @param categoryBag a null or empty bag returns keysIn unchanged
     * @param keysIn initial set of service keys from other find steps, or null for no restriction
     * @param qualifiers
     * @param connection
     * @return the matching service keys, without duplicates
     */
    public static Vector select(String businessKey, CategoryBag categoryBag,
        Vector keysIn, FindQualifiers qualifiers, Connection connection)
        throws SQLException
    {
        log.info("cgl.fthpis.datastore.jdbc.FindServiceByCategoryQuery.select() function was called.");
        if ((categoryBag == null) || (categoryBag.getKeyedReferenceVector() == null))
            return keysIn;

        boolean orAll = (qualifiers != null) && qualifiers.orAllKeys;
        boolean orLike = (qualifiers != null) && qualifiers.orLikeKeys;
        Vector groups = new Vector();
        Vector refs = categoryBag.getKeyedReferenceVector();
        for (int i = 0; i < refs.size(); i++)
        {
            KeyedReference ref = (KeyedReference) refs.elementAt(i);
            Vector group = null;
            for (int g = 0; (group == null) && (g < groups.size()); g++)
            {
                Vector candidate = (Vector) groups.elementAt(g);
                KeyedReference other = (KeyedReference) candidate.elementAt(0);
                if (orAll || (orLike && tModelKeyOf(ref).equalsIgnoreCase(tModelKeyOf(other))))
                    group = candidate;
            }
            if (group == null)
            {
                group = new Vector();
                groups.addElement(group);
            }
            group.addElement(ref);
        }

        for (int g = 0; g < groups.size(); g++)
            keysIn = selectAny(businessKey, (Vector) groups.elementAt(g), keysIn, qualifiers, connection);
        return keysIn;
    }

    /**
     * Runs one query for the services matching any of the given keyed references.
     */
    private static Vector selectAny(String businessKey, Vector refs, Vector keysIn,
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

        appendWhere(sql, businessKey, refs, qualifiers);
        FindServiceByNameQuery.appendIn(sql, keysIn);
        appendOrderBy(sql, qualifiers);

        try
        {
            log.info("sql statement = " + sql.toString());
            statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();
            while (resultSet.next())
            {
                // A service matching several references comes back once per reference.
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
     * The tModel key of a reference; a missing one stands for the general keywords tModel.
     */
    private static String tModelKeyOf(KeyedReference ref)
    {
        String tModelKey = ref.getTModelKey();
        if ((tModelKey == null) || (tModelKey.length() == 0))
            return TModel.GENERAL_KEYWORDS_TMODEL_KEY;
        return tModelKey;
    }

    /**
     * The join condition is always added, then one OR'ed condition per reference. Missing key
     * names and values are matched as empty strings.
     */
    private static void appendWhere(DynamicQuery sql, String businessKey, Vector refs,
        FindQualifiers qualifiers)
    {
        sql.append("WHERE C.SERVICE_KEY = S.SERVICE_KEY ");
        if ((businessKey != null) && (businessKey.length() > 0))
        {
            sql.append("AND S.BUSINESS_KEY = ? ");
            sql.addValue(businessKey);
        }

        int refCount = refs.size();
        sql.append("AND (");
        for (int i = 0; i < refCount; i++)
        {
            KeyedReference ref = (KeyedReference) refs.elementAt(i);
            String tModelKey = tModelKeyOf(ref);
            String name = (ref.getKeyName() == null) ? "" : ref.getKeyName();
            String value = (ref.getKeyValue() == null) ? "" : ref.getKeyValue();

            if (tModelKey.equalsIgnoreCase(TModel.GENERAL_KEYWORDS_TMODEL_KEY))
            {
                sql.append("(C.TMODEL_KEY_REF = ? AND C.KEY_NAME = ? AND C.KEY_VALUE = ?)");
                sql.addValue(tModelKey);
                sql.addValue(name);
                sql.addValue(value);
            }
            else
            {
                sql.append("(C.TMODEL_KEY_REF = ? AND C.KEY_VALUE = ?)");
                sql.addValue(tModelKey);
                sql.addValue(value);
            }
            if ((i + 1) < refCount)
                sql.append(" OR ");
        }
        sql.append(") ");
    }

    /**
     * Newest first unless the qualifiers ask for ascending date order. FindServiceByTModelKeyQuery
     * uses it too.
     */
    static void appendOrderBy(DynamicQuery sql, FindQualifiers qualifiers)
    {
        sql.append("ORDER BY ");
        if ((qualifiers != null) && qualifiers.sortByDateAsc)
            sql.append("S.LAST_UPDATE ASC");
        else
            sql.append("S.LAST_UPDATE DESC");
    }
}
