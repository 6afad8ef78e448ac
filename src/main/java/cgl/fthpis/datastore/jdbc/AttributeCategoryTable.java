/*
 * Stores and reads the category keyed references attached to an attribute, one PROPERTY_CATEGORY
 * row per reference, keyed by the attribute key. The SQL text is built once in the static
 * initializer and shared by insert, select and delete. Each of those methods prepares its
 * statement on the caller's connection and closes it, leaving the connection and any transaction
 * to the caller. A reference's position in the list becomes its CATEGORY_ID, and select orders by
 * that column, so references come back in the order they were written. main and test acquire a
 * connection and run a transactional round trip that writes an attribute, its lease and one
 * reference, then reads the references back.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeValueType;
import cgl.fthpis.datatype.lease.Lease;
import cgl.sequencer.uuidgen.UUIDGen;
import cgl.sequencer.uuidgen.UUIDGenFactory;
import cgl.util.jdbc.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.KeyedReference;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.Transaction;

public class AttributeCategoryTable {

  private static Log log =
      LogFactory.getLog(AttributeCategoryTable.class);

  /**
   * The three SQL strings are set once by the static block below and reused by every call, so the
   * parameter positions in each must match the setString and setInt indexes used in the methods.
   */
  static String insertSQL = null;
  static String selectSQL = null;
  static String deleteSQL = null;

  static {

    StringBuffer sql = null;

    sql = new StringBuffer(150);
    sql.append("INSERT INTO PROPERTY_CATEGORY (");
    sql.append("PROPERTY_KEY,");
    sql.append("CATEGORY_ID,");
    sql.append("TMODEL_KEY_REF,");
    sql.append("KEY_NAME,");
    sql.append("KEY_VALUE) ");
    sql.append("VALUES (?,?,?,?,?)");

    insertSQL = sql.toString();

    sql = new StringBuffer(200);
    sql.append("SELECT ");
    sql.append("TMODEL_KEY_REF,");
    sql.append("KEY_NAME,");
    sql.append("KEY_VALUE, ");
    sql.append("CATEGORY_ID ");
    sql.append("FROM PROPERTY_CATEGORY ");
    sql.append("WHERE PROPERTY_KEY=? ");
    sql.append("ORDER BY CATEGORY_ID");

    selectSQL = sql.toString();

    sql = new StringBuffer(100);
    sql.append("DELETE FROM PROPERTY_CATEGORY ");
    sql.append("WHERE PROPERTY_KEY=?");

    deleteSQL = sql.toString();
  }

  /**
   * Writes one row per element of keyRefs with a single prepared statement. The property key is
   * bound once, and the other four parameters are rebound on each pass before executeUpdate. A
   * null keyRefs writes nothing. Elements must be KeyedReference, or the cast throws
   * ClassCastException. Committing is left to the caller.
   */
  public static void insert(String attributeKey, Vector keyRefs,
                            Connection connection) throws SQLException {

    PreparedStatement statement = null;

    log.info("cgl.fthpis.datastore.jdbc.AttributeCategoryTable => insert => beginning");

    try {

      statement = connection.prepareStatement(insertSQL);
      statement.setString(1, attributeKey.toString());

      if (keyRefs != null) {

        int listSize = keyRefs.size();

        // The loop index doubles as CATEGORY_ID, so a vector of three references yields rows 0, 1
        // and 2, the order in which select later reads them back.
        for (int categoryID = 0; categoryID < listSize; categoryID++) {

          KeyedReference keyRef = (KeyedReference) keyRefs.elementAt(
              categoryID);

          // A reference without a tModel key stores SQL NULL in TMODEL_KEY_REF instead of calling
          // toString on null.
          String tModelKeyValue = null;
          if (keyRef.getTModelKey() != null) {
            tModelKeyValue = keyRef.getTModelKey().toString();
          }

          statement.setInt(2, categoryID);
          statement.setString(3, tModelKeyValue);
          statement.setString(4, keyRef.getKeyName());
          statement.setString(5, keyRef.getKeyValue());

          log.info(
              "insert into PROPERTY_CATEGORY table:\n\n\t" + insertSQL +
              "\n\t PROPERTY_KEY=" + attributeKey.toString() +
              "\n\t CATEGORY_ID=" + categoryID +
              "\n\t TMODEL_KEY_REF=" + tModelKeyValue +
              "\n\t KEY_NAME=" + keyRef.getKeyName() +
              "\n\t KEY_VALUE=" + keyRef.getKeyValue() +
              "\n");

          statement.executeUpdate();
          log.info(
              "cgl.fthpis.datastore.jdbc.AttributeCategoryTable => statement executed successfully...");
        }
      }
    }
    finally {

      try {
        statement.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns an empty vector, not null, when the key has no rows. Each row becomes a new
   * KeyedReference built from columns 1 to 3. CATEGORY_ID, column 4, is selected but only drives
   * the ordering.
   */
  public static Vector select(String attributeKey, Connection connection) throws
      SQLException {

    Vector keyRefList = new Vector();
    PreparedStatement statement = null;
    ResultSet resultSet = null;

    try {

      statement = connection.prepareStatement(selectSQL);
      statement.setString(1, attributeKey.toString());

      log.info(
          "select from PROPERTY_CATEGORY table:\n\n\t" + selectSQL +
          "\n\t PROPERTY_KEY=" + attributeKey.toString() +
          "\n");

      resultSet = statement.executeQuery();

      while (resultSet.next()) {

        KeyedReference keyRef = new KeyedReference();
        keyRef.setTModelKey(resultSet.getString(1));
        keyRef.setKeyName(resultSet.getString(2));
        keyRef.setKeyValue(resultSet.getString(3));
        keyRefList.add(keyRef);
      }

    }
    finally {
      try {

        // The result set is closed first, and its close errors are ignored so that the statement
        // close still runs.
        try { if (resultSet != null) resultSet.close(); } catch (Exception ignore) {}
        if (statement != null) statement.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }

    }

    return keyRefList;
  }

  /**
   * Removes all category rows for the key in one statement; zero matching rows is not an error.
   */
  public static void delete(String attributeKey, Connection connection) throws
      SQLException {

    PreparedStatement statement = null;

    try {
      statement = connection.prepareStatement(deleteSQL);
      statement.setString(1, attributeKey.toString());

      log.info(
          "delete from PROPERTY_CATEGORY table:\n\n\t" + deleteSQL +
          "\n\t PROPERTY_KEY=" + attributeKey.toString() +
          "\n");

      statement.executeUpdate();

    }
    finally {
      try {
        statement.close();
      }
      catch (Exception e) {

      }
    }
  }

  /**
   * Turns on the jUDDI connection-pool flag and builds the driver, URL, user and password
   * properties that ConnectionManager reads. It then runs test and closes the connection even if
   * test throws.
   */
  public static void main(String[] args) throws Exception {
    Config.setStringProperty("juddi.useConnectionPool", "true");
    Properties props = new Properties();

    String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver";
    String JDBC_URL_KEY = "cgl.fthpis.jdbcURL";
    String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
    String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";
    String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver";
    String DEFAULT_JDBC_URL = "jdbc:mysql://db.example:3306/cgl_uddi";
    String DEFAULT_JDBC_USERNAME = "uddi_user";
    String DEFAULT_JDBC_PASSWORD = "changeIt";

    props.setProperty(JDBC_DRIVER_KEY, DEFAULT_JDBC_DRIVER);
    props.setProperty(JDBC_URL_KEY, DEFAULT_JDBC_URL);
    props.setProperty(JDBC_USERNAME_KEY, DEFAULT_JDBC_USERNAME);
    props.setProperty(JDBC_PASSWORD_KEY, DEFAULT_JDBC_PASSWORD);

    Connection conn = null;
    try {
      conn = ConnectionManager.aquireConnection(props);
      test(conn);
    } finally {
      if (conn != null) { conn.close(); }
    }
  }

  /**
   * Does nothing when given a null connection. Otherwise, inside one transaction, it inserts an
   * attribute, a finite lease for it and a single reference with no tModel key, then selects and
   * logs the references. Any exception triggers a rollback and is rethrown; a failing rollback is
   * only printed, so the original exception still surfaces.
   */
  public static void test(Connection connection) throws Exception {

    Transaction txn = new Transaction();
    UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();

    if (connection != null) {

      try {

        String attributeKey = uuidgen.uuidgen();

        Attribute attribute = new Attribute();
        attribute.setAttributeKey(attributeKey);
        attribute.setAttributeName("cpu_deneme");
        attribute.setAttributeValueType(new AttributeValueType("number"));
        attribute.setAttributeValue("5");

        Vector keyRefs = new Vector();
        KeyedReference keyRef = new KeyedReference();
        keyRef.setKeyName("propertyType");
        keyRef.setKeyValue("QOS");
        keyRefs.add(keyRef);

        txn.begin(connection);

        // The attribute and its lease are written before its categories, so all rows for the new
        // key are created under the same transaction.
        AttributeTable.insert(attribute, connection);

        Lease lease = new Lease();
        lease.setObjectKey(attributeKey);
        lease.setIsInfinite("false");
        lease.setLeaseTimeOut("1000");
        LeaseTable.insertObjectLease(lease, connection);

        insert(attributeKey, keyRefs, connection);

        // The select runs on the same connection before commit, so it reads the row just inserted
        // within this transaction.
        keyRefs = select(attributeKey, connection);

        for (int i = 0; i < keyRefs.size(); i++) {

          keyRef = (KeyedReference) keyRefs.elementAt(i);
          log.info("Key Name: " + keyRef.getKeyName());
          log.info("Key Value: " + keyRef.getKeyValue());
          log.info("TModelKey: " + keyRef.getTModelKey());
        }

        txn.commit();
      }
      catch (Exception ex) {
        try {
          txn.rollback();
        }
        catch (SQLException sqlex) {
          sqlex.printStackTrace();
        }
        throw ex;
      }
    }
  }
}
