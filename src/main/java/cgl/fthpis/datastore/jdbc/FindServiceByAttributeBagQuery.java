/*
 * Finds service keys in a JDBC store by matching their stored properties against a bag of
 * attribute conditions. select splits the bag into calls to select_rec: one call for the whole bag
 * when the qualifiers ask for orAllKeys, or else one call per typed attribute, where each call
 * narrows the key list returned by the call before it. select_rec builds a dynamic query from
 * selectSQL through appendWhere, appendIn and appendOrderBy, in that order, and collects the
 * distinct keys. select_xpath instead loads each candidate's data_file properties through
 * selectByServiceKey and tests them with findNode. main and test run one sample number query
 * inside a transaction.
 */
package cgl.fthpis.datastore.jdbc;

import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.attribute.AttributeFindQualifier;
import cgl.fthpis.datatype.attribute.AttributeValueType;
import cgl.util.jdbc.ConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.request.FindQualifier;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.DynamicQuery;
import org.apache.juddi.util.jdbc.Transaction;

public class FindServiceByAttributeBagQuery
{
	private static Log log = LogFactory.getLog(FindServiceByAttributeBagQuery.class);
	
	/**
	 * Holds only the SELECT and FROM parts with the aliases S, C and T; the WHERE, IN and ORDER BY
	 * parts are appended per query by the helper methods, so the text must end with a space.
	 */
	static String selectSQL;
	/**
	 * Lists every property of one service joined to its entity row, ordered by identifier;
	 * selectByServiceKey reads columns 1 to 9 by position, so their order here is fixed.
	 */
	static String selectByServiceKeySQL;
        
    /**
     * Runs once when the class loads, so both query strings are set before any static method can
     * use them.
     */
    static
    {
        StringBuffer sql = new StringBuffer(200);
        sql.append("SELECT S.SERVICE_KEY, S.LAST_UPDATE ");
        sql.append("FROM BUSINESS_SERVICE S, SERVICE_PROPERTY C, PROPERTY_ENTITY T ");
        selectSQL = sql.toString();
        
        sql = new StringBuffer(200);
        sql.append("SELECT ");
        sql.append("S.SERVICE_KEY,");
        sql.append("T.PROPERTY_KEY,");
        sql.append("T.PROPERTYTYPE,");
        sql.append("T.PROPERTYIDENTIFIER,");
        sql.append("T.PROPERTYVALUETYPE,");
        sql.append("T.PROPERTYVALUENUMBER,");
        sql.append("T.PROPERTYVALUESTRING,");
        sql.append("T.PROPERTYVALUEXML,");
        sql.append("T.PROPERTYVERSION ");
        sql.append("FROM SERVICE_PROPERTY S, PROPERTY_ENTITY T ");
        sql.append("WHERE S.PROPERTY_KEY=T.PROPERTY_KEY AND S.SERVICE_KEY=? ");
        sql.append("ORDER BY T.PROPERTYIDENTIFIER");
        selectByServiceKeySQL = sql.toString();
    }
	
	// XPath matching is not implemented; always reports no match.
	public static boolean findNode(String xmlInstanceString, String xpath_query)
	{
		return false;
	}
	
	/**
	 * Keeps each key from keysIn whose data_file value matches, through findNode, at least one
	 * query attribute's value taken as an XPath expression, and returns the kept keys in input
	 * order.
	 */
	public static Vector select_xpath(AttributeBag xpath_attributeBag, Vector keysIn, FindQualifiers qualifiers, Connection connection)
	throws SQLException
	{
		log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeBagQuery.select_xpath() function was called. I ");
		// An empty candidate list means nothing can match, so the same empty vector is returned
		// without touching the database.
		if((keysIn != null) && (keysIn.size() == 0)) return keysIn;
		
		Vector xpath_AttributeBagVector = xpath_attributeBag.getAttributeVector();
		
		Vector keysOut = new Vector();
		try
		{
			Iterator iter = keysIn.iterator();
			while(iter.hasNext())
			{
				// matched is reset for each service; one matching pair of data_file and query is
				// enough, and the loops still run to the end after a match.
				boolean matched = false;
				String serviceKey = (String)iter.next();
				Vector attributeBagVector = FindServiceByAttributeBagQuery.selectByServiceKey(serviceKey, connection);
				Iterator it = attributeBagVector.iterator();
				while(it.hasNext())
				{
					Attribute item = (Attribute)it.next();
					// Only properties named data_file that carry a value are tested, which also
					// keeps a null file out of findNode.
					if((item.getAttributeName() != null && item.getAttributeName().equals("data_file")) &&
					   (item.getAttributeValue() != null))
					{
						Iterator iterator = xpath_AttributeBagVector.iterator();
						while(iterator.hasNext())
						{
							Attribute query_attribute = (Attribute)iterator.next();
							String xpath_query = query_attribute.getAttributeValue();
							
							String data_file = item.getAttributeValue();
							if(FindServiceByAttributeBagQuery.findNode(data_file,xpath_query))
							{
								matched = true;
							}
						}
					}
					
				}
				
				// add this serviceKey to the keysOut list. 
				if(matched)
				{
					log.info("result = " + matched + " serviceKey = " + serviceKey);
					keysOut.add(serviceKey);
				}
			}
		}
		catch(SQLException ex)
		{
			throw ex;
		}
		
		log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeBagQuery.select_xpath() function was called. II ");
		return keysOut;
	}
	
	/**
	 * Runs one database query for the given bag and returns the distinct matching service keys,
	 * ordered by last update. The three append calls must run in this order because each adds SQL
	 * text and bound values in sequence to the DynamicQuery, and the placeholders must line up
	 * with the addValue calls.
	 */
	public static Vector select_rec(AttributeBag attributeBag, Vector keysIn, FindQualifiers qualifiers, Connection connection)
	throws SQLException
	{
		log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeBagQuery.select_rec() function was called. I ");
		// An empty list from an earlier pass in select means no key can match, so it is returned
		// at once; a null list means no restriction, and appendIn then adds no IN clause.
		if((keysIn != null) && (keysIn.size() == 0)) return keysIn;  
		log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeBagQuery.select_rec() function was called. II ");
		Vector keysOut = new Vector();
		PreparedStatement statement = null;
		ResultSet resultSet = null;
        
		DynamicQuery sql = new DynamicQuery(selectSQL);

		appendWhere(sql, attributeBag, qualifiers);
		appendIn(sql, keysIn);
		appendOrderBy(sql, qualifiers);
		log.info("cgl.fthpis.datastore.jdbc.FindServiceByAttributeBagQuery.select_rec() function was called. III ");
		try 
		{
			log.info("sql statement = " + sql.toString());
			statement = sql.buildPreparedStatement(connection);
			resultSet = statement.executeQuery();
			log.info("debug point after satement is executed...");
			while (resultSet.next()) 
			{
				// The join yields one row per matching property, so under OR a service matching
				// two conditions comes back twice; contains keeps only the first, e.g. rows K1,
				// K1, K2 give [K1, K2].
				if(!keysOut.contains(resultSet.getString(1)))
				{
					keysOut.addElement(resultSet.getString(1));
					log.info("service key = " + resultSet.getString(1));
				}
            }
		}
		finally 
		{
            // Each close has its own try, so a failure closing either object is only logged as a
            // warning and never stops the other close. This includes the case where executing
            // failed before the object was assigned.
            try 
			{
                resultSet.close();
            } 
			catch (Exception e) 
			{
                    log.warn("An Exception was encountered while attempting to close the Find BusinessService ResultSet: " + e.getMessage());
            }

            try 
			{
                statement.close();
            } 
			catch (Exception e) 
			{
                log.warn("An Exception was encountered while attempting to close the Find BusinessService Statement: " + e.getMessage());
            }
		}
		return keysOut;
	}
	/**
	 * With orAllKeys, the whole attribute vector goes into one select_rec call, where appendWhere
	 * joins the conditions with OR. Otherwise each attribute that has a value type is queried
	 * alone, and the keys it returns become keysIn for the next call, which gives an intersection.
	 * For example, A then B with keysIn null: the first call returns keys matching A, say [K1,
	 * K2], and the second adds IN (K1, K2) and keeps those that also match B.
	 */
	public static Vector select(AttributeBag sql_attribute_bag, Vector keysIn, FindQualifiers qualifiers, Connection connection)
	throws SQLException
	{
		try
		{
			if((qualifiers != null) && qualifiers.orAllKeys)
			{
				Vector v = sql_attribute_bag.getAttributeVector();
				if(v != null)
				{
					AttributeBag b = new AttributeBag();
					b.setAttributeVector(v);
					keysIn = FindServiceByAttributeBagQuery.select_rec(b , keysIn, qualifiers, connection);
				}
			}
			else
			{
				// The outer loop runs size() times over the same vector, so each filter is applied
				// that many times; the later passes repeat the same conditions on an already
				// narrowed list and return the same keys.
				int size = sql_attribute_bag.size();
				for(int i = 0; i < size; i++)
				{
					Vector attributevector = sql_attribute_bag.getAttributeVector();
					if(attributevector != null)
					{
						Iterator iter = attributevector.iterator();
						while(iter.hasNext())
						{
							Attribute item = (Attribute)iter.next();
							if(item.getAttributeValueType() != null)
							{
								Vector vec = new Vector();
								vec.add(item);
								AttributeBag bag = new AttributeBag();
								bag.setAttributeVector(vec);
								// Attributes without a value type are skipped and add no
								// condition.
								keysIn = FindServiceByAttributeBagQuery.select_rec(bag, keysIn, qualifiers, connection);
							}
						}
					}
				}
			}
			
		}
		catch(SQLException ex)
		{
			throw ex;
		}
		// If keysIn came in null and no query ran, null is returned.
		return keysIn;
	}
	
	/**
	 * Reads all properties of one service and returns Attribute objects only for those whose
	 * identifier is data_file. The value column is chosen by type: text from column 7, xpath from
	 * blob column 8, number from column 6.
	 */
	public static Vector selectByServiceKey(String serviceKey, Connection connection) throws SQLException 
	{
    	Vector attributeVector = new Vector();
        PreparedStatement statement = null;
        ResultSet resultSet = null;
		try 
		{
			statement = connection.prepareStatement(selectByServiceKeySQL);
            statement.setString(1, serviceKey.toString());
			resultSet = statement.executeQuery();

			Attribute attribute = null;
            while (resultSet.next()) 
            {
            	attribute = new Attribute();
            	attribute.setServiceKey(serviceKey);
            	
            	resultSet.getString(1);
            	
                String attributeKey = resultSet.getString(2);	
                resultSet.getString(3);
                String attributeName = resultSet.getString(4);
                String attributeValueType = resultSet.getString(5);
                
                // These defaults are set again for each row, so a value from one row never carries
                // into the next.
                float attributeValueNumber = 0f;
                String attributeValueString = null;
                String attributeValueXML = null;
                
                Blob newblob = null;
                if(attributeValueType != null)
                {
                	if(attributeValueType.equals("text"))
                	{
                		attributeValueString = resultSet.getString(7);
                	}
                	else if(attributeValueType.equals("xpath"))
                	{
                		newblob = resultSet.getBlob(8);
        			
                		InputStream is = null;
             			byte[] bytes = null;
             			try 
             			{
             				is = newblob.getBinaryStream();
             				// The buffer is sized from the blob length cast to int, and the stream
             				// is read into it with a single read call.
             				bytes = new byte[(int) newblob.length()];
             				is.read(bytes);
             			} 
             			catch (SQLException e) 
             			{
             				bytes = null;   //Exception handling needs to be improved here
            			}
            			catch (IOException e) 
            			{
            				bytes = null;   //Exception handling needs to be improved here
             			} 
             			finally 
             			{
             				try 
             				{
             					if (is != null) 
             					{
             						is.close();
             					}
             				} 
             				catch (Exception e2) 
             				{
             					//DO NOTHING
             				}
             			}
             			// The bytes are decoded with the platform default charset.
             			attributeValueXML = new String(bytes);
                	}
                	else if(attributeValueType.equals("number"))
                	{
                		attributeValueNumber = resultSet.getFloat(6);
					}

                }
                // A SQL NULL version reads as 0, and 0 is treated below as having no version.
                int attributeVersion = resultSet.getInt(9);

                if(serviceKey != null)
				{
                	attribute.setServiceKey(serviceKey);
					log.info("AttributeTable = > serviceKey " + serviceKey);
				}
                if(attributeKey != null)
                {
                	attribute.setAttributeKey(attributeKey);
                	log.info("AttributeTable = > attributeKey " + attributeKey);
                }
                if(attributeName != null)
				{
                	attribute.setAttributeName(attributeName);
					log.info("AttributeTable = > attributeName " + attributeName);
				}
                if(attributeValueType != null)
				{
					attribute.setAttributeValueType(new AttributeValueType(attributeValueType));
					log.info("AttributeTable = > type = " + attributeValueType);
				}
                // Only one value is set, with string first, then XML, then number. A number stored
                // as exactly 0 gets no value because it matches the default. For example, a stored
                // 3 becomes "3.0" through Float.toString.
                if(attributeValueString != null)
				{
                	attribute.setAttributeValue(attributeValueString);
					log.info("AttributeTable = > value = " + attributeValueString);
				}
				else if(attributeValueXML != null)
				{
					attribute.setAttributeValue(attributeValueXML);
				}
				else if(attributeValueNumber != 0)
				{
					attribute.setAttributeValue(new Float(attributeValueNumber).toString());
					log.info("AttributeTable = > value = " + attributeValueNumber);
				}
				
				if(attributeVersion != 0)
				{	
					attribute.setAttributeVersion(attributeVersion);
					log.info("AttributeTable => version = " + attributeVersion);
				}
				// Rows for other identifiers are built and then dropped; only data_file rows reach
				// the result.
				if(attributeName.equals("data_file"))
				{				
					attributeVector.add(attribute);	
				}
				attribute = null;
            }
		}
		finally 
		{
            // Close failures are ignored here, so the attribute list is still returned once the
            // loop has finished.
            try 
			{
                resultSet.close();
            } 
			catch (Exception e) 
			{
                //DO NOTHING
            }

            try 
			{
                statement.close();
            } 
			catch (Exception e) 
			{
                //DO NOTHING
            }
        }
        return attributeVector;
    }
    
    /**
     * Adds the join conditions and then, for a non-empty bag, one parenthesized condition per
     * attribute, binding identifier and value through addValue in the same order as its
     * placeholders. Any exception, including a value that fails to parse as a number, is wrapped
     * in an SQLException.
     */
    private static void appendWhere(DynamicQuery sql, AttributeBag attributeBag, 
                                    FindQualifiers qualifiers) throws SQLException
    {
    	try
    	{
    		sql.append("WHERE C.SERVICE_KEY = S.SERVICE_KEY AND C.PROPERTY_KEY = T.PROPERTY_KEY ");

    		if (attributeBag != null) 
    		{
				Vector attributeVector = attributeBag.getAttributeVector();

				if (attributeVector != null) 
				{
					int vectorSize = attributeVector.size();
					if (vectorSize > 0) 
					{
						// This AND ties the attribute conditions to the joins above; it is written
						// once, and the parentheses keep any OR between the conditions inside it.
						sql.append("AND (");
						for (int i = 0; i < vectorSize; i++) 
						{
                
							Attribute attribute = (Attribute) attributeVector.elementAt(i);

							String attribute_name = "";
							if (attribute.getAttributeName() != null)
							{
								attribute_name = attribute.getAttributeName();
							}

							String attribute_type = "";
							if (attribute.getAttributeValueType() != null)
							{
								attribute_type = attribute.getAttributeValueType().getAttributeValueType();
							}
						
							// The qualifier comes from the attribute itself; if it is missing or
							// empty, it defaults to equalTo.
							String attribute_findqualifier = "";
							if (attribute.getAttributeFindQualifier() != null &&
								attribute.getAttributeFindQualifier().getQualifierValue() != null &&
								!attribute.getAttributeFindQualifier().getQualifierValue().equals(""))
							{
								log.info("~~~~~~~~~~~~~~~~ else ~~~~~~~~~~~~~" + attribute.getAttributeFindQualifier().getQualifierValue());
								attribute_findqualifier = attribute.getAttributeFindQualifier().getQualifierValue();
							}
							else
							{
								log.info("~~~~~~~~~~~~~~~~ equalTo ~~~~~~~~~~~~~" + attribute.getAttributeFindQualifier());
								attribute_findqualifier = "equalTo";
							}
							Float number = null;
							String attribute_value = "";
							// For number attributes the value is parsed with Float; a value that
							// does not parse throws, and the catch below passes the error on as an
							// SQLException.
							if(attribute_type.equals("number"))
							{
								number = new Float(attribute.getAttributeValue());
							}
							else if(attribute_type.equals("text"))
							{
								attribute_value = attribute.getAttributeValue();
							}
							log.info("debug point - 1");
							if (attribute_name != null) 
							{
								log.info("debug point -2");
								if (attribute_type != null) 
								{
									// For text, equalTo and notEqualTo compare PROPERTYVALUESTRING
									// with the given text; any other qualifier appends the
									// equality form but binds number as its second value.
									if(attribute_type.equals("text"))
									{
										if (attribute_findqualifier.equals("equalTo"))
										{
											sql.append("(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUESTRING = ?)");
											sql.addValue(attribute_name);
											sql.addValue(attribute_value);
										} 
										else if(attribute_findqualifier.equals("notEqualTo")) 
										{
											sql.append("(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUESTRING != ?)");
											sql.addValue(attribute_name);
											sql.addValue(attribute_value);
										} 
										else 
										{
											sql.append("(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUESTRING = ?)");
											sql.addValue(attribute_name);
											sql.addValue(number);
										}
									} 
									else if(attribute_type.equals("number"))
									{
										if (attribute_findqualifier.equals("greaterThan")) 
										{
											sql.append("(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUENUMBER > ?)");
                                        	sql.addValue(attribute_name);
											sql.addValue(number);
										} 
										else if (attribute_findqualifier.equals("lessThan"))
										{
											sql.append("(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUENUMBER < ?)");
                                        	sql.addValue(attribute_name);
											sql.addValue(number);
										} 
										else if (attribute_findqualifier.equals("greaterThanOrEqual"))
										{
											sql.append("(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUENUMBER >= ?)");
                                        	sql.addValue(attribute_name);
											sql.addValue(number);
										}
										else if (attribute_findqualifier.equals("lessThanOrEqual"))
										{
											sql.append("(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUENUMBER <= ?)");
                                        	sql.addValue(attribute_name);
											sql.addValue(number);
										}
										else if (attribute_findqualifier.equals("equalTo")) 
										{
											sql.append("(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUENUMBER = ?)");
                                        	sql.addValue(attribute_name);
											sql.addValue(number);
										} 
										else if(attribute_findqualifier.equals("notEqualTo")) 
										{
											sql.append("(T.PROPERTYIDENTIFIER = ? AND T.PROPERTYVALUENUMBER != ?)");
											sql.addValue(attribute_name);
											sql.addValue(number);
										}
									}
									else 
									{		
										// Types other than text and number, such as xpath or no
										// type, only require that a property with this identifier
										// exist.
										sql.append("(T.PROPERTYIDENTIFIER = ?)");
										sql.addValue(attribute_name);
									}
								}
								// A connector goes between conditions, never after the last:
								// andAllKeys gives AND, orAllKeys gives OR, and neither gives AND.
								// Since select passes single-attribute bags unless orAllKeys is
								// set, the connector matters mainly in OR mode. For example, three
								// attributes give AND ((c1) OR (c2) OR (c3)).
								if (i + 1 < vectorSize) 
								{
									if (qualifiers.andAllKeys)
									{
										sql.append(" AND ");
										log.info("~~~~~~[1]~~~~~~~~~~ HERE ANDALLKEYS ~~~~~~~~~~~~~" + qualifiers.toString());
									} 
									else if(qualifiers.orAllKeys)
									{
										sql.append(" OR ");
										log.info("~~~~~~[2]~~~~~~~~~~ HERE OR_ALL_KEYS ~~~~~~~~~~~~~" + qualifiers.toString());
									}
									else
									{
										log.info("~~~~~~[3]~~~~~~~~~~ HERE AND_ALL_KEYS ~~~~~~~~~~~~~" + qualifiers.toString());
                            			sql.append(" AND ");
									}
								}
							}
						}
                                // Closes the group opened by AND (, placed before the IN clause
                                // that appendIn adds next.
                                sql.append(") ");
					}
				}
				log.info("debug point - 5");
			}
		}
		catch(Exception ex)
		{
			throw new SQLException(ex);
		}
	}


	/**
	 * Limits results to the candidate keys with one placeholder per key; for example, [K1, K2]
	 * gives AND S.SERVICE_KEY IN (?,?). A null list adds nothing, and select_rec returns before
	 * calling this with an empty list.
	 */
	private static void appendIn(DynamicQuery sql, Vector keysIn) 
	{
		if(keysIn == null) return;

		sql.append("AND S.SERVICE_KEY IN (");
		int keyCount = keysIn.size();
		for (int i = 0; i < keyCount; i++) 
		{
			String key = (String) keysIn.elementAt(i);
			sql.append("?");
			sql.addValue(key);
			if (i + 1 < keyCount) 
			{
				sql.append(",");
			}
		}
		sql.append(") ");
	}

	/**
	 * Sorts newest first unless the qualifiers set sortByDateAsc; with null qualifiers it also
	 * sorts newest first.
	 */
	private static void appendOrderBy(DynamicQuery sql, FindQualifiers qualifiers) 
	{
		sql.append("ORDER BY ");
        
		if (qualifiers == null) 
		{
			sql.append("S.LAST_UPDATE DESC");
		} 
		else if(qualifiers.sortByDateAsc) 
		{
			sql.append("S.LAST_UPDATE ASC");
		} 
		else 
		{
			sql.append("S.LAST_UPDATE DESC");
		}
	}

	/**
	 * Turns on the pooled-connection setting before acquiring a connection, runs test on it, and
	 * closes the connection even when test throws.
	 */
	public static void main(String[] args) throws Exception {
		Config.setStringProperty("juddi.useConnectionPool", "true");
		Connection conn = null;
        try
        {
            conn = ConnectionManager.aquireConnection();
            test(conn);
        } 
        finally
        {
            if(conn != null)
            {
                conn.close();
            }

        }
	}
	
	/**
	 * Builds andAllKeys qualifiers and one number attribute, cpu_number equalTo 3, runs select
	 * inside a transaction, logs each key found and commits the transaction.
	 */
	public static void test(Connection connection) throws Exception {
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
		attribute.setAttributeValue("3");
		
		attribute.setAttributeFindQualifier(new AttributeFindQualifier("equalTo"));

		attributeBag.addAttribute(attribute);

		Transaction txn = new Transaction();

		if (connection != null) 
		{
			try 
			{
				txn.begin(connection);
				log.info("debug point in main - 1");

				// A null keysIn adds no IN restriction, so every service is a candidate.
				Vector vector = select(attributeBag , null, findQualifiers , connection);
				log.info("debug point in main - 2");

				Iterator iter = vector.iterator();
				while(iter.hasNext())
				{
					Object item = iter.next();
					log.info("serviceKey = " + item.toString());
				}
				log.info("debug point in main - 3");

				txn.commit();
				log.info ("FindServiceByAttributeBagQuery is completed fine.");
			} 
			catch (Exception e) 
			{
				try 
				{
					// A failed rollback is only printed, and the original exception is still
					// thrown to the caller.
					txn.rollback();
				} 
				catch (SQLException sqlex) 
				{
					sqlex.printStackTrace();
				}
				throw e;
			}
		}
	}
	
}
