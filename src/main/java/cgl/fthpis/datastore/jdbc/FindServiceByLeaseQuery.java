/*
 * Finds the keys of services that hold a lease, optionally limited to leases that expire at or
 * after a given time and to a given set of keys. select queries BUSINESS_SERVICE and select2
 * queries SESSION_SERVICE, each joined to LEASE. Both start from a static SELECT prefix, then call
 * appendWhere, appendIn and appendOrderBy in that order, so the WHERE and AND clauses come before
 * ORDER BY and the bound values are added in the same order as their placeholders. Keys come back
 * without duplicates, sorted by last update. main takes a connection and runs test, which calls
 * select inside a transaction and logs the keys.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.lease.Lease;
import cgl.fthpis.datatype.lease.LeaseExpirationDate;
import cgl.util.jdbc.ConnectionManager;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.ISO_8601_UTC;
import org.apache.juddi.util.jdbc.DynamicQuery;
import org.apache.juddi.util.jdbc.Transaction;

public class FindServiceByLeaseQuery
{
    private static Log log = LogFactory.getLog(FindServiceByLeaseQuery.class);
    /**
     * Shared SELECT and FROM prefix for business services, built once when the class loads; each
     * query appends its own clauses to a copy of it.
     */
    static String selectSQL = null;
    /**
     * The same projection over SESSION_SERVICE, used only by select2.
     */
    static String selectSQL2 = null;
    static
    {
        StringBuffer sqlBuffer = new StringBuffer(200);
        sqlBuffer.append("SELECT S.SERVICE_KEY, S.LAST_UPDATE ");
        sqlBuffer.append("FROM BUSINESS_SERVICE S, LEASE C ");
        selectSQL = sqlBuffer.toString();
        
        StringBuffer sqlBuffer2 = new StringBuffer(200);
        sqlBuffer2.append("SELECT S.SERVICE_KEY, S.LAST_UPDATE ");
        sqlBuffer2.append("FROM SESSION_SERVICE S, LEASE C ");
        selectSQL2 = sqlBuffer2.toString();
    }

    public FindServiceByLeaseQuery()
    {
    }

    /**
     * Returns the distinct service keys from BUSINESS_SERVICE that match the lease. A null keysIn
     * means no key limit. An empty keysIn is returned as it is, with no query, because an empty IN
     * list would not be valid SQL.
     */
    public static Vector select(Lease lease, Vector keysIn,
        FindQualifiers qualifiers, Connection connection)
        throws SQLException
    {
        log.info(
            "cgl.fthpis.datastore.jdbc.FindServiceByLeaseQuery.select() function was called.");
	
        if ((keysIn != null) && (keysIn.size() == 0))
            return keysIn;

        // The join yields one row per lease, so a service with several leases can appear more than
        // once. The contains check keeps only its first row, which preserves the ORDER BY
        // sequence.
        Vector keysOut = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // A new DynamicQuery is built on each call because the appended text and bound values
        // belong to that call alone.
        DynamicQuery sql = new DynamicQuery(selectSQL);

        // Add the lease restriction, the key restriction and the ordering
        appendWhere(sql, lease, qualifiers);
        appendIn(sql, keysIn);
        appendOrderBy(sql, qualifiers);
        try
        {
            log.info("sql statement = " + sql.toString());
            // Placeholders are bound in the order they were appended: the expiration date first,
            // then each key.
            statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();
            while (resultSet.next())
            {
                // add service key.
                if (!keysOut.contains(resultSet.getString(1)))
                {
                    keysOut.addElement(resultSet.getString(1));
                    log.info("service key = " + resultSet.getString(1));
                }
            }
        }
        finally
        {
            try
            {
                // Close failures are only logged, so they do not replace an exception thrown by
                // the query itself.
                resultSet.close();
            }
            catch (Exception e)
            {
                log.warn(
                    "An Exception was encountered while attempting to close the Find BusinessService ResultSet: " +
                    e.getMessage());
            }
            try
            {
                statement.close();
            }
            catch (Exception e)
            {
                log.warn(
                    "An Exception was encountered while attempting to close the Find BusinessService Statement: " +
                    e.getMessage());
            }
        }
        return keysOut;
    }
    
    /**
     * Same steps and return rules as select, but the services are read from SESSION_SERVICE.
     */
    public static Vector select2(Lease lease, Vector keysIn,
        FindQualifiers qualifiers, Connection connection)
        throws SQLException
    {
        log.info(
            "cgl.fthpis.datastore.jdbc.FindServiceByLeaseQuery.select() function was called.");
	
        if ((keysIn != null) && (keysIn.size() == 0))
            return keysIn;

        Vector keysOut = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        DynamicQuery sql = new DynamicQuery(selectSQL2);

        // Add the lease restriction, the key restriction and the ordering
        appendWhere(sql, lease, qualifiers);
        appendIn(sql, keysIn);
        appendOrderBy(sql, qualifiers);
        try
        {
            log.info("sql statement = " + sql.toString());
            statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();
            while (resultSet.next())
            {
                // add service key.
                if (!keysOut.contains(resultSet.getString(1)))
                {
                    keysOut.addElement(resultSet.getString(1));
                    log.info("service key = " + resultSet.getString(1));
                }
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
                log.warn(
                    "An Exception was encountered while attempting to close the Find BusinessService ResultSet: " +
                    e.getMessage());
            }
            try
            {
                statement.close();
            }
            catch (Exception e)
            {
                log.warn(
                    "An Exception was encountered while attempting to close the Find BusinessService Statement: " +
                    e.getMessage());
            }
        }
        return keysOut;
    }

    /**
     * The join condition is always added. The lease filter is added only for a lease with an
     * expiration date; a lease without one matches every service that has a lease.
     */
    private static void appendWhere(DynamicQuery sql, Lease lease,
        FindQualifiers qualifiers) throws SQLException
    {
        // This join means only services with at least one LEASE row can match, even when lease is
        // null.
        sql.append("WHERE C.OBJECT_KEY=S.SERVICE_KEY ");
        if (lease != null)
        {
            Date sql_end_date = null;
            LeaseExpirationDate lease_expiration_date = lease.getLeaseExpirationDate();
            String leaseEndDate = null;
            if (lease_expiration_date != null) leaseEndDate = lease_expiration_date.getLeaseExpirationDate();
            try
            {
                // The expiration string is read as milliseconds since the epoch, as in test's
                // "1169336085000"; one that is not a number is passed on as an SQLException.
                if (leaseEndDate != null)
                {
                    // For example, "1169336085000" parses to the long 1169336085000, which
                    // ISO_8601_UTC.convert turns into the Date bound below.
                    Long stop_time = new Long(leaseEndDate);
                    sql_end_date = ISO_8601_UTC.convert(stop_time.longValue());
                }
            }
            catch (Exception ex)
            {
                throw new SQLException(ex);
            }

            if (sql_end_date != null)
            {
                // Keeps leases whose expiration is at or after the given time, so leases that have
                // already ended by then are excluded.
                sql.append("AND (C.LEASEEXPIRATIONDATE >= ?) ");
                sql.addValue(sql_end_date);
            }
        }
    }

    private static void appendIn(DynamicQuery sql, Vector keysIn)
    {
        // do not add, happens normally when there are no prior qualifiers
        if (keysIn == null)
            return;        

        // if the vector was zero, never get this far, because of short circuit
        sql.append("AND S.SERVICE_KEY IN (");
        // For example, keys a, b and c give "AND S.SERVICE_KEY IN (?,?,?) ", with the values a, b
        // and c added in that order.
        int keyCount = keysIn.size();

        for (int i = 0; i < keyCount; i++)
        {
            String key = (String) keysIn.elementAt(i);
            sql.append("?");
            sql.addValue(key);
            // A comma goes only between placeholders, never after the last one.
            if ((i + 1) < keyCount)
                sql.append(",");
        }
        sql.append(") ");
    }

    private static void appendOrderBy(DynamicQuery sql,
        FindQualifiers qualifiers)
    {
        // ORDER BY is always appended, so this must be the last clause-building call.
        sql.append("ORDER BY ");
        if (qualifiers == null)
        {
            sql.append("S.LAST_UPDATE DESC");
        }
        else
        {
            // Only sortByDateAsc is read here; no other qualifier changes the ordering.
            if (qualifiers.sortByDateAsc)
            {
                sql.append("S.LAST_UPDATE ASC");
            }
            else
            {
                // This is the default case... newest dates first
                sql.append("S.LAST_UPDATE DESC");
            }
        }
    }

    public static void main(String[] args)
        throws Exception
    {

        // Set before aquireConnection is called, so the setting is already in place when the
        // connection is acquired.
        Config.setStringProperty("juddi.useConnectionPool", "true");
        Connection conn = null;
        try
        {
            conn = ConnectionManager.aquireConnection();
            test(conn);
        }
        finally
        {
            // The connection is closed whether test returns normally or throws.
            if (conn != null)
            {
                conn.close();
            }
        }
    }

    /**
     * Runs select with a fixed expiration time, no key limit and default ordering, between begin
     * and commit. On any failure it rolls back and rethrows the original exception. With a null
     * connection it does nothing.
     */
    public static void test(Connection connection)
        throws Exception
    {
        Lease lease = new Lease();
        lease.setLeaseExpirationDate("1169336085000");
        Transaction txn = new Transaction();
        if (connection != null)
        {
            try
            {
                txn.begin(connection);
                log.info("debug point in main - 1");

                Vector vector = select(lease, null, null, connection);
                log.info("debug point in main - 2");
                Iterator iter = vector.iterator();
                while (iter.hasNext())
                {
                    Object item = iter.next();
                    log.info("serviceKey = " + item.toString());
                }
                log.info("debug point in main - 3");
                txn.commit();
                log.info("FindServiceByAttributeBagQuery is completed fine.");
            }
            catch (Exception ex)
            {
                try
                {
                    // A rollback failure is only printed, so the exception thrown afterward is
                    // still the one that caused the rollback.
                    txn.rollback();
                }
                catch (SQLException sqlex)
                {
                    sqlex.printStackTrace();
                }
                throw ex;
            }
        }
    }

}
