/*
 * Looks up the session keys linked to a context. select copies the fixed SELECT/FROM prefix from
 * selectSQL into a new DynamicQuery. appendWhere then adds the join and an optional context filter
 * as a bound parameter. select runs the query on the caller's connection and gathers the first
 * column of each row into a new Vector. main and test form a standalone run: main gets a
 * connection from ConnectionManager, and test calls select inside a Transaction, logs each key,
 * then commits on success or rolls back on failure.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.util.jdbc.ConnectionManager;

import java.sql.Connection;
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
import org.apache.juddi.util.jdbc.DynamicQuery;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * This class will return a vector containing all the session keys associated with
 * a particular context key
 *
 */
public class FindSessionByContextKeyQuery {
    private static Log log = LogFactory.getLog(FindSessionByContextKeyQuery.class);
    /**
     * Set once in the static block; each select copies this String into its own DynamicQuery, so
     * appending clauses never alters it.
     */
    static String selectSQL;

    static{
        StringBuffer sql = new StringBuffer(1200);
        sql.append("SELECT T.SESSION_KEY ");
        // The trailing space lets the WHERE clause from appendWhere follow directly.
        sql.append("FROM SESSION_CONTEXT T, CONTEXT_ENTITY C ");


        selectSQL = sql.toString();

    }

    /**
     * static method used internally to perform a JDBC query.
     *
     * @param contextKey the context key to match, or null to match any context
     * @param keysIn if specified and empty, it is returned unchanged.
     * @param attributeKeyVector
     * @param qualifiers
     * @param connection
     * @return the matching session keys
     * @throws SQLException
     */
    public static Vector select(
        String contextKey,
        Vector keysIn,
        Vector attributeKeyVector,
        FindQualifiers qualifiers,
        Connection connection)
        throws SQLException {
        log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeKeyQuery.java => select()");
        // A non-null empty keysIn comes back as the same object without any query; a null keysIn
        // lets the search run.
        if (keysIn != null && keysIn.size() == 0) {
            return keysIn;
        }

        Vector keysOut = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        // A new DynamicQuery per call keeps the bound values of one search apart from those of
        // another.
        DynamicQuery sql = new DynamicQuery(selectSQL);

        appendWhere(sql, contextKey, attributeKeyVector, qualifiers);


        try {
            log.info("sql statement = " + sql.toString());
            // Values added through addValue in appendWhere are bound when the prepared statement
            // is built here.
            statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();


            while (resultSet.next()) {
                // Only column 1, T.SESSION_KEY, is read; repeated keys are kept, unlike in the
                // lease query.
                keysOut.addElement(resultSet.getString(1));
            }
        } catch (Throwable e) {
            // If the failure came before executeQuery returned, resultSet or statement is still
            // null, so its close fails and that failure is only logged at debug level.
            try {
                resultSet.close();
            } catch (Exception resultsetExcept) {
                log.debug(
                    "An Exception was encountered while attempting to close the Find BusinessService "
                        + "ResultSet: "
                        + resultsetExcept.getMessage());
            }
            try {
                statement.close();
            } catch (Exception statementExcept) {
                log.debug(
                    "An Exception was encountered while attempting to close the Find BusinessService " +
                    "Statement: "
                        + statementExcept.getMessage());
            }
            // The caller gets the original error; the connection stays open because it belongs to
            // the caller.
            throw e;
        }
        // On success both are closed; a failure to close is only logged and does not lose keysOut.
        try {
            resultSet.close();
        } catch (Exception resultsetExcept) {
            log.debug(
                "An Exception was encountered while attempting to close the Find BusinessService "
                    + "ResultSet: "
                    + resultsetExcept.getMessage());
        }
        try {
            statement.close();
        } catch (Exception statementExcept) {
            log.debug(
                "An Exception was encountered while attempting to close the Find BusinessService " +
                "Statement: "
                    + statementExcept.getMessage());
        }

        return keysOut;
    }

    private static void appendWhere(
        DynamicQuery sql,
        String contextKey,
        Vector keyVector,
        FindQualifiers qualifiers) {
        // The join keeps only session rows whose context exists in CONTEXT_ENTITY; with a null
        // contextKey every such session key is returned.
        sql.append("WHERE T.CONTEXT_KEY = C.CONTEXT_KEY ");


        if (contextKey != null) {
            // For contextKey "X" the query ends in WHERE T.CONTEXT_KEY = C.CONTEXT_KEY AND
            // T.CONTEXT_KEY = ? with "X" bound to the placeholder.
            sql.append("AND T.CONTEXT_KEY = ? ");
            sql.addValue(contextKey);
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


        // These four properties are the only connection settings passed to ConnectionManager.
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
            if (null != conn)
                conn.close();
        }

    }


    public static void test(Connection connection) throws Exception{
        String contextKey = "91414D70-49C2-11DA-A453-EAAEF783A44D";

            Transaction txn = new Transaction();
        // With a null connection nothing is queried and test returns quietly.
        if( null != connection){
            try{
                txn.begin(connection);

                // Null keysIn, attribute vector and qualifiers leave the context key as the only
                // filter.
                Vector vector = select(contextKey, null, null, null, connection);
                log.info("debug point in main - 2");

                Iterator iter = vector.iterator();

                while(iter.hasNext()){
                    Object item = iter.next();
                    log.info("sessionKey = " + item.toString());
                }
                log.info("debug point in main - 3");

                txn.commit();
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
