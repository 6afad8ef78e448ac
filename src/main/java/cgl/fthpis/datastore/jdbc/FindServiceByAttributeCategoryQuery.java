package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.util.jdbc.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.CategoryBag;
import org.apache.juddi.datatype.KeyedReference;
import org.apache.juddi.datatype.TModelBag;
import org.apache.juddi.datatype.TModelKey;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.DynamicQuery;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * FindServiceByAttributeCategoryQuery class is defined to find services based on the 
 * value and category of Attributes referred to by a given service.
 * 
 */

/**
 * This class defines the functions to select and unselect services based on the value
 * and category of their Attributes (and also some conditions should be applied on their
 * Attribute).
 * 
 */
public class FindServiceByAttributeCategoryQuery {

	
	private static Log log = LogFactory.getLog(
			FindServiceByAttributeCategoryQuery.class);

	static String selectSQL;

	static String selectByNameSQL;

	static {
		StringBuffer sql = new StringBuffer(1200);

		sql.append("SELECT P.SERVICE_KEY ");
		sql.append("FROM SERVICE_PROPERTY P, PROPERTY_CATEGORY C, PROPERTY_ENTITY E ");
		
		selectSQL = sql.toString();
		
		StringBuffer sql_string = new StringBuffer(1200);

		sql_string.append("SELECT E.PROPERTY_KEY ");
		sql_string.append("FROM PROPERTY_ENTITY E, PROPERTY_CATEGORY C, SERVICE_PROPERTY P ");
		
		// selectSQL keeps this last assignment: a SELECT of E.PROPERTY_KEY over the three tables.
		// Both set_propertykey and select_rec build on it. The trailing space lets the WHERE text
		// be appended directly.
		selectSQL = sql_string.toString();
	}

	public FindServiceByAttributeCategoryQuery() {
	}

	/**
	 * This method returns a Vector containing the result services which for some of their
	 * Attributes have all the search conditions satisfied.
	 * 
	 * @param  attributeBag
	 *            search condition (AttributeBag)
	 * @param	keysIn
	 *            the service which are to be searched for according to search condition
	 * @param	qualifiers
	 *            qualification of the search condition 
	 * @param	connection
	 *            JDBC connection
	 * @return a vector of matched (res) services
	 * @throws SQLException 
	 */
	public static Vector select(
		AttributeBag attributeBag,
		Vector keysIn,
		FindQualifiers qualifiers,
		Connection connection)
		throws SQLException {
				
		log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeCategoryQuery.java => select() 0");
		
		try {

		Vector excludedKeys = new Vector();
		
		for (Iterator iterator = keysIn.iterator();iterator.hasNext();) {
			
			// Each pass reassigns attributeBag, so every service after the first is matched
			// against the bag built for the one before it. Because set_propertykey changes each
			// Attribute in place, the caller's Attribute objects also get their key overwritten
			// for every service.
			String serviceKey = (String) iterator.next();
			
			attributeBag = update_AttributeBag(serviceKey, attributeBag, qualifiers, connection);
			
			Vector attributeVector = attributeBag.getAttributeVector();
										
			log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeCategoryQuery.java => select() I + attributeVector = " + attributeVector);
			
			boolean excluded = false;
			
			for (Iterator iter = attributeVector.iterator(); iter.hasNext();) {
				
				Attribute attribute = (Attribute) iter.next();

				CategoryBag bag = attribute.getCategoryBag();
				
				String propertyKey = attribute.getAttributeKey();
				
				log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeCategoryQuery.java => select() II + bag = " + bag);
				
				// Attributes with no categories cannot fail a category check, so they never affect
				// excluded.
				if (bag == null) continue;
				else {
					int bag_size = bag.size();

					if (bag_size == 0) {
						continue;
					} else {
						
						Vector keyrefencevector = new Vector();
						
						keyrefencevector = bag.getKeyedReferenceVector();
						
						log.info("keyreferencevector size = " + keyrefencevector.size());

						for (Iterator it = keyrefencevector.iterator(); it.hasNext();) {
									
							KeyedReference kr = (KeyedReference) it.next(); // next KeyedReference of the category bag
						
							// Each KeyedReference goes into its own CategoryBag because
							// appendWhere ANDs every pair against the same category row. Passing
							// all pairs at once would require a single row to hold every
							// name/value pair.
							Vector vec = new Vector();  
							
							vec.add(kr);  // wrapping the KeyedReference in a Vector
							
							CategoryBag cbag = new CategoryBag();  
							
							cbag.setKeyedReferenceVector(vec); // wrapping KeyedReferenceVector in CategoryBag
																// in order to pass it to Select_rec method
							
							// A null key means no categorized property of this service holds the
							// attribute's value, so the reference fails without a search.
							Vector matchedPropertyKeys = (propertyKey == null) ? new Vector()
									: select_rec(propertyKey, serviceKey, cbag, qualifiers, connection);
							
							log.info("KEYS_IN VECTOR AFTER SELECT_REC SIZE = "	+ matchedPropertyKeys.size());

							String attribute_findqualifier = "";
							
							// A reference fails when it finds no property key for this service.
							// Its attribute's qualifier then decides: "equalTo", or no qualifier
							// at all, marks the service for removal. Any other qualifier leaves
							// the mark as it is.
							if (matchedPropertyKeys == null || matchedPropertyKeys.size() == 0) {
								
								if ((attribute.getAttributeFindQualifier() != null) 
										&&(attribute.getAttributeFindQualifier().getQualifierValue() != null) 
										&&(!attribute.getAttributeFindQualifier().getQualifierValue().equals(""))) {
									
									attribute_findqualifier = attribute.getAttributeFindQualifier().getQualifierValue();
								}
								else attribute_findqualifier = "equalTo"; // default when the attribute has no find qualifier
								
									
								// Once set, excluded stays set for this service: no later reference,
								// matching or not, clears it.
								if (attribute_findqualifier.equals("equalTo"))
								{
									excluded = true;								
								}
											
							} else continue;
						}
					}
				}
			} 
			
			log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeCategoryQuery.java => select() III");
			
			if (excluded) {
				
				excludedKeys.add(serviceKey);
					
				log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeCategoryQuery.java => select() IV");	
			}
			
				
		}
		
		// keysIn is changed in place and returned. Services marked in excludedKeys are removed, and
		// unmarked keys keep their order. If nothing was marked, the same vector comes back
		// untouched.
		if (excludedKeys == null || excludedKeys.size() == 0) {
			return keysIn;
		} else {
			for (Iterator iter = excludedKeys.iterator(); iter.hasNext();) {
			
				String item = (String) iter.next();
				// Vector.remove(Object) drops only the first equal entry, so a key listed twice in
				// keysIn keeps its later copy.
				keysIn.remove(item);
			}
			return keysIn;
		}

		} catch (SQLException ex) {
			
			throw ex;
		}	
	}
	
	
	/**
	 * This method will update attributebag of the search query which might have a null propertykey.
	 * 
	 * @param	service_key
	 *            Key of service for which the propertykey should be updated
	 * @param	query_attributebag
	 *            attributebag of the query
	 * @param	qualifiers
	 *            qualification of the search condition
	 * @param	connection
	 * 			  JDBC connection 
	 * 
	 * @return	updated attributebag which has a not null propertykey
	 * @throws 	SQLException
	 */

	public static AttributeBag update_AttributeBag(String service_key, AttributeBag query_attributebag, FindQualifiers qualifiers, Connection connection) throws SQLException
	{	
		Vector ret = new Vector();
		
		PreparedStatement statement = null;

		ResultSet resultSet = null;
			
		// The returned bag is new, but it holds the same Attribute objects as query_attributebag.
		// set_propertykey updates them in place.
		Vector vec = query_attributebag.getAttributeVector();
		
		Vector new_attribute_vector = new Vector();
			
		for (Iterator iter = vec.iterator(); iter.hasNext();) 
		{
			Attribute item = (Attribute) iter.next();
			
			item = set_propertykey(service_key, item, qualifiers, connection);
							
			new_attribute_vector.add(item);
		}

		AttributeBag bag = new AttributeBag();
		
		bag.setAttributeVector(new_attribute_vector);
		
		return bag;
	}
	
	/**
	 * This method will set attribute's propertykey according 
	 * to its attributevalue
	 * for the given service and for which the search should
	 * be applied
	 * 
	 * @param	service_key
	 *            key of service for which the example executed
	 * @param	attribute
	 *            attribute which should be completed
	 * @param	qualifiers
	 *            qualification of the search condition
	 * @param	connection
	 * 			 JDBC connection
	 * 
	 * @return	Attribute which has propertykey incorporated
	 * @throws 	SQLException
	 */
	
	public static Attribute set_propertykey(String service_key, Attribute attribute, FindQualifiers qualifiers, Connection connection) throws SQLException
	{
		Vector serviceKeys = new Vector();

		PreparedStatement statement = null;

		ResultSet resultSet = null;		
		
		String key = null;
		
		DynamicQuery sql = new DynamicQuery(FindServiceByAttributeCategoryQuery.selectSQL);

		// Append the query conditions specific to this query string.
		appendWhere2(sql, service_key, attribute, qualifiers);

		
		try {
			log.info("sql statement = " + sql.toString());
			// Create a PreparedStatement for the query string.
			statement = sql.buildPreparedStatement(connection);

			// Execute the query against the JDBC database.
			resultSet = statement.executeQuery();

			// Keep the key of the last row of the resultSet.
			while (resultSet.next()) {
				// Only the last row's key is kept. If no row matches, the attribute's key is set
				// to null.
				key = resultSet.getString(1);
											
				}
			// The passed Attribute itself is changed and then returned, not a copy.
			attribute.setAttributeKey(key);
		}
		finally {
			// Make sure we close the resultSet if it is open.
			try {
				resultSet.close();
			} catch (Exception e) {
				log.warn(
					"An Exception was encountered while attempting to close the Find BusinessService ResultSet: "
						+ e.getMessage());
			}

			// Make sure we close the statement if it is open.
			try {
				statement.close();
			} catch (Exception e) {
				log.warn(
					"An Exception was encountered while attempting to close the Find BusinessService Statement: "
						+ e.getMessage());
			}
		}
	
		return attribute;
		
	}

	/**
	 * This method returns an vector of propertykey which have all the defined categorybag.
	 * These propertykeys will be further used to find the matched Attribute
	 * among those Attributes of service which had matched categorybag.
	 * 
	 * @param	propertyKey
	 *            key of property
	 * @param	service_key
	 * 			  key of service
	 * @param	categoryBag
	 * 			  search condition
	 * @param	qualifiers
	 *            qualification of the search condition
	 * @param	connection
	 * 			JDBC connection 
	 * 
	 * @throws SQLException
	 * @return
	 */
	public static Vector select_rec(String propertyKey, String service_key, 
			CategoryBag categoryBag, FindQualifiers qualifiers,
			Connection connection) throws SQLException 
	{ 
		Vector keysOut = new Vector();
		
		PreparedStatement statement = null;

		ResultSet resultSet = null;

		DynamicQuery sql = new DynamicQuery(selectSQL);
						
		appendWhere(sql, propertyKey, service_key, categoryBag, qualifiers);

		try {
			log.info("sql statement = "	+ sql.toString());
			// Create a PreparedStatement for the query string.
			statement = sql.buildPreparedStatement(connection);
			// Execute the query against the JDBC database.
			resultSet = statement.executeQuery();
			
			// Get the keys from the resultSet and add them to a Vector.
			while (resultSet.next()) {
				// The result holds one key per row, in the order the database returns them. It is
				// empty when nothing matches and never null.
				keysOut.addElement(resultSet.getString(1));
			}
		}

		finally 
		{
			try {
				resultSet.close();
			} catch (Exception e) {
				log.warn("An Exception was encountered while attempting to close the Find BusinessService ResultSet: "	+ e.getMessage());
			}

			try {
				statement.close();
			} catch (Exception e) {
				log.warn("An Exception was encountered while attempting to close the Find BusinessService Statement: "	+ e.getMessage());
			}
		}

		return keysOut;
	}
	
			
	//=====================================================
	// Private Utility Methods
	//=====================================================

	
	
	/**
	 * Append WHERE clauses that are specific to the service and the value of an attribute.
	 */
	
	private static void appendWhere2(
		DynamicQuery sql,
		String service_key,
		Attribute attribute,
		FindQualifiers qualifiers) 
	{
		// The joins tie a category row, a service property and a property entity to the same
		// PROPERTY_KEY.
		sql.append(
			"WHERE (C.PROPERTY_KEY = P.PROPERTY_KEY) AND (C.PROPERTY_KEY = E.PROPERTY_KEY) ");
				
		if (service_key != null) {
			sql.append("AND (P.SERVICE_KEY = ?) ");
			sql.addValue(service_key);
				

			}

		// Append the attribute value condition.
		String attributeValue = attribute.getAttributeValue();

		if (attributeValue != null && attributeValue.length() > 0)
		{
			// The attribute value must equal the stored PROPERTYVALUESTRING exactly. A null or
			// empty value adds no comparison.
			sql.append("AND (E.PROPERTYVALUESTRING = ?) ");
			sql.addValue(attributeValue);
		}
	
	}


	/**
	 * Append WHERE clauses that are specific to the categoryBag of a service property.
	 */
	
	private static void appendWhere(
		DynamicQuery sql,
		String propertykey,
		String service_key,
		CategoryBag categoryBag,
		FindQualifiers qualifiers) {
		sql.append(
			"WHERE (C.PROPERTY_KEY = P.PROPERTY_KEY) AND (C.PROPERTY_KEY = E.PROPERTY_KEY) ");

		// A null propertykey adds no condition, so any property of the service may match.
		if (propertykey != null) {
			sql.append("AND C.PROPERTY_KEY = ? ");
			sql.addValue(propertykey);

			}
	
		if (service_key != null) {
			sql.append("AND P.SERVICE_KEY = ? ");
			sql.addValue(service_key);

			}

		if (categoryBag != null) {
			Vector keyedRefVector = categoryBag.getKeyedReferenceVector();

			if (keyedRefVector != null) {
				int vectorSize = keyedRefVector.size();

				if (vectorSize > 0) {
					for (int i = 0; i < vectorSize; i++) {

						KeyedReference keyedRef =
							(KeyedReference) keyedRefVector.elementAt(i);

						String name = keyedRef.getKeyName();
						String value = keyedRef.getKeyValue();

						// A pair missing either its name or its value adds no condition. Otherwise
						// the values are bound name first, then value, in the same order as the
						// placeholders, and each condition brings its own AND.
						if (name != null && value != null) {
							sql.append("AND (C.KEY_NAME = ? AND C.KEY_VALUE = ?) ");
							sql.addValue(name);
							sql.addValue(value);
						}
					} // for each keyed ref

				} // vector size > 0
			} // vector not null
		} // categoryBag not null
	}// appendWhere()

	/**
	 * Append the IN predicate if there are any keys in keysIn..
	 */
	
	private static void appendIn(DynamicQuery sql, Vector keysIn) {
		// If there are no keys specified, then just return without affecting
		// the predicate.
		if (keysIn == null)
			return;

		// Assertion: there are keys specified.
		sql.append("AND P.SERVICE_KEY IN (");

		// Append each key into the set.
		int keyCount = keysIn.size();
		// Each key gets one placeholder, bound in vector order and separated by commas.
		for (int i = 0; i < keyCount; i++) {

			String key = (String) keysIn.elementAt(i);

			sql.append("?");
			sql.addValue(key);

			if ((i + 1) < keyCount) {
				sql.append(",");
			}

		}

		sql.append(") ");
	}
	
	public static void main(String[] args)
		throws Exception {

		// The pool setting has to be in place before the connection is acquired, or
		// aquireConnection would not use it.
		Config.setStringProperty("juddi.useConnectionPool", "true");
		Connection conn = null;
		try {
			conn =
				ConnectionManager.aquireConnection();
			test(conn);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}

	}

	public static void test(Connection connection) throws Exception {
		String businessKey = "5D2AFE60-1285-11DA-BE60-CCA2ED977765";
		
		TModelBag tModelBag = new TModelBag();
		
		Vector tModelKeyVector = new Vector();
        tModelKeyVector.addElement(new TModelKey(""));
        tModelKeyVector.addElement(new TModelKey(""));
        tModelKeyVector.addElement(new TModelKey("2a33d7d7-2b73-4de9-99cd-d4c51c186bce"));
        tModelKeyVector.addElement(new TModelKey("2a33d7d7-2b73-4de9-99cd-d4c51c186bce"));
                
        tModelBag.setTModelKeyVector( tModelKeyVector );
		
		Vector keysIn = new Vector();
		keysIn.add("13411e97-24cf-43d1-bee0-455e7ec5e9fc");
		keysIn.add("3f244f19-7ba7-4c3e-a93e-ae33e530794b");
		keysIn.add("3009f336-98c1-4193-a22f-fea73e79c909");
		keysIn.add("3ef4772f-e04b-46ed-8065-c5a4e167b5ba");
		
		
		Transaction txn = new Transaction();
		if (connection != null) {
			try {
				// The transaction only begins and commits, so it checks that the connection can
				// run a transaction. On failure it is rolled back and the original exception is
				// rethrown.
				txn.begin(connection);
				txn.commit();
			} 
			
			catch (Exception ex) {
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
