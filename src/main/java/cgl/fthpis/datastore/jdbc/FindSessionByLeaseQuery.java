/*
 * Finds the keys of sessions that have a lease expiring at or after a given time. select joins
 * SESSION_ENTITY with LEASE and extends the query in clause order. appendWhere adds the join and
 * the optional expiry limit, appendIn narrows the search to keys from an earlier search, and
 * appendOrderBy sorts by last update. Rows are read into a new Vector, and repeated keys are
 * skipped. main and test run one search on a fresh connection inside a Transaction, committing on
 * success and rolling back on failure.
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
 * This class will return a vector containing all the session keys whose lease
 * expires at or after a given date
 *
 */
public class FindSessionByLeaseQuery {
    private static Log log = LogFactory.getLog(FindSessionByLeaseQuery.class);
    /**
     * LAST_UPDATE is selected so ORDER BY can use it, while only SESSION_KEY is read from each
     * row.
     */
    static String selectSQL;

    static{
        StringBuffer sql = new StringBuffer(200);
        sql.append("SELECT S.SESSION_KEY, S.LAST_UPDATE ");
        sql.append("FROM SESSION_ENTITY S, LEASE C ");

        selectSQL = sql.toString();
    }

    /**
    * @param lease
    * @param keysIn initial set of keys obtained from other find APIs.
    * @param qualifiers
    * @param connection
    * @return the matching session keys, without duplicates
    */
   public static Vector select(
        Lease lease,
        Vector keysIn,
        FindQualifiers qualifiers,
        Connection connection)
   throws SQLException{
       log.info("cgl.fthpis.datastore.jdbc.FindSessionByLeaseQuery.select() function was called.");
       // An empty keysIn means the earlier search found nothing, so the same empty Vector is
       // returned without a query; null means no key restriction.
       if(keysIn != null && keysIn.size() == 0){
           return keysIn;
       }
       Vector keysOut = new Vector();

       PreparedStatement statement = null;
        ResultSet resultSet = null;

        DynamicQuery sql = new DynamicQuery(selectSQL);
        appendWhere(sql, lease, qualifiers);

       // Must follow appendWhere, because appendIn begins with AND and needs the WHERE clause
       // already written.
       appendIn(sql, keysIn);

       // Comes last because ORDER BY closes the statement.
       appendOrderBy(sql, qualifiers);

       try{
           log.info("sql statement = " + sql.toString());
         statement = sql.buildPreparedStatement(connection);
          resultSet = statement.executeQuery();

           log.info("debug boint after satement is executed... resultSet = " + resultSet);

           while(resultSet.next()) {
               // A session with several matching LEASE rows appears once per row; contains keeps
               // its first occurrence and so preserves the sort order, at a cost that grows with
               // the square of the result count.
               if(!keysOut.contains(resultSet.getString(1))){
                   keysOut.addElement(resultSet.getString(1));
                   log.info("session key = " + resultSet.getString(1));
               }
           }
        }catch(Throwable e){
            // If the failure came before executeQuery returned, resultSet or statement is still
            // null, so its close fails and that failure is only logged as a warning.
            try{
                resultSet.close();
            }catch(Exception resultsetExcept){
                log.warn("An Exception was encountered while attempting to close the Find BusinessService " +
                    "ResultSet: "+ resultsetExcept.getMessage());
            }
            try{
                statement.close();
            }catch(Exception statementExcept){
                log.warn("An Exception was encountered while attempting to close the Find BusinessService " +
                    "Statement: "+ statementExcept.getMessage());
            }
            // The original error reaches the caller, and the caller's connection stays open.
            throw e;
        }
       try{
            resultSet.close();
        }catch(Exception resultsetExcept){
            log.warn("An Exception was encountered while attempting to close the Find BusinessService " +
                "ResultSet: "+ resultsetExcept.getMessage());
        }
        try{
            statement.close();
        }catch(Exception statementExcept){
            log.warn("An Exception was encountered while attempting to close the Find BusinessService " +
                "Statement: "+ statementExcept.getMessage());
        }
        return keysOut;
   }

   private static void appendWhere(
        DynamicQuery sql,
        Lease lease,
        FindQualifiers qualifiers) throws SQLException{
       // This join is always written so that the AND clauses added later have a WHERE to attach
       // to.
       sql.append("WHERE C.OBJECT_KEY = S.SESSION_KEY ");

       if(lease != null){
           Date sql_end_date = null;
	       LeaseExpirationDate lease_expiration_timestamp = lease.getLeaseExpirationDate();

           String leaseEndDate = null;

           if(lease_expiration_timestamp != null){
               leaseEndDate = lease_expiration_timestamp.getLeaseExpirationDate();
           }

           // A lease without an expiration date sets no date limit: every session with a lease
           // matches.
           if(leaseEndDate != null){
               sql.append("AND (");
               try {
                   // The string is read as milliseconds since the epoch, for example
                   // "1169336085000" as used in test. A string that is no such number fails the
                   // search.
                   long stop_time = new Long(leaseEndDate).longValue();
                   // The converted date, not the raw number, is bound below; since the test is >=,
                   // a lease expiring exactly at that time still matches.
                   sql_end_date = ISO_8601_UTC.convert(stop_time);
               } catch(NumberFormatException ex){
                   // The NumberFormatException is kept as the cause, and the SQLException lets
                   // callers handle a bad date like any other query failure.
                   throw new SQLException("The lease expiration date is no number of milliseconds: " + leaseEndDate, ex);
               }

               sql.append("C.LEASEEXPIRATIONDATE >= ?");
               sql.addValue(sql_end_date);

               sql.append(") ");
           }

       }
   }

   private static void appendIn(
        DynamicQuery sql,
        Vector keysIn) {
        // A null keysIn means there is no earlier key set, so no IN clause is added.
        if (keysIn == null) {
            return;
        }

        sql.append("AND S.SESSION_KEY IN (");

        int keyCount = keysIn.size();
        // There is one placeholder per key, with commas between them; keys [a, b, c] give AND
        // S.SESSION_KEY IN (?,?,?) with a, b and c bound in that order. select never passes an
        // empty keysIn, so the list is never ().
        for (int i = 0; i < keyCount; i++) {
            // Every element must be a String, or the cast throws ClassCastException.
            String key = (String) keysIn.elementAt(i);

            sql.append("?");
            sql.addValue(key);

            if ((i + 1) < keyCount) {
                sql.append(",");
            }
        }

        sql.append(") ");
    }

   private static void appendOrderBy(
        DynamicQuery sql,
        FindQualifiers qualifiers) {
        sql.append("ORDER BY ");

        // Results are newest first unless qualifiers set sortByDateAsc; null qualifiers also give
        // descending order.
        if (qualifiers == null) {
            sql.append("S.LAST_UPDATE DESC");
        } else if (qualifiers.sortByDateAsc) {
            sql.append("S.LAST_UPDATE ASC");
        } else {
            sql.append("S.LAST_UPDATE DESC");
        }
    }


    public static void main(String[] args) throws Exception {
        Config.setStringProperty("juddi.useConnectionPool", "true");

        String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver";
        String JDBC_URL_KEY = "cgl.fthpis.jdbcURL";
        String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
        String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";


        String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver";
        String DEFAULT_JDBC_URL    = "jdbc:mysql://db.example:3306/cgl_uddi";
        String DEFAULT_JDBC_USERNAME = "uddi_user";
        String DEFAULT_JDBC_PASSWORD = "<password>";


        Properties props = new Properties();
        props.setProperty(JDBC_DRIVER_KEY,DEFAULT_JDBC_DRIVER);
        props.setProperty(JDBC_URL_KEY,DEFAULT_JDBC_URL);
        props.setProperty(JDBC_USERNAME_KEY,DEFAULT_JDBC_USERNAME);
        props.setProperty(JDBC_PASSWORD_KEY,DEFAULT_JDBC_PASSWORD);


        Connection conn = null;
        try{
            conn = ConnectionManager.aquireConnection(props);

            test(conn);
        }finally{
            // The connection is closed whether test returns or throws.
            if( null != conn)
                conn.close();
        }

    }


    public static void test(Connection connection) throws Exception{
        Lease lease = new Lease();
        // Only the expiration date is set, and it is the only part of Lease that appendWhere
        // reads.
        lease.setLeaseExpirationDate("1169336085000");

            Transaction txn = new Transaction();
        // With a null connection nothing is queried and test returns quietly.
        if( null != connection){
            try{
                txn.begin(connection);

                log.info("debug point in main - 1");
                // Null keysIn and qualifiers mean no key restriction and newest-first order.
                Vector vector = select(lease,null, null, connection);
                log.info("debug point in main - 2");

                Iterator iter = vector.iterator();

                while(iter.hasNext()){
                    Object item = iter.next();
                    log.info("sessionKey = " + item.toString());
                }
                log.info("debug point in main - 3");

                txn.commit();
                log.info("FindServiceByAttributeBagQuery is completed fine.");
            }catch(Exception ex){
                try{
                    // A rollback failure is only printed, so the original exception ex is still
                    // the one rethrown.
                    txn.rollback();
                }catch(SQLException sqlex){
                    sqlex.printStackTrace();
                }
                throw ex;
            }
        }


    }

}
