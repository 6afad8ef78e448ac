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
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.ISO_8601_UTC;
import org.apache.juddi.util.jdbc.DynamicQuery;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * Dynamically builds and runs the SQL that finds property keys whose lease
 * expires at or after the expiration date of a given Lease, optionally
 * limited to a set of property keys passed in.
 *
 * NOTE: Variables have been declared locally to the select(...) method
 * so that the DynamicQuery and PreparedStatement objects are not shared
 * between threads.
 */
public class FindAttributeByLeaseQuery    {
    private static Log log = LogFactory.getLog(FindAttributeByLeaseQuery.class);

    static String selectSQL;

    static {
        // The FROM list ends with a space so the WHERE clause can follow directly.
        StringBuffer sql = new StringBuffer(200);
        sql.append("SELECT P.PROPERTY_KEY ");
        sql.append("FROM PROPERTY_ENTITY P, LEASE C ");
        selectSQL = sql.toString();
    }

    /**
     * Selects the list of unique property keys whose lease matches the Lease
     * passed through the method, limited to keysIn when it is given.
     * If no results are found, the list will be empty.
     * 
     * @param lease
     * @param keysIn
     * @param qualifiers
     * @param connection
     * @return vector containing the matching property keys
     * @throws SQLException
     */
    public static Vector select(Lease lease,Vector keysIn,FindQualifiers qualifiers, Connection connection)
            throws SQLException {
        log.info("cgl.fthpis.datastore.jdbc.FindAttributeByLeaseQuery.select() function was called.");
        // An empty keysIn returns the same empty vector with no query, which avoids an empty "IN
        // ()" list.
        if (keysIn != null && keysIn.size() == 0)
            return keysIn;

        Vector keysOut = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        // Created per call, so bound values are never shared between calls or threads.
        DynamicQuery sql = new DynamicQuery(selectSQL);

        // The order matters: appendIn begins with "AND" and relies on the WHERE clause already
        // being present. Values are bound in the order added.
        appendWhere(sql,lease,qualifiers);
        appendIn(sql,keysIn);// restrict to the property keys passed in

        try
        {
            log.info("sql statement = " + sql.toString());
            statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();
            while( resultSet.next() )
            {
                // A key can appear on several rows, for example one per matching LEASE row. Only
                // its first occurrence is kept, in result order.
                if (!keysOut.contains(resultSet.getString(1))) {
                    keysOut.addElement(resultSet.getString(1));
                }
            }
        }
        finally
        {
            // The two closes are independent. If building the statement threw, these references
            // are null; the resulting exception is logged at debug level, and the original
            // SQLException propagates.
            try
            {
                resultSet.close();
            }
            catch( Exception e )
            {
            	log.debug("An Exception was encountered while attempting to close the Find PropertBag ResultSet: " + e.getMessage());
            }

            try
            {
                statement.close();
            }
            catch( Exception e )
            {
            	log.debug("An Exception was encountered while attempting to close the Find AttributeBag Statement: " + e.getMessage());
            }
        }

        return keysOut;

    }

    
    /**
     * This method encapsulates unique Find_Lease WHERE clause logic.
     * 
     * @param sql
     * @param lease
     * @param qualifiers
     */
    private static void appendWhere(DynamicQuery sql, Lease lease,
                                    FindQualifiers qualifiers) throws SQLException {
        // Leases are joined to properties through OBJECT_KEY. With a null lease, or a lease
        // without an expiration date, this join is the only condition.
        sql.append("WHERE P.PROPERTY_KEY=C.OBJECT_KEY ");
        if (lease != null) {
            Date sqlEndDate = null;
            LeaseExpirationDate expirationDate = lease.getLeaseExpirationDate();
            String leaseEndDate = null;
            if (expirationDate != null) {
                leaseEndDate = expirationDate.getLeaseExpirationDate();
            }
            // The expiration date is held as a string of digits parsed as a long. A non-numeric
            // string throws NumberFormatException, which is passed on as an SQLException.
            try {
                if (leaseEndDate != null) {
                    long stopTime = (new Long(leaseEndDate)).longValue();
                    sqlEndDate = ISO_8601_UTC.convert(stopTime);
                }
            }
            catch (Exception ex) {
                throw new SQLException(ex);
            }
            if (sqlEndDate != null) {
                sql.append("AND (C.LEASEEXPIRATIONDATE >= ?) ");
                sql.addValue(sqlEndDate);
            }
        }
    }
    
    /**
     * This method encapsulates unique WHERE IN clause logic.
     * 
     * @param sql
     * @param keysIn
     */
    private static void appendIn(DynamicQuery sql, Vector keysIn) {
        // A null keysIn adds no IN clause, so there is no key restriction.
        if (keysIn == null)
            return;

        sql.append("AND P.PROPERTY_KEY IN (");
        String key;
        int keyCount = keysIn.size();
        // One "?" is written per key, separated by commas, with values added in the same order.
        // Two keys give "IN (?,?)".
        for (int i = 0; i < keyCount; i++) {
            key = (String) keysIn.elementAt(i);
            sql.append("?");
            sql.addValue(key);
            if ( (i + 1) < keyCount)
                sql.append(",");
        }
        sql.append(") ");
    }
    
    /**
     * This method encapsulates unique ORDER BY clause logic.
     * 
     * @param sql
     * @param qualifiers
     */
    private static void appendOrderBy(DynamicQuery sql,FindQualifiers qualifiers)
    {
        sql.append("ORDER BY ");
        if( qualifiers == null )	// Apply the default ORDER BY
        {
            sql.append("S.LAST_UPDATE DESC");
            return;
        }

        if( qualifiers.sortByDateAsc )	// The default is already "desc"
            sql.append("S.LAST_UPDATE ASC");
        else
            sql.append("S.LAST_UPDATE DESC");
    }


    public static void main(String args[]) throws Exception {
    Config.setStringProperty(
            "juddi.useConnectionPool", "true");

        Properties props = new Properties();
        String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver";
        String JDBC_URL_KEY = "cgl.fthpis.jdbcURL";
        String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
        String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";

        final String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver";
        final String DEFAULT_JDBC_URL = "jdbc:mysql://db.example:3306/cgl_uddi";
        final String DEFAULT_JDBC_USERNAME = "uddi_user";
        final String DEFAULT_JDBC_PASSWORD = "changeIt";
        
        props.setProperty(JDBC_DRIVER_KEY, DEFAULT_JDBC_DRIVER);
        props.setProperty(JDBC_URL_KEY, DEFAULT_JDBC_URL);
        props.setProperty(JDBC_USERNAME_KEY, DEFAULT_JDBC_USERNAME);
        props.setProperty(JDBC_PASSWORD_KEY, DEFAULT_JDBC_PASSWORD);


        Connection conn = null;
        try {
            conn = ConnectionManager.aquireConnection(props);
            test(conn);
        }
        finally {
            if (conn!=null) {
                conn.close();
            }
        }
    }

    public static void test(Connection connection) throws Exception {
        Lease lease = new Lease();
        // "0" parses to the long value 0 before conversion.
        String endDateTime = "0";
        lease.setLeaseExpirationDate(endDateTime);
        Transaction txn = new Transaction();
        if (connection!=null) {
            try {

                txn.begin(connection);
                log.info("debug point in main - 1");
                // Null keysIn and qualifiers: no key restriction, and qualifiers are not read by
                // the query.
                Vector vector = select(lease, null, null, connection);
                log.info("debug point in main - 2");
                Iterator iter = vector.iterator();
                while(iter.hasNext()) {
                    Object item = iter.next();
                    log.info("attributeKey = " + item.toString());
                }
                log.info("debug point in main - 3");
                txn.commit();
                log.info("FindAttributeByLeaseQuery is completed fine.");
            }catch(Exception ex) {
                // If rollback also fails, that failure is printed, and the original exception is
                // rethrown.
                try {
                txn.rollback();
                }catch(SQLException sqlex) {
                    sqlex.printStackTrace();
                }
                throw ex;
             }
        }
        
    }

}
