package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.service.BusinessService;
import cgl.sequencer.uuidgen.UUIDGen;
import cgl.sequencer.uuidgen.UUIDGenFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.Description;
import org.apache.juddi.datatype.KeyedReference;
import org.apache.juddi.datatype.Name;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * <p>BusinessServiceTable corresponds to jUDDI's BUSINESS_SERVICE table. Each row links a
 * SERVICE_KEY to the BUSINESS_KEY of the BUSINESS_ENTITY it belongs to.</p>
 */
public class BusinessServiceTable
{
    private static Log log = LogFactory.getLog(BusinessServiceTable.class);

    static String insertSQL = null;
    static String deleteSQL = null;
    static String selectSQL = null;
    static String verifyOwnershipSQL = null;

    // Used only by test(), which needs a BUSINESS_ENTITY row for the BUSINESS_KEY foreign key.
    static String insertEntitySQL = null;
    static String deleteEntitySQL = null;

    static
    {
        StringBuffer sql = null;

        // INSERT STATEMENT
        sql = new StringBuffer(150);
        // Parameter indexes: 1 BUSINESS_KEY, 2 SERVICE_KEY, 3 LAST_UPDATE.
        sql.append("INSERT INTO BUSINESS_SERVICE (");
        sql.append("BUSINESS_KEY,");
        sql.append("SERVICE_KEY,");
        sql.append("LAST_UPDATE) ");
        sql.append("VALUES (?,?,?)");
        insertSQL = sql.toString();

        // DELETE STATEMENT
        sql = new StringBuffer(100);
        sql.append("DELETE FROM BUSINESS_SERVICE ");
        sql.append("WHERE SERVICE_KEY=?");
        deleteSQL = sql.toString();

        // SELECT STATEMENT
        sql = new StringBuffer(200);
        sql.append("SELECT ");
        sql.append("BUSINESS_KEY ");
        sql.append("FROM BUSINESS_SERVICE ");
        sql.append("WHERE SERVICE_KEY=?");
        selectSQL = sql.toString();

        // VERIFY OWNERSHIP STATEMENT
        sql = new StringBuffer(200);
        // A service is owned by the publisher of the business it belongs to. Only the existence
        // of a row matters.
        sql.append("SELECT ");
        sql.append("s.SERVICE_KEY ");
        sql.append("FROM BUSINESS_ENTITY e, BUSINESS_SERVICE s ");
        sql.append("WHERE e.BUSINESS_KEY=s.BUSINESS_KEY ");
        sql.append("AND s.SERVICE_KEY=? ");
        sql.append("AND e.PUBLISHER_ID=?");
        verifyOwnershipSQL = sql.toString();

        // TEST-ONLY BUSINESS_ENTITY STATEMENTS
        sql = new StringBuffer(150);
        sql.append("INSERT INTO BUSINESS_ENTITY (");
        sql.append("BUSINESS_KEY,");
        sql.append("AUTHORIZED_NAME,");
        sql.append("PUBLISHER_ID,");
        sql.append("OPERATOR,");
        sql.append("LAST_UPDATE) ");
        sql.append("VALUES (?,?,?,?,?)");
        insertEntitySQL = sql.toString();

        sql = new StringBuffer(100);
        sql.append("DELETE FROM BUSINESS_ENTITY ");
        sql.append("WHERE BUSINESS_KEY=?");
        deleteEntitySQL = sql.toString();
    }

    /**
     * Inserts the BUSINESS_SERVICE row of a service (its business key, service key and the
     * current time as LAST_UPDATE). Names, descriptions and categories are stored by
     * ServiceNameTable, ServiceDescTable and ServiceCategoryTable. Nothing here commits.
     *
     * @param service The BusinessService; its business key must name an existing BUSINESS_ENTITY.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static void
    insert(BusinessService service, Connection connection) throws SQLException
    {
        PreparedStatement statement = null;
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try
        {
            statement = connection.prepareStatement(insertSQL);
            statement.setString(1, service.getBusinessKey());
            statement.setString(2, service.getServiceKey());
            statement.setTimestamp(3, timeStamp);

            log.info("insert into BUSINESS_SERVICE table:\n\n" +
                "\t" + insertSQL + "\n" +
                "\t BUSINESS_KEY=" + service.getBusinessKey() + "\n" +
                "\t SERVICE_KEY=" + service.getServiceKey() + "\n" +
                "\t LAST_UPDATE=" + timeStamp.getTime() + "\n");

            statement.executeUpdate();
        }
        finally
        {
            closeStatement(statement, "Insert");
        }
    }

    /**
     * Deletes the BUSINESS_SERVICE row identified by SERVICE_KEY. The service's name,
     * description and category rows must be deleted first.
     *
     * @param serviceKey The SERVICE_KEY.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static void
    delete(String serviceKey, Connection connection) throws SQLException
    {
        PreparedStatement statement = null;

        try
        {
            statement = connection.prepareStatement(deleteSQL);
            statement.setString(1, serviceKey);

            log.info("delete from BUSINESS_SERVICE table:\n\n" +
                "\t" + deleteSQL + "\n" +
                "\t SERVICE_KEY=" + serviceKey + "\n");

            statement.executeUpdate();
        }
        finally
        {
            closeStatement(statement, "Delete");
        }
    }

    /**
     * Selects the service identified by SERVICE_KEY. Only its service key and business key are
     * filled in; null is returned when no row matches.
     *
     * @param serviceKey The SERVICE_KEY.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static BusinessService
    select(String serviceKey, Connection connection) throws SQLException
    {
        BusinessService service = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.prepareStatement(selectSQL);
            statement.setString(1, serviceKey);

            log.info("select from BUSINESS_SERVICE table:\n\n" +
                "\t" + selectSQL + "\n" +
                "\t SERVICE_KEY=" + serviceKey + "\n");

            resultSet = statement.executeQuery();

            if (resultSet.next())
            {
                service = new BusinessService();
                service.setServiceKey(serviceKey);
                service.setBusinessKey(resultSet.getString(1));
            }
        }
        finally
        {
            closeResultSet(resultSet);
            closeStatement(statement, "Select");
        }

        return service;
    }

    /**
     * Checks whether the service identified by serviceKey belongs to a business entity
     * published by publisherID. A null argument answers false without a query.
     *
     * @param serviceKey The SERVICE_KEY.
     * @param publisherID The ID of the presumed publisher.
     * @param connection The JDBC Connection.
     *
     * @throws SQLException If an error occurs accessing the JDBC database.
     */
    public static boolean
    verifyOwnership(String serviceKey, String publisherID, Connection connection) throws SQLException
    {
        if ((serviceKey == null) || (publisherID == null))
            return false;

        boolean authorized = false;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.prepareStatement(verifyOwnershipSQL);
            statement.setString(1, serviceKey);
            statement.setString(2, publisherID);

            log.info("checking ownership of BUSINESS_SERVICE:\n\n" +
                "\t" + verifyOwnershipSQL + "\n" +
                "\t SERVICE_KEY=" + serviceKey + "\n" +
                "\t PUBLISHER_ID=" + publisherID + "\n");

            resultSet = statement.executeQuery();

            if (resultSet.next())
                authorized = true;
        }
        finally
        {
            closeResultSet(resultSet);
            closeStatement(statement, "Verify Ownership");
        }

        return authorized;
    }

    /**
     * Test harness: inside one transaction, inserts a BUSINESS_ENTITY row, a service with names,
     * descriptions and categories, reads them back, checks ownership, then deletes everything
     * it inserted and commits. On any exception the transaction is rolled back and the
     * exception rethrown, so no rows are left behind either way.
     */
    public static void test(Connection connection) throws Exception
    {
        Transaction txn = new Transaction();
        UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();

        if (connection == null)
            return;

        try
        {
            String businessKey = uuidgen.uuidgen();
            String serviceKey = uuidgen.uuidgen();
            String publisherID = "testuser";

            BusinessService service = new BusinessService();
            service.setBusinessKey(businessKey);
            service.setServiceKey(serviceKey);

            Vector names = new Vector();
            names.add(new Name("Test Service", "en"));
            Vector descs = new Vector();
            descs.add(new Description("A test service", "en"));
            Vector keyRefs = new Vector();
            keyRefs.add(new KeyedReference("serviceType", "test"));

            txn.begin(connection);

            insertTestEntity(businessKey, publisherID, connection);
            insert(service, connection);
            ServiceNameTable.insert(serviceKey, names, connection);
            ServiceDescTable.insert(serviceKey, descs, connection);
            ServiceCategoryTable.insert(serviceKey, keyRefs, connection);

            service = select(serviceKey, connection);
            if ((service == null) || !businessKey.equals(service.getBusinessKey()))
                throw new SQLException("BusinessServiceTable.test: inserted service not found");
            if ((ServiceNameTable.select(serviceKey, connection).size() != 1) ||
                (ServiceDescTable.select(serviceKey, connection).size() != 1) ||
                (ServiceCategoryTable.select(serviceKey, connection).size() != 1))
                throw new SQLException("BusinessServiceTable.test: service rows not read back");
            if (!verifyOwnership(serviceKey, publisherID, connection) ||
                verifyOwnership(serviceKey, publisherID + "x", connection))
                throw new SQLException("BusinessServiceTable.test: wrong ownership answer");

            ServiceNameTable.delete(serviceKey, connection);
            ServiceDescTable.delete(serviceKey, connection);
            ServiceCategoryTable.delete(serviceKey, connection);
            delete(serviceKey, connection);
            deleteTestEntity(businessKey, connection);

            if (select(serviceKey, connection) != null)
                throw new SQLException("BusinessServiceTable.test: service not deleted");

            txn.commit();
        }
        catch (Exception ex)
        {
            try
            {
                txn.rollback();
            }
            catch (SQLException sqlex)
            {
                sqlex.printStackTrace();
            }
            throw ex;
        }
    }

    private static void
    insertTestEntity(String businessKey, String publisherID, Connection connection) throws SQLException
    {
        PreparedStatement statement = null;

        try
        {
            statement = connection.prepareStatement(insertEntitySQL);
            statement.setString(1, businessKey);
            statement.setString(2, "Test User");
            statement.setString(3, publisherID);
            statement.setString(4, "registry.example");
            statement.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            statement.executeUpdate();
        }
        finally
        {
            closeStatement(statement, "Insert BUSINESS_ENTITY");
        }
    }

    private static void
    deleteTestEntity(String businessKey, Connection connection) throws SQLException
    {
        PreparedStatement statement = null;

        try
        {
            statement = connection.prepareStatement(deleteEntitySQL);
            statement.setString(1, businessKey);
            statement.executeUpdate();
        }
        finally
        {
            closeStatement(statement, "Delete BUSINESS_ENTITY");
        }
    }

    /** Close failures are logged and swallowed so they never replace the method's outcome. */
    private static void closeStatement(PreparedStatement statement, String what)
    {
        try
        {
            if (statement != null)
                statement.close();
        }
        catch (Exception e)
        {
            log.warn("An Exception was encountered while attempting to close " +
                "the " + what + " BusinessService PreparedStatement: " + e.getMessage());
        }
    }

    private static void closeResultSet(ResultSet resultSet)
    {
        try
        {
            if (resultSet != null)
                resultSet.close();
        }
        catch (Exception e)
        {
            log.warn("An Exception was encountered while attempting to close " +
                "the BusinessService ResultSet: " + e.getMessage());
        }
    }
}
