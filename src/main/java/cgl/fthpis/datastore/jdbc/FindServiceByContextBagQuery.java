/*
 * Finds service keys whose stored contexts match the names in an attribute bag, and loads the
 * contexts linked to one service key, using JDBC against the SERVICE_CONTEXT, CONTEXT_ENTITY and
 * CONTEXT_NAME tables. For a search, select passes either the whole bag or single attributes to
 * select_rec. select_rec builds a DynamicQuery from the fixed selectSQL prefix, then appendWhere,
 * then appendIn, and runs it. That order matters because selectSQL has no WHERE and appendIn
 * starts with AND. selectByServiceKey runs a single prepared query and turns each row into an
 * Attribute, while main and test run select against a configured database inside a transaction.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.attribute.AttributeFindQualifier;
import cgl.fthpis.datatype.attribute.AttributeValueType;
import cgl.util.jdbc.ConnectionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.Name;
import org.apache.juddi.datatype.request.FindQualifier;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.DynamicQuery;
import org.apache.juddi.util.jdbc.Transaction;

public class FindServiceByContextBagQuery {
  private static Log log = LogFactory.getLog(FindServiceByContextBagQuery.class);

  /**
   * Holds only the column list and the joined tables. The WHERE clause, name tests and key list
   * are appended on each call by appendWhere and appendIn, so this must stay a prefix with no
   * WHERE.
   */
  static String selectSQL;

  static {
    StringBuffer sql = new StringBuffer(200);
    sql.append("SELECT S.SERVICE_KEY, S.LAST_UPDATE ");
    sql.append("FROM SERVICE_CONTEXT S, CONTEXT_ENTITY C, CONTEXT_NAME N ");
    selectSQL = sql.toString();
  }

  /**
   * Returns one row per context linked to the service key bound to the single ? parameter.
   * selectByServiceKey reads these columns by position 1 to 8, so this column order and those
   * indexes must change together.
   */
  static String selectByServiceKeySQL;

  static {
    StringBuffer sql = new StringBuffer(200);
    sql.append("SELECT ");
    sql.append("C.CONTEXT_KEY,");
    sql.append("C.CONTEXTTYPE,");
    sql.append("C.OWNER_PUBLISHERID,");
    sql.append("C.OWNER_AUTH_INFO,");
    sql.append("C.GROUP_AUTH_INFO,");
    sql.append("C.OTHERS_AUTH_INFO,");
    sql.append("C.CONTEXTVALUEXML,");
    sql.append("C.CONTEXTVERSION ");
    sql.append("FROM SERVICE_CONTEXT S, CONTEXT_ENTITY C ");
    sql.append("WHERE S.SERVICE_KEY=? AND S.CONTEXT_KEY=C.CONTEXT_KEY ");
    selectByServiceKeySQL = sql.toString();
  }

  /**
   * Runs one query for the given bag and returns the distinct service keys in result set order. A
   * null keysIn means no restriction by key. An empty keysIn is returned as it is without touching
   * the database, so an earlier step that matched nothing keeps the result empty.
   */
  public static Vector select_rec(AttributeBag context_bag, Vector keysIn,
      FindQualifiers qualifiers, Connection connection) throws SQLException {
    log.info(
        "cgl.fthpis.datastore.jdbc.FindServiceByContextBagQuery.select_rec() "
        + "function was called. I ");
    if (keysIn != null && keysIn.size() == 0) {
      return keysIn;
    }

    log.info(
        "cgl.fthpis.datastore.jdbc.FindServiceByContextBagQuery.select_rec() "
        + "function was called. II ");
    Vector keysOut = new Vector();
    PreparedStatement statement = null;
    ResultSet resultSet = null;

    // appendWhere must run before appendIn because it adds the WHERE that appendIn's leading AND
    // depends on. Placeholders are bound in the order their values are added.
    DynamicQuery sql = new DynamicQuery(selectSQL);
    appendWhere(sql, context_bag, qualifiers);
    appendIn(sql, keysIn);
    log.info(
        "cgl.fthpis.datastore.jdbc.FindServiceByContextBagQuery.select_rec() "
        + "function was called. III ");

    try {
      log.info("sql statement = " + sql.toString());
      statement = sql.buildPreparedStatement(connection);

      resultSet = statement.executeQuery();
      log.info("debug point after satement is executed...");
      // A service can match through several context or name rows, so the same key may come back
      // more than once, and contains keeps each key only once. Example: rows k1, k1, k2 give [k1,
      // k2].
      while (resultSet.next()) {
        if (!keysOut.contains(resultSet.getString(1))) {
          keysOut.addElement(resultSet.getString(1));
        }
      }
    }
    finally {
      // If preparing or executing failed, resultSet or statement may still be null. The exception
      // that close then throws is caught and logged, so the original SQLException still reaches
      // the caller.
      try {
        resultSet.close();
      }
      catch (Exception e) {
        log.warn(
            "An Exception was encountered while attempting to close the " +
            "Find " +
            "BusinessService ResultSet: " + e.getMessage());
      }
      try {
        statement.close();
      }
      catch (Exception e) {
        log.warn(
            "An Exception was encountered while attempting to close the " +
            "Find " +
            "BusinessService Statement: " + e.getMessage());
      }
    }

    return keysOut;
  }

  /**
   * With orAllKeys, the whole bag goes into one query. Otherwise each attribute runs its own
   * query, and each result becomes keysIn for the next, so the keys must match every attribute.
   * Example: A matches {k1,k2} and B matches {k2,k3}, giving {k2}. Null qualifiers count as
   * neither orAllKeys nor andAllKeys. A failed query reaches the caller.
   */
  public static Vector select(AttributeBag context_bag,
                              Vector keysIn,
                              FindQualifiers qualifiers,
                              Connection connection) throws SQLException {

    if (qualifiers != null && qualifiers.orAllKeys == true) {
      // The attribute vector is moved into a fresh bag, so select_rec sees the same attributes
      // without the caller's bag object.
      Vector v = context_bag.getAttributeVector();
      if (v != null) {
        AttributeBag b = new AttributeBag();
        b.setAttributeVector(v);
        keysIn = select_rec(b, keysIn, qualifiers, connection);
      }
    }
    else {
      int size = context_bag.size();
      for (int i = 0; i < size; i++) {
        Vector attributevector = context_bag.getAttributeVector();
        if (attributevector != null) {
          Iterator iter = attributevector.iterator();
          while (iter.hasNext()) {
            Attribute item = (Attribute) iter.next();
            // An attribute without a value type is not searched and leaves keysIn unchanged.
            if (item.getAttributeValueType() != null) {
              Vector vec = new Vector();
              vec.add(item);
              AttributeBag bag = new AttributeBag();
              bag.setAttributeVector(vec);
              // Each call narrows the previous key set, and once that set is empty, later calls
              // return it without querying.
              keysIn = select_rec(bag, keysIn, qualifiers, connection);
            }
          }
        }
      }
    }
    return keysIn;
  }

  /**
   * Loads the contexts linked to serviceKey as Attribute objects, one per row, but returns only
   * those whose column 3 is "data_file". serviceKey must not be null, because toString is called
   * on it before the query runs.
   */
  public static Vector selectByServiceKey(String serviceKey,
                                          Connection connection) throws
      SQLException {

    Vector contextVector = new Vector();
    PreparedStatement statement = null;
    ResultSet resultSet = null;

    try {
      statement = connection.prepareStatement(selectByServiceKeySQL);
      statement.setString(1, serviceKey.toString());

      resultSet = statement.executeQuery();

      Attribute context = null;

      while (resultSet.next()) {
        context = new Attribute();
        context.setServiceKey(serviceKey);

        String contextKey = resultSet.getString(1);
        String context_type = resultSet.getString(2);
        String context_identifier = resultSet.getString(3);
        String context_value_type = resultSet.getString(4);

        float context_value_number = 0;
        String context_value_string = null;
        String context_value_XML = null;
        java.sql.Blob newblob = null;

        // The type string in column 4 picks the value column: "text" reads column 6, "xpath" reads
        // the Blob in column 7 and "number" reads column 5. Any other type leaves all three values
        // unset.
        if (context_value_type != null) {
          if (context_value_type.equals("text")) {
            context_value_string = resultSet.getString(6);
          }
          else if (context_value_type.equals("xpath")) {
            newblob = resultSet.getBlob(7);

            java.io.InputStream is = null;
            byte[] bytes = null;
            // read the XML value stored in the Blob.
            try {
              is = newblob.getBinaryStream();
              // The array is sized to the Blob's full length before reading.
              bytes = new byte[ (int) newblob.length()];
              is.read(bytes);
            }
            catch (SQLException sqlex) {
              bytes = null;
            }
            catch (IOException ioex) {
              bytes = null;
            }
            finally {
              try {
                if (is != null)
                  is.close();
              }
              catch (Exception exception) {}
            }
            context_value_XML = new String(bytes);
          }
          else if (context_value_type.equals("number")) {
            context_value_number = resultSet.getFloat(5);
          }
        }

        int contextVersion = resultSet.getInt(8);

        if (serviceKey != null) {
          context.setServiceKey(serviceKey);
          log.info("AttributeTable = > serviceKey " + serviceKey);
        }

        if (contextKey != null) {
          context.setAttributeKey(contextKey);
          log.info("AttributeTable = > contextKey " + contextKey);
        }
        if (context_type != null) {
          context.setAttributeName(context_type);
          log.info("AttributeTable = > context_type " + context_type);
        }
        // A non-null column 3 replaces the name set from column 2, so column 2 gives the name only
        // when column 3 is null.
        if (context_identifier != null) {
          context.setAttributeName(context_identifier);
          log.info(
              "AttributeTable = > context_identifier " + context_identifier);
        }
        if (context_value_type != null) {
          context.setAttributeValueType(
              new AttributeValueType(context_value_type));
          log.info("AttributeTable = > context_value_type = " +
                   context_value_type);
        }
        // Only one value is stored, with text preferred, then XML, then number. A number of
        // exactly 0 counts as no value, so that attribute keeps none. Example: type "number" with
        // 2.5 stores "2.5".
        if (context_value_string != null) {
          context.setAttributeValue(context_value_string);
          log.info("AttributeTable = > value = " + context_value_string);
        }
        else if (context_value_XML != null) {
          context.setAttributeValue(context_value_XML);
          log.info("AttributeTable = > context_value_XML = " +
                   context_value_XML);
        }
        else if (context_value_number != 0) {
          context.setAttributeValue(new Float(context_value_number).toString());
          log.info(
              "AttributeTable = > context_value_number = " +
              context_value_number);
        }

        // getInt returns 0 both for a stored 0 and for SQL NULL, and either one leaves the version
        // unset.
        if (contextVersion != 0) {
          context.setAttributeVersion(contextVersion);
          log.info("AttributeTable => version = " + contextVersion);
        }
        // Every row is built in full, but only rows identified as "data_file" are returned.
        // Putting the constant first means a null identifier just fails the test.
        if ("data_file".equals(context_identifier)) {
          contextVector.add(context);
        }
        context = null;
      }
    }
    finally {
      // Null results are handled as in select_rec, but close failures here are ignored without
      // logging.
      try {
        resultSet.close();
      }
      catch (Exception e) {}
      try {
        statement.close();
      }
      catch (Exception e) {}
    }
    return contextVector;
  }

  /**
   * Adds the join conditions and the name tests. Only the first Name of each attribute is used,
   * and an attribute with no name vector adds no test. Any exception, such as a ClassCastException
   * from a wrong element type, is rethrown wrapped in an SQLException.
   */
  private static void appendWhere(DynamicQuery sql, AttributeBag contextBag,
                                  FindQualifiers qualifiers) throws SQLException {
    try{
    sql.append("WHERE (C.CONTEXT_KEY=S.CONTEXT_KEY) AND (S.CONTEXT_KEY=N.CONTEXT_KEY) ");

    if (contextBag != null) {
      Vector contextVector = contextBag.getAttributeVector();
      if (contextVector != null) {
        int vectorSize = contextVector.size();
        if (vectorSize > 0) {
          // After this AND comes one "(N.NAME = ?)" per attribute that has a name, joined by OR
          // when orAllKeys is set without andAllKeys and by AND otherwise, all in one pair of
          // parentheses so that an OR cannot escape the joins. Parameters bind in the order
          // addValue is called.
          String joiner = (qualifiers != null && qualifiers.orAllKeys && !qualifiers.andAllKeys)
              ? " OR " : " AND ";
          // Counts the tests written so far so that the joiner goes only between tests. Example:
          // names a and b with orAllKeys give AND ((N.NAME = ?) OR (N.NAME = ?)), with a bound
          // first and then b.
          int named = 0;
          sql.append("AND (");
          for (int i = 0; i < vectorSize; i++) {
            Attribute context = (Attribute) contextVector.elementAt(i);
            String context_name = null;

            if (context.getNameVector() != null) {
              Vector nameVector = context.getNameVector();
              Name name = (Name) nameVector.elementAt(0);
              context_name = name.getValue();
            } log.info("debug point - 1");

            if (context_name != null) {
              if (named++ > 0) {
                sql.append(joiner);
              }
              sql.append("(N.NAME = ?)");
              sql.addValue(context_name);
            }
          }
          sql.append(") ");
        }
      }
      log.info("debug point - 5");
    }
    }catch(Exception ex){ throw new SQLException(ex);}
  }

  /**
   * Limits the result to keys from an earlier step, with one placeholder per key. Example: [k1,
   * k2, k3] appends AND S.SERVICE_KEY IN (?,?,?) and binds k1, k2 and k3 in that order. A null
   * keysIn adds nothing.
   */
  private static void appendIn(DynamicQuery sql, Vector keysIn) {
    if (keysIn == null) {
      return;
    }

    sql.append("AND S.SERVICE_KEY IN (");

    String key;
    int keyCount = keysIn.size();
    for (int i = 0; i < keyCount; i++) {
      key = (String) keysIn.elementAt(i);
      sql.append("?");
      sql.addValue(key);
      if ( (i + 1) < keyCount) {
        sql.append(",");
      }
    }
    sql.append(") ");
  }

  /**
   * Orders by last update, newest first unless sortByDateAsc is set. A null qualifiers object also
   * gives newest first.
   */
  private static void appendOrderBy(DynamicQuery sql,
                                    FindQualifiers qualifiers) {
    sql.append("ORDER BY ");
    if (qualifiers == null) {
      sql.append("S.LAST_UPDATE DESC");
    }
    else if (qualifiers.sortByDateAsc == true) {
      sql.append("S.LAST_UPDATE ASC");
    }
    else {
      sql.append("S.LAST_UPDATE DESC");
    }

  }

  /**
   * Fills a Properties object with driver, URL, user and password under the cgl.fthpis keys and
   * gets a connection from ConnectionManager with it. It then runs test and closes the connection
   * even when test throws.
   */
  public static void main(String[] args) throws Exception{

    // Sets the jUDDI property juddi.useConnectionPool to true before any connection is acquired.
    Config.setStringProperty("juddi.useConnectionPool",
                             "true");

    Properties props = new Properties();
    final String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver";
    final String JDBC_URL_KEY = "cgl.fthpis.jdbcURL";
    final String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
    final String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";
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
      if (conn != null) {
        conn.close();
      }
    }
  }

  /**
   * Builds a FindQualifiers holding one andAllKeys qualifier and a bag with one context named
   * session_no. It then runs select inside a transaction and logs each service key found.
   */
  public static void test(Connection connection) throws Exception{
    log.info("debug point - 0");
    FindQualifiers findQualifiers = new FindQualifiers();
    String findq = "andAllKeys";
    FindQualifier find_qualifier = new FindQualifier();
    find_qualifier.setValue(findq);
    Vector vec = new Vector();
    vec.add(find_qualifier);
    findQualifiers.setFindQualifierVector(vec);

    AttributeBag contextBag = new AttributeBag();
    Attribute context = new Attribute();
    Vector nameVector = new Vector();
    nameVector.add(new Name("session_no"));
    context.setNameVector(nameVector);
    // The query uses only the name session_no. The attribute name, value and find qualifier set
    // here are never read by appendWhere, but the non-null value type lets select include this
    // attribute.
    context.setAttributeName("cpu_number");
    context.setAttributeValueType(new AttributeValueType("number"));
    context.setAttributeValue("2");
    context.setAttributeFindQualifier(new AttributeFindQualifier("equalTo"));
    contextBag.addAttribute(context);

    // transaction wrapper starts.
    Transaction txn = new Transaction();
    // With a null connection nothing runs and the method returns without error.
    if (connection != null) {
      try {
        txn.begin(connection);
        log.info("debug point in main - 1");
        // keysIn is null, so the first query is not limited by key.
        Vector vector = select(contextBag,
                      null,
                      findQualifiers,
                      connection);
        log.info("debug point in main - 2");
        Iterator iter = vector.iterator();
        while(iter.hasNext()){
          Object item = iter.next();
          log.info("serviceKey = " + item.toString());
        }

        log.info("debug point in main - 3");
        txn.commit();
        log.info("FindServiceByAttributeBagQuery is completed fine.");
      }
      catch (Exception ex) {
        // On any failure the transaction is rolled back. A rollback error is printed, and the
        // original exception is rethrown.
        try {
          txn.rollback();
        }
        catch (SQLException sqlex) {
          sqlex.printStackTrace();
        }
        throw ex;
      }
    }
    // transaction wrapper ends.
  }
}
