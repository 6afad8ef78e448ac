package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.lease.Lease;
import cgl.fthpis.datatype.lease.LeaseExpirationDate;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.ISO_8601_UTC;
import org.apache.juddi.util.jdbc.DynamicQuery;

/**
 * Finds context keys whose lease expires at or after the expiration date of a given Lease,
 * optionally limited to a set of context keys passed in.
 */
public class FindContextByLeaseQuery
{
    private static Log log = LogFactory.getLog(FindContextByLeaseQuery.class);

    static String selectSQL;

    static
    {
        // Both tables are listed without a join condition; appendWhere always supplies it.
        StringBuffer sql = new StringBuffer(200);
        sql.append("SELECT T.CONTEXT_KEY ");
        sql.append("FROM CONTEXT_ENTITY T, LEASE C ");
        selectSQL = sql.toString();
    }

    /**
     * @param lease a null lease, or one without a usable expiration date, only requires that
     *        the context has a lease row
     * @param keysIn initial set of context keys from other find steps, or null for no restriction
     * @param qualifiers not used: contexts carry no date to sort on
     * @param connection
     * @return the matching context keys, without duplicates
     */
    public static Vector select(Lease lease, Vector keysIn,
        FindQualifiers qualifiers, Connection connection)
        throws SQLException
    {
        log.info("cgl.fthpis.datastore.jdbc.FindContextByLeaseQuery.select() function was called.");

        // An empty key list means earlier filters matched nothing.
        if ((keysIn != null) && (keysIn.size() == 0))
            return keysIn;

        Vector keysOut = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        DynamicQuery sql = new DynamicQuery(selectSQL);

        appendWhere(sql, lease, qualifiers);
        appendIn(sql, keysIn);

        try
        {
            log.info("sql statement = " + sql.toString());
            statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();
            while (resultSet.next())
            {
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
                log.warn("An Exception was encountered while attempting to close the Find Context ResultSet: " + e.getMessage());
            }
            try
            {
                statement.close();
            }
            catch (Exception e)
            {
                log.warn("An Exception was encountered while attempting to close the Find Context Statement: " + e.getMessage());
            }
        }
        return keysOut;
    }

    /**
     * The join condition is always added. As in the other lease queries, the expiration date is
     * a string of milliseconds since the epoch, and a lease matches when it expires at or after
     * it. Infinite leases are stored without dates and so do not match a date. A missing date adds
     * no date condition; one that is not a number is passed on as an SQLException.
     */
    private static void appendWhere(DynamicQuery sql, Lease lease,
        FindQualifiers qualifiers) throws SQLException
    {
        sql.append("WHERE C.OBJECT_KEY = T.CONTEXT_KEY ");
        if (lease == null)
            return;

        LeaseExpirationDate expirationDate = lease.getLeaseExpirationDate();
        String leaseEndDate = (expirationDate == null) ? null : expirationDate.getLeaseExpirationDate();
        if (leaseEndDate == null)
            return;
        try
        {
            Date sqlEndDate = ISO_8601_UTC.convert(Long.parseLong(leaseEndDate.trim()));
            sql.append("AND C.LEASEEXPIRATIONDATE >= ? ");
            sql.addValue(sqlEndDate);
        }
        catch (NumberFormatException ex)
        {
            throw new SQLException(ex);
        }
    }

    /**
     * Each key gets its own placeholder: three keys give "AND T.CONTEXT_KEY IN (?,?,?) ".
     */
    private static void appendIn(DynamicQuery sql, Vector keysIn)
    {
        if (keysIn == null)
            return;

        sql.append("AND T.CONTEXT_KEY IN (");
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
