/*
 * Finds business service keys whose stored properties satisfy attribute conditions, using SQL for
 * typed comparisons and XPath for XML documents kept in properties. select_rec builds one SQL
 * query from selectSQL through appendWhere, appendIn and appendOrderBy, in that order, and returns
 * distinct service keys sorted by update time. select narrows a key list by XPath attributes,
 * calling select_xpath either once with the whole bag or once per xpath attribute. select_xpath
 * loads each service's data_file properties with selectByServiceKey and keeps the service when
 * findNode reports a match. Shared state is limited to the logger and the two SQL strings built
 * once in the static block; main and test run a sample search inside a transaction.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.attribute.AttributeFindQualifier;
import cgl.fthpis.datatype.attribute.AttributeValueType;
import cgl.util.jdbc.ConnectionManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.request.FindQualifier;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.DynamicQuery;
import org.apache.juddi.util.jdbc.Transaction;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FindServiceByXPATHQuery {
    private static Log log = LogFactory.getLog(FindServiceByXPATHQuery.class);

    /**
     * Query prefix that stops after the FROM list of three tables, so without the WHERE text added
     * by appendWhere it would be a cross product of every service, link and property.
     */
    static String selectSQL;
    /**
     * Loads all properties linked to one service, bound by its key as the only parameter and
     * sorted by identifier; selectByServiceKey reads its columns by position 1 to 8, so reordering
     * the SELECT list breaks that method.
     */
    static String selectByServiceKeySQL;

    static {
        // Built once when the class loads; selectSQL ends in a space so the WHERE text appended
        // later does not run into the alias T.
        StringBuffer sql = new StringBuffer(200);
        sql.append("SELECT S.SERVICE_KEY, S.LAST_UPDATE ");
        sql.append("FROM BUSINESS_SERVICE S, SERVICE_PROPERTY C, PROPERTY_ENTITY T ");
        selectSQL = sql.toString();
        
        sql = new StringBuffer(200);
        sql.append("SELECT ");
        sql.append("T.PROPERTY_KEY,");
        sql.append("T.PROPERTYTYPE,");
        sql.append("T.PROPERTYIDENTIFIER,");
        sql.append("T.PROPERTYVALUETYPE,");
        sql.append("T.PROPERTYVALUENUMBER,");
        sql.append("T.PROPERTYVALUESTRING,");
        sql.append("T.PROPERTYVALUEXML,");
        sql.append("T.PROPERTYVERSION ");
        sql.append("FROM PROPERTY_ENTITY T, SERVICE_PROPERTY C ");
        sql.append("WHERE T.PROPERTY_KEY=C.PROPERTY_KEY AND C.SERVICE_KEY=? ");
        sql.append("ORDER BY T.PROPERTYIDENTIFIER");
        selectByServiceKeySQL = sql.toString();
    }


    /**
     * This tells whether the XPath query is true of the XML document, such as when it selects a
     * node. A query that does not compile is an error; a document that is not XML, or that declares
     * a DOCTYPE (whose entities could read other files), matches nothing.
     */
    public static boolean findNode(String xmlInstanceString, String xpath_query) throws XPathExpressionException {
        // Compiled before the document is parsed, so a bad query throws even when the document is
        // not XML; select_xpath turns that into an SQLException and the whole search stops.
        XPathExpression expression = XPathFactory.newInstance().newXPath().compile(xpath_query);
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With namespace awareness, an unprefixed element name in the query only matches
            // elements that are in no namespace.
            factory.setNamespaceAware(true);
            // setFeature throws ParserConfigurationException if the parser does not support this
            // feature; the catch below then makes every document match nothing.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlInstanceString)));
        } catch (Exception notXml) {
            return false;
        }
        // Conversion to BOOLEAN follows XPath rules: a node-set is true when non-empty, a number
        // when non-zero and not NaN, a string when non-empty; for example /job/cpu is true if any
        // such element exists, and count(//node) > 2 is true for three node elements.
        return ((Boolean) expression.evaluate(document, XPathConstants.BOOLEAN)).booleanValue();
    }

    /**
     * A service is kept if any query attribute in the bag matches any of its data_file documents,
     * so within one call the attributes are joined by OR; keysOut keeps the order of keysIn. Every
     * attribute's value is used as an XPath query, whatever its type.
     */
    public static Vector select_xpath(
        String businessKey,
        AttributeBag xpath_attributeBag,
        Vector keysIn,
        FindQualifiers qualifiers,
        Connection connection)
        throws SQLException {
        log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeBagQuery.select_xpath() function was called. I ");
        // An empty input means nothing can match, so the same vector is returned unchanged. A null
        // input means unrestricted: every service with a property is checked.
        if (keysIn != null && keysIn.size() == 0)
            return keysIn;
        // select_rec with no bag and no keys lists every service that has at least one property,
        // once each, ordered by last update.
        if (keysIn == null)
            keysIn = select_rec(null, null, qualifiers, connection);
            
        Vector xpath_AttributeBagVector = xpath_attributeBag.getAttributeVector();    

        Vector keysOut = new Vector();

        // Check the stored services from the db to see whether they satisfy the xpath constraints.
        try {
            Iterator iter = keysIn.iterator();
            while (iter.hasNext()) {
                // Reset per service, so one service's match never carries into the next.
                boolean matched = false;
                String serviceKey = (String)iter.next();
                Vector attributeBagVector =
                    selectByServiceKey(serviceKey, connection);
                Iterator it = attributeBagVector.iterator();
                while (it.hasNext()) {
                    Attribute item = (Attribute)it.next();
                    // we only check the data_file attribute for xpath search.
                    if (item.getAttributeName() != null && item.getAttributeName().equals("data_file") && item.getAttributeValue() != null) {
                        // The loop does not stop at the first match, so every query is still
                        // compiled and evaluated against every document, and a bad query later in
                        // the bag still raises an error.
                        Iterator iterator = xpath_AttributeBagVector.iterator();
                        while (iterator.hasNext()) {
                            Attribute query_attribute = (Attribute)iterator.next();
                            String xpath_query = query_attribute.getAttributeValue();
                            String data_file = item.getAttributeValue();
                            log.info("xpath_query = " + xpath_query);
                            // findNode returns false for a document that does not parse, so a
                            // broken data_file only fails to match.
                            if(findNode(data_file, xpath_query)){
                                matched = true;
                            }    
                        }
                    }    
                }
                if(matched){
                    log.info("result = " + matched + " serviceKey = " + serviceKey);
                    keysOut.add(serviceKey);
                }
            }
        } catch (XPathExpressionException ex) {
            // Wrapping as SQLException lets callers handle a bad query the same way as a database
            // failure; keys gathered so far are discarded.
            throw new SQLException(ex);
        }

        log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeBagQuery.select_xpath() function was called. II ");
        return keysOut;
    }

    /**
     * Builds and runs one query whose WHERE text and bound values come from appendWhere, then
     * appendIn, then appendOrderBy; values are added in the same order as their placeholders
     * appear, so these calls must not be reordered. For example, a bag holding cpu_number
     * greaterThan 2 with keysIn [k1] binds cpu_number, 2.0, then k1.
     */
    public static Vector select_rec(
        AttributeBag attributeBag,
        Vector keysIn,
        FindQualifiers qualifiers,
        Connection connection)
        throws SQLException {
        log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeBagQuery.select_rec() function was called. I ");
        // An empty key list means nothing can match; returning here also keeps appendIn from
        // producing an empty IN list. A null key list means no key restriction.
        if (keysIn != null && keysIn.size() == 0)
            return keysIn;
        log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeBagQuery.select_rec() function was called. II ");
        Vector keysOut = new Vector();

        PreparedStatement statement = null;
        ResultSet resultSet = null;

        DynamicQuery sql = new DynamicQuery(selectSQL);

        appendWhere(sql, attributeBag, qualifiers);
        appendIn(sql, keysIn);
        appendOrderBy(sql, qualifiers);

        log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeBagQuery.select_rec() function was called. III ");
        try {
            // Log final SQL statement
            log.info("sql statement = " + sql.toString());

            statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();

            log.info("debug point after satement is executed...");

            while (resultSet.next()) {
                // The join returns one row per property of a matching service, so a service key can
                // appear many times. Only its first row is kept, which keeps the keys in LAST_UPDATE
                // order.
                if (keysOut.contains(resultSet.getString(1)) == false) {
                    keysOut.addElement(resultSet.getString(1));
                    log.info("service key = " + resultSet.getString(1));
                }
            }
        } finally {
            // If building or running the statement failed, resultSet or statement is still null;
            // the exception from close is caught and only logged, so the original SQLException
            // still reaches the caller.
            try {
                resultSet.close();
            } catch (Exception e) {
                log.warn(
                    "An Exception was encountered while attempting to close the Find BusinessService ResultSet: "
                        + e.getMessage());
            }
            try {
                statement.close();
            } catch (Exception e) {
                log.warn(
                    "An Exception was encountered while attempting to close the Find BusinessService Statement: "
                        + e.getMessage());
            }
        }
        return keysOut;
    }
    
  /**
   * This filters keysIn by the xpath attributes in the bag and returns the remaining keys. A null
   * keysIn stays null when the bag holds no xpath attribute.
   */
  public static Vector select(
    String businessKey,
    AttributeBag xpath_attribute_bag,
    Vector keysIn,
    FindQualifiers qualifiers,
    Connection connection)
    throws SQLException {

    log.info("xpath debug 1 ");
    // orAllKeys: the whole bag goes to select_xpath in one call, so a service passes when any one
    // query matches, and every attribute in the bag is used as a query here, not only those typed
    // xpath.
    if (qualifiers != null && qualifiers.orAllKeys) {
        log.info("xpath debug 11 ");
        Vector v = xpath_attribute_bag.getAttributeVector();
        // A null vector skips filtering, leaving keysIn as given.
        if (v != null) {
            AttributeBag b = new AttributeBag();
            b.setAttributeVector(v);
            keysIn = select_xpath(businessKey, b, keysIn, qualifiers, connection);
        }

    } else { // andAllKeys: apply each xpath attribute in turn
        log.info("xpath debug 111 ");
        // The pass over the vector is repeated once per attribute in the bag; each pass only
        // filters keys that earlier passes kept.
        int size = xpath_attribute_bag.size();
        for (int i = 0; i < size; i++) {
            log.info("xpath debug 1111 xpath_vector" + xpath_attribute_bag.getAttributeVector());
            Vector attributevector = xpath_attribute_bag.getAttributeVector();
            if (attributevector != null && attributevector.size() != 0) {
                Iterator iter = attributevector.iterator();
                while (iter.hasNext()) {
                    Attribute item = (Attribute) iter.next();
                    // Only attributes typed xpath are applied in this branch; others are ignored.
                    if (item.getAttributeValueType() != null &&
                        item.getAttributeValueType().getAttributeValueType().equals("xpath")) {
                        Vector vec = new Vector();
                        vec.add(item);
                        AttributeBag bag = new AttributeBag();
                        bag.setAttributeVector(vec);
                        log.info("xpath debug 11111 ");
                        // Feeding the result back as keysIn narrows the set attribute by
                        // attribute, so a service must match every xpath query. The first call
                        // with null keysIn starts from all services with properties; once keysIn
                        // is empty, later calls return it at once.
                        keysIn = select_xpath(businessKey, bag, keysIn, qualifiers, connection);
                    }
                }
            }
        }
    }
    if (keysIn != null)
        log.info("keysIn size = " + keysIn.size());
    return keysIn;
}    

    /**
     * Reads each property row of the service into an Attribute but returns only those named
     * data_file, in identifier order; a service with no such property gives an empty vector, which
     * select_xpath treats as no match.
     */
    public static Vector selectByServiceKey(String serviceKey, Connection connection) throws SQLException {
        Vector attributeVector = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            statement = connection.prepareStatement(selectByServiceKeySQL);
            statement.setString(1, serviceKey.toString());
            resultSet = statement.executeQuery();
            Attribute attribute = null;

            while (resultSet.next()) {
                attribute = new Attribute();
                String attributeKey = resultSet.getString(1);
                // Column 2, the property type, is read and discarded.
                resultSet.getString(2);
                String attributeIdentifier = resultSet.getString(3);
                String attributeValueType = resultSet.getString(4);
                float attributeValueNumber = 0;
                String attributeValueString = null;
                String attributeValueXML = null;
                Blob newblob = null; 

                // determine value column base on type
                if (attributeValueType != null) {
                    if (attributeValueType.equals("text")) {
                        attributeValueString = resultSet.getString(6);
                    } else if(attributeValueType.equals("xpath")) {
                        newblob = resultSet.getBlob(7);
                        InputStream is = null;
                        byte[] bytes = null;
                        try {
                            is = newblob.getBinaryStream();  
                            // The blob is read whole into one array sized by its length.
                            bytes = new byte[(int) newblob.length()];
                            new DataInputStream(is).readFully(bytes);
                        } catch (SQLException e) {
                            bytes = null;
                        } catch (IOException e) {
                            bytes = null;
                        } finally {
                            try {
                                if (is != null)
                                    is.close();
                            } catch (Exception e) {
                            }
                        }
                        // Decoded with the platform default charset; the encoding named in the XML
                        // declaration is not consulted, since findNode parses from a String.
                        attributeValueXML = new String(bytes);
                    } else if (attributeValueType.equals("number")) {
                        attributeValueNumber = resultSet.getFloat(5);
                    }
                }

                // getInt returns 0 for SQL NULL, so a null version and version 0 both leave the
                // version unset below.
                int attributeVersion = resultSet.getInt(8);

                if (attributeKey != null) {
                    attribute.setAttributeKey(attributeKey);
                    log.info("AttributeTable = > attributeKey " + attributeKey);
                }

                if (attributeIdentifier != null) {
                    attribute.setAttributeName(attributeIdentifier);
                    log.info("AttributeTable = > attributeIdentifier " + attributeIdentifier);
                }

                if (attributeValueType != null) {
                    attribute.setAttributeValueType(new AttributeValueType(attributeValueType));
                    log.info("AttributeTable = > type = " + attributeValueType);
                }

                // A string value wins, then XML, then number; a number of exactly 0 is treated
                // like no value, so such an attribute gets no value set.
                if (attributeValueString != null) {
                    attribute.setAttributeValue(attributeValueString);
                    log.info("AttributeTable = > value = " + attributeValueString);
                }else if(attributeValueXML != null){
                    attribute.setAttributeValue(attributeValueXML);
                } else {
                    if (attributeValueNumber != 0) {
                        attribute.setAttributeValue(new Float(attributeValueNumber).toString());
                        log.info("AttributeTable = > value = " + attributeValueNumber);
                    }
                }

                if (attributeVersion != 0) {
                    attribute.setAttributeVersion(attributeVersion);
                    log.info("AttributeTable => version = " + attributeVersion);
                }

                // we only search data_file attribute key;
                if (attributeIdentifier.equals("data_file")) {
                    attributeVector.add(attribute);
                }

                attribute = null;
            }

        } finally {
            // Close errors are ignored without logging, including those from a still-null
            // reference after an earlier failure.
            try {
                resultSet.close();
            } catch (Exception e) {
            }

            try {
                statement.close();
            } catch (Exception e) {
            }
        }
        return attributeVector;
    }

    

    /**
     * This adds one bracketed condition per attribute and binds the identifier first, then the
     * value. A number attribute whose value is not a number is refused.
     */
    private static void appendWhere(DynamicQuery sql, AttributeBag attributeBag, FindQualifiers qualifiers) throws SQLException {
        // Outer loop, if statement to ensure that attributeVector
        // is valid.
        try {
            // selectSQL ends after its FROM list, so this clause must be the first thing appended.
            // It joins each service to its property links and those to the properties.
            sql.append("WHERE C.SERVICE_KEY = S.SERVICE_KEY AND C.PROPERTY_KEY = T.PROPERTY_KEY ");

            // With no bag only the join is added, so select_rec then returns every service that
            // has a property.
            if (attributeBag != null) {
                Vector attributeVector = attributeBag.getAttributeVector();
                if (attributeVector != null) {
                    int vectorSize = attributeVector.size();
                    if (vectorSize > 0) {
                        sql.append("AND (");
                        for (int i = 0; i < vectorSize; i++) {
                            Attribute attribute = (Attribute) attributeVector.elementAt(i);

                            // A missing name or type becomes an empty string, so the null checks
                            // further down always pass and an untyped attribute falls through to
                            // the name-only test.
                            String attribute_name = "";
                            if (attribute.getAttributeName() != null)
                                attribute_name = attribute.getAttributeName();
                            String attribute_type = "";
                            if (attribute.getAttributeValueType() != null)
                                attribute_type = attribute.getAttributeValueType().getAttributeValueType();
                            String attribute_findqualifier = "";

                            // get the find_qualifier
                            if (attribute.getAttributeFindQualifier() != null &&
                                attribute.getAttributeFindQualifier().getQualifierValue() != null &&
                                attribute.getAttributeFindQualifier().getQualifierValue() != "") {
                                log.info("~~~~~~~~~~~~~~~~ else ~~~~~~~~~~~~~" +
                                    attribute.getAttributeFindQualifier().getQualifierValue());
                                attribute_findqualifier = attribute.getAttributeFindQualifier().getQualifierValue();
                            } else {
                                log.info("~~~~~~~~~~~~~~~~ equalTo ~~~~~~~~~~~~~" +
                                    attribute.getAttributeFindQualifier());
                                attribute_findqualifier = "equalTo";
                            }

                            // get the findvalue according to its type
                            Float number = null;
                            String attribute_value = "";
                            // Only number attributes are parsed here; a null value makes the Float
                            // constructor throw NullPointerException, which the catch below does
                            // not turn into an SQLException.
                            if (attribute_type.equals("number")) {
                                number = new Float(attribute.getAttributeValue());
                            } else if (attribute_type.equals("text"))
                                attribute_value = attribute.getAttributeValue();

                            log.info("debug point - 1");

                            if (attribute_name != null) {
                                log.info("debug point -2");
                                // Each condition is checked on a property row of its own, so that
                                // conditions joined by AND may hold on different properties.
                                sql.append("S.SERVICE_KEY IN (SELECT C.SERVICE_KEY FROM SERVICE_PROPERTY C, PROPERTY_ENTITY T "
                                    + "WHERE C.PROPERTY_KEY = T.PROPERTY_KEY AND ");
                                if (attribute_type != null) {
                                    // Inner loop; pick the comparison by find qualifier.
                                    if (attribute_type.equals("text")) {
                                        if (attribute_findqualifier.equals("equalTo")) {
                                            sql.append(
                                                "(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUESTRING = ?)");
                                            sql.addValue(attribute_name);
                                            sql.addValue(attribute_value);
                                        } else if (attribute_findqualifier.equals("notEqualTo")) {
                                            sql.append(
                                                "(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUESTRING != ?)");
                                            sql.addValue(attribute_name);
                                            sql.addValue(attribute_value);
                                        } else {
                                            sql.append(
                                                "(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUESTRING = ?)");
                                            sql.addValue(attribute_name);
                                            sql.addValue(number);
                                        }
                                    } else if (attribute_type.equals("number")) {
                                        // Six number qualifiers are recognised; each binds the
                                        // name and then the parsed Float, e.g. cpu_number
                                        // greaterThan 2 binds cpu_number and 2.0 against
                                        // PROPERTYVALUENUMBER > ?.
                                        if (attribute_findqualifier.equals("greaterThan")) {
                                            sql.append(
                                                "(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUENUMBER > ?)");
                                            sql.addValue(attribute_name);
                                            sql.addValue(number);
                                        } else if (attribute_findqualifier.equals("lessThan")) {
                                            sql.append(
                                                "(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUENUMBER < ?)");
                                            sql.addValue(attribute_name);
                                            sql.addValue(number);
                                        } else if (attribute_findqualifier.equals("greaterThanOrEqual")) {
                                            sql.append(
                                                "(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUENUMBER >= ?)");
                                            sql.addValue(attribute_name);
                                            sql.addValue(number);
                                        } else if (attribute_findqualifier.equals("lessThanOrEqual")) {
                                            sql.append(
                                                "(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUENUMBER <= ?)");
                                            sql.addValue(attribute_name);
                                            sql.addValue(number);
                                        } else if (attribute_findqualifier.equals("equalTo")) {
                                            sql.append(
                                                "(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUENUMBER = ?)");
                                            sql.addValue(attribute_name);
                                            sql.addValue(number);
                                        } else if (attribute_findqualifier.equals("notEqualTo")) {
                                            sql.append(
                                                "(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUENUMBER != ?)");
                                            sql.addValue(attribute_name);
                                            sql.addValue(number);
                                        }
                                    } else {
                                        // Types other than text and number, including xpath and an
                                        // empty type, only require a property of that name to
                                        // exist; the XPath check itself happens later in
                                        // select_xpath.
                                        sql.append("(T.PROPERTYIDENTIFIER = ?)");
                                        sql.addValue(attribute_name);
                                    }
                                }
                                // Closes the IN subquery opened above.
                                sql.append(")");

                                // and and or between atributes below.
                                if (i + 1 < vectorSize) {
                                    // The joiner goes between conditions only, never after the
                                    // last; it is OR only when qualifiers exist, andAllKeys is off
                                    // and orAllKeys is on, e.g. three attributes under orAllKeys
                                    // give (A OR B OR C).
                                    if (qualifiers == null || qualifiers.andAllKeys) { //check andAllKeys
                                        sql.append(" AND ");
                                        log.info(
                                            "~~~~~~[1]~~~~~~~~~~ HERE ANDALLKEYS ~~~~~~~~~~~~~" + qualifiers);
                                    } else if (qualifiers.orAllKeys) {
                                        sql.append(" OR ");
                                        log.info(
                                            "~~~~~~[2]~~~~~~~~~~ HERE OR_ALL_KEYS ~~~~~~~~~~~~~" + qualifiers.toString());
                                    } else {
                                        log.info(
                                            "~~~~~~[3]~~~~~~~~~~ HERE AND_ALL_KEYS ~~~~~~~~~~~~~" + qualifiers.toString());
                                        sql.append(" AND ");
                                    }
                                }
                            } // end for if  
                        }
                        // The bracket keeps an OR between conditions from escaping the join and the
                        // next clause, "AND S.SERVICE_KEY IN".
                        sql.append(") ");
                    }
                }
                log.info("debug point - 5");
            }
        } catch (NumberFormatException ex) {
            // A non-numeric value for a number attribute, such as "two", surfaces as an
            // SQLException.
            throw new SQLException(ex);
        }
    }

    /**
     * Adds one placeholder per key and binds the keys in list order, e.g. [k1, k2] gives AND
     * S.SERVICE_KEY IN (?,?) with k1 then k2; a null list adds nothing, leaving keys unrestricted.
     */
    private static void appendIn(DynamicQuery sql, Vector keysIn) {
        if (keysIn == null) {
            return;
        }

        sql.append("AND S.SERVICE_KEY IN (");

        int keyCount = keysIn.size();
        for (int i = 0; i < keyCount; i++) {
            String key = (String) keysIn.elementAt(i);
            sql.append("?");
            sql.addValue(key);
            if (i + 1 < keyCount) {
                sql.append(",");
            }
        }

        sql.append(") ");
    }

    /**
     * Sorts by last update, newest first unless qualifiers ask for sortByDateAsc; select_rec keeps
     * only the first row per key, and all rows of one service share its LAST_UPDATE, so this order
     * carries over to the returned keys.
     */
    private static void appendOrderBy(DynamicQuery sql, FindQualifiers qualifiers) {
        sql.append("ORDER BY ");

        if (qualifiers == null) {
            sql.append("S.LAST_UPDATE DESC");
        } else if (qualifiers.sortByDateAsc) {
            sql.append("S.LAST_UPDATE ASC");
        } else {
            sql.append("S.LAST_UPDATE DESC");
        }
    }


    /**
     * Runs test against a connection from ConnectionManager, setting the pool property before
     * acquiring it and closing the connection in finally even when test throws.
     */
    public static void main(String args[]) throws Exception {
        Config.setStringProperty("juddi.useConnectionPool", "true");

        Connection conn = null;
        try {
            conn = ConnectionManager.aquireConnection();
            test(conn);
        } finally {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * Builds an andAllKeys qualifier list and a bag of two number attributes, then calls select
     * inside a transaction that commits on success and rolls back on any exception before
     * rethrowing it; a null connection skips all of this.
     */
    public static void test(Connection connection) throws Exception {

        String businessKey = "ABA3FC70-1B43-11D9-BC70-AE751C3C76BE";

        log.info("debug point - 0");

        FindQualifiers findQualifiers = new FindQualifiers();
        String findq = "andAllKeys";
        FindQualifier find_qualifier = new FindQualifier();
        find_qualifier.setValue(findq);
        Vector vec = new Vector();
        vec.add(find_qualifier);
        findQualifiers.setFindQualifierVector(vec);

        AttributeBag attributeBag = new AttributeBag();
        Attribute attribute = new Attribute();
        attribute.setAttributeName("cpu_number");
        attribute.setAttributeValueType(new AttributeValueType("number"));
        attribute.setAttributeValue("2");
        attribute.setAttributeFindQualifier(new AttributeFindQualifier("greaterThan"));
        attributeBag.addAttribute(attribute);

        attribute = new Attribute();
        attribute.setAttributeName("bandwith");
        attribute.setAttributeValueType(new AttributeValueType("number"));
        attribute.setAttributeValue("110");
        attribute.setAttributeFindQualifier(new AttributeFindQualifier("greaterThan"));

        attributeBag.addAttribute(attribute);

        Transaction txn = new Transaction();
        if (connection != null) {
            try {
                txn.begin(connection);
                log.info("debug point in main - 1");

                // Unless orAllKeys is set, both number attributes are skipped by the xpath-only
                // branch, so no SQL runs and the null passed in comes back.
                Vector vector = select(businessKey, attributeBag, null, findQualifiers, connection);
                log.info("debug point in main - 2");

                // select gives a null key list back unchanged when the bag holds no xpath attribute.
                Iterator iter = (vector != null ? vector : new Vector()).iterator();
                while (iter.hasNext()) {
                    Object item = iter.next();
                    log.info("serviceKey = " + item.toString());
                }

                log.info("debug point in main - 3");
                txn.commit();

                log.info("FindServiceByAttributeBagQuery is completed fine.");

            } catch (Exception ex) {
                // A failure during rollback is only printed, and the original exception is still
                // rethrown.
                try {
                    txn.rollback();
                } catch (SQLException sqlex) {
                    sqlex.printStackTrace();
                }
                throw ex;
            }
        }
    }
}
