/*
 * Finds the session keys whose contexts match an attribute bag, and loads the "data_file" contexts
 * of one session, by running JDBC queries over the SESSION_CONTEXT, CONTEXT_ENTITY and
 * CONTEXT_NAME tables. select is the entry point. It calls select_rec once for the whole bag under
 * orAllKeys, or once per attribute otherwise, feeding each result back in as the next key list.
 * select_rec builds its SQL by appending to the shared selectSQL, in order, the WHERE clause
 * (appendWhere), the key restriction (appendIn) and the sort (appendOrderBy). main and test run a
 * sample AND search over a pooled connection inside a transaction.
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
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.request.FindQualifier;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.DynamicQuery;
import org.apache.juddi.util.jdbc.Transaction;

public class FindSessionByContextBagQuery {
    /**
     * Shared by all the static methods; every query step and each close failure in select_rec is
     * logged through it.
     */
    private static Log log = LogFactory.getLog(FindSessionByContextBagQuery.class);

    /**
     * Both SQL strings are built once, when the class is loaded, and are only read after that, so
     * all calls share them.
     */
    static String selectSQL;
    static String selectBySessionKeySQL;


	static {
		// One buffer variable is reused: it is replaced with a fresh StringBuffer before the
		// second statement is built, so the two texts never mix.
		StringBuffer sql;

		// Select list of session keys matching the context bag
		sql = new StringBuffer(200);
		// This is only the SELECT and FROM part. appendWhere must follow it, because it opens the
		// WHERE clause with the joins between the three tables.
		sql.append("SELECT S.SESSION_KEY, S.LAST_UPDATE ");
		sql.append("FROM SESSION_CONTEXT S, CONTEXT_ENTITY C, CONTEXT_NAME N ");
		selectSQL = sql.toString();

                // Loads every context of one session. The single placeholder is bound to the
                // session key in selectBySessionKey.
                sql = new StringBuffer(200);
                sql.append("SELECT ");
                sql.append("C.CONTEXT_KEY,");
                sql.append("C.CONTEXTTYPE,");
                sql.append("C.OWNER_PUBLISHERID,");
                sql.append("C.OWNER_AUTH_INFO,");
                sql.append("C.GROUP_AUTH_INFO,");
                sql.append("C.OTHERS_AUTH_INFO,");
                sql.append("C.CONTEXTVALUEXML,");
                sql.append("C.CONTEXTVERSION ");
                sql.append("FROM SESSION_CONTEXT S, CONTEXT_ENTITY C ");
                // The join on CONTEXT_KEY limits the rows to contexts linked to the given session.
                sql.append("WHERE S.SESSION_KEY=? AND S.CONTEXT_KEY=C.CONTEXT_KEY ");
                selectBySessionKeySQL = sql.toString();

	}



	///////////////////////////////////////////////////////////////////
	//
	// Receive an AttributeBag and return the session keys of matching
	// sessions, ordered by last update
	//
	///////////////////////////////////////////////////////////////////

	public static Vector select_rec (
		AttributeBag context_bag,
		Vector keysIn,
		FindQualifiers qualifiers,
		Connection connection) throws SQLException
	{
                log.info("cgl.fthpis.datastore.jdbc.FindSessionByContextBagQuery.select_rec() function was called. I ");

		// If keysIn vector contains no items, then there is no point
		// in executing a query and no items must have qualified based on prior query
		// searches.
		if( keysIn!=null && keysIn.size()==0 ){
                   return keysIn;
		}
                log.info("cgl.fthpis.datastore.jdbc.FindSessionByContextBagQuery.select_rec() function was called. II ");

		// Starts empty and gets each distinct session key once, in the order the rows arrive.
		Vector keysOut = new Vector();
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		// The clauses must be appended in this order, because each one continues the SQL text left
		// by the one before it: joins and attribute conditions, then the key list, then ORDER BY.
		DynamicQuery sql = new DynamicQuery(selectSQL);

		appendWhere(sql, context_bag, qualifiers);
		// A null keysIn adds no key restriction, so every matching session qualifies. An empty
		// keysIn never gets here, because of the early return above, so "IN ()" is never written.
		appendIn(sql, keysIn);
		appendOrderBy(sql, qualifiers);
                log.info("cgl.fthpis.datastore.jdbc.FindSessionByContextBagQuery.select_rec() function was called. III ");

		try {
                         log.info("sql statement = " + sql.toString() );
			// Each "?" in the text was appended together with its value through addValue, in the
			// same order, so the values line up with their placeholders.
			statement = sql.buildPreparedStatement(connection);

			resultSet = statement.executeQuery();
                         log.info("debug point after satement is executed...");

			while( resultSet.next() ){
				// One session can match through several context rows, for example two contexts
				// that both satisfy an OR. Keeping only the first occurrence preserves the
				// LAST_UPDATE order while dropping repeats. For rows s1, s2, s1 the result is [s1,
				// s2].
				if( !keysOut.contains(resultSet.getString(1)) ) {
					keysOut.addElement(resultSet.getString(1));
                                        log.info("session key = " + resultSet.getString(1));
                                 }
			}
		}
		finally {
			// If building or running the statement failed, resultSet or statement is still null.
			// The close then throws, and the catch logs it, so the original SQLException still
			// reaches the caller.
			try {resultSet.close();}
			catch(Exception e) {log.warn("An Exception was encountered while attempting to close the Find BusinessService ResultSet: " + e.getMessage());}

			try {statement.close();}
			catch(Exception e) {log.warn("An Exception was encountered while attempting to close the Find BusinessService Statement: " + e.getMessage());}

		}

		return keysOut;

	}

	///////////////////////////////////////////////////////////////////
	//
	//  Once received the Contextkeys find matched context and its SessionKey
	//
	///////////////////////////////////////////////////////////////////

	public static Vector select(
		AttributeBag context_bag,
		Vector keysIn,
		FindQualifiers qualifiers,
		Connection connection ) throws SQLException
	{

		// x is read once from the bag size before the loop starts.
		int x, i;

		// if orAllKeys, then perform a big select; null qualifiers take the AND path
		if( qualifiers != null && qualifiers.orAllKeys ){
                   // In the OR path the bag's attribute vector is placed in a new bag, and a
                   // single query joins all attributes with OR. Any keysIn given by the caller
                   // still limits that query.
                   Vector v = context_bag.getAttributeVector();
                   if( v != null ) {
                              AttributeBag b = new AttributeBag();
                              b.setAttributeVector(v);

                              // If the bag has no attribute vector, no query runs and keysIn is
                              // returned as it was, possibly null.
                              keysIn = select_rec(b, keysIn, qualifiers, connection);
                   }
                }else{
		   // In the AND path every attribute gets its own one-attribute query, and the keys
		   // returned by one call become the key list of the next, so only sessions that match
		   // every attribute remain. For attributes A and B with keysIn null, A might give [s1,
		   // s2]. B is then run with "IN (?,?)" and might give [s2].
		   x=context_bag.size();
		   for( i=0; i < x; i++ ){
                     // Each pass of the outer loop walks the whole attribute vector again.
                     Vector attributevector = context_bag.getAttributeVector();
                     if( attributevector != null ) {
                              for(Iterator iter = attributevector.iterator(); iter.hasNext(); ){
				       Attribute item = (Attribute)iter.next();
                                       // Attributes without a value type are skipped in this path,
                                       // so they add no condition. The OR path passes them on to
                                       // appendWhere unchanged.
                                       if( item.getAttributeValueType() != null ) {
                                             Vector vec = new Vector();
                                             vec.add(item);
		                             AttributeBag bag = new AttributeBag();
		                             bag.setAttributeVector(vec);
                         		     // Once a call returns an empty vector, every later call
                         		     // returns it at once without querying, so the result stays
                         		     // empty.
                         		     keysIn = select_rec(bag, keysIn, qualifiers, connection);

					} // end if
				} // end for
			} //end if
		  } // end for
                } // end if
		// If no query ran, for example with an empty bag, this is the caller's keysIn unchanged,
		// which may be null.
		return keysIn;
	}

       ///////////////////////////////////////////////////////////////////
       //
       // Return the "data_file" contexts of the given session
       //
       ///////////////////////////////////////////////////////////////////

	public static Vector selectBySessionKey(
		 String sessionKey,
                 Connection connection	) throws SQLException
	{
		// Only contexts whose identifier is "data_file" are added. A session with none of them
		// yields an empty vector, not null.
		Vector contextVector = new Vector();
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			// Prepared on every call from the shared SQL, then closed in the finally block.
			statement = connection.prepareStatement( selectBySessionKeySQL );
                        statement.setString(1, sessionKey.toString() );

			resultSet = statement.executeQuery();
                        Attribute context = null;

                        // Builds one Attribute per row. The columns are read by position in the
                        // order of the SELECT list.
                        while( resultSet.next() ) {
                            context = new Attribute();

                            context.setSessionKey( sessionKey);
		            String contextKey = resultSet.getString(1);
                            String context_type = resultSet.getString(2);
                            String context_identifier = resultSet.getString(3);
                            String context_value_type = resultSet.getString(4);
                            // These stay at their defaults unless the value type read below is
                            // "text", "xpath" or "number". The number 0 also counts as "no number
                            // value" when the value is set further down.
                            float context_value_number = 0;
                            String context_value_string = null;
                            String context_value_XML = null;

                            Blob newblob = null;
                        // A null or unrecognised value type leaves all three value holders unset,
                        // so the Attribute gets no value.
                        if( context_value_type != null )
                        {
                                    if (context_value_type.equals("text") )
                                          context_value_string = resultSet.getString(6);
                                    else if ( context_value_type.equals("xpath") )
                                    {
                                                 // The XML value is read from a BLOB into a byte
                                                 // array sized to the BLOB's length, using a single
                                                 // read call.
                                                 newblob = resultSet.getBlob(7);
                                                 InputStream is = null;
                                                 byte [] bytes = null;
                                                 try {
                                                      is = newblob.getBinaryStream();
                                                      bytes = new byte[(int)newblob.length()];
                                                      is.read( bytes );
                                                 } catch( java.sql.SQLException e )
                                                 {
                                                      // A failed read is caught here and leaves bytes
                                                      // null; the stream is still closed in the finally
                                                      // block.
                                                      bytes = null;
                                                  } catch( java.io.IOException e2)
                                                  {
                                                       bytes = null;
                                                   } finally {
                                                            try {if( is != null) is.close(); }catch(Exception e3){ }
                                                            }
                                                  // The bytes are turned into a String with the
                                                  // platform's default charset.
                                                  context_value_XML = (new String (bytes)).toString();
                                    } // end else if
                                    else if ( context_value_type.equals("number") )
                                             context_value_number = resultSet.getFloat(5);
                           } // end if ( context_value_type != null )
                        // A version of 0 is treated as unset and is not copied onto the Attribute.
                        int contextVersion = resultSet.getInt(8);


              	        // Set up
		            if (sessionKey != null) {
			          context.setSessionKey( sessionKey );
                                  log.info("AttributeTable = > sessionKey " + sessionKey );
		      		}


                        if (contextKey != null) {
                                context.setAttributeKey( contextKey );
                                log.info("AttributeTable = > contextKey " + contextKey);
                        }
                        // Both type and identifier go to setAttributeName. When both are non-null,
                        // the later call wins, so the identifier becomes the name.
                        if (context_type != null) {
                              context.setAttributeName( context_type );
                              log.info("AttributeTable = > context_type " + context_type);
                        }
                        if (context_identifier != null) {
                              context.setAttributeName( context_identifier );
                              log.info("AttributeTable = > context_identifier " + context_identifier);
                        }
			if (context_value_type != null) {
			      context.setAttributeValueType( new AttributeValueType( context_value_type ));
                              log.info("AttributeTable = > context_value_type = " + context_value_type);
                        }
                	// Only one value is stored, in this order of preference: text, then XML, then
                	// a non-zero number. A stored number of 0 therefore leaves the value unset. A
                	// number such as 6 is stored as the string "6.0".
                	if( context_value_string != null) {
                                   context.setAttributeValue(context_value_string);
                                   log.info("AttributeTable = > value = " + context_value_string);
                        } else if ( context_value_XML != null ){
                                   context.setAttributeValue(context_value_XML);
                                   log.info("AttributeTable = > context_value_XML = " + context_value_XML);
                        } else if ( context_value_number != 0 ) {
                                   context.setAttributeValue(new Float(context_value_number).toString());
                                   log.info("AttributeTable = > context_value_number = " + context_value_number);
                        }
                        if (contextVersion != 0){
                                   context.setAttributeVersion(contextVersion);
                                   log.info("AttributeTable => version = " + contextVersion);
                        }
                        // The literal is on the left, so a null identifier simply fails the test
                        // and the row is dropped.
                        if ( "data_file".equals(context_identifier) )
                             contextVector.add ( context );
                        context = null;
                      } // end while (result.next() )
		}
		finally {
			// Close failures are ignored here without logging; an exception from the query itself
			// still propagates.
			try {resultSet.close();}
			catch(Exception e) {}

			try {statement.close();}
			catch(Exception e) {}
		}
		return contextVector;
	}





	///////////////////////////////////////////////////////////////////
	//
	// Internal method that appends the WHERE clause built from the
	// attributes of the context bag, joined by AND or OR according
	// to the find qualifiers.
	//
	///////////////////////////////////////////////////////////////////

	private static void appendWhere(DynamicQuery sql, AttributeBag contextBag, FindQualifiers qualifiers) throws SQLException {
            // Any exception here, such as a number value that Float cannot parse, is passed on as
            // an SQLException.
            try {
                    // The three tables are always joined on CONTEXT_KEY, even when the bag adds no
                    // conditions.
                    sql.append("WHERE C.CONTEXT_KEY=S.CONTEXT_KEY AND C.CONTEXT_KEY=N.CONTEXT_KEY ");

                    Vector vector = null;

                   if (contextBag != null) {
                      vector = contextBag.getAttributeVector();
                      if (vector != null) {
                              int v = vector.size();
                              if (v > 0) {

                              // "AND (" is only written when the bag has at least one attribute. An
                              // empty or null bag leaves only the join conditions. The parentheses
                              // keep an OR between the attributes from escaping the joins and the
                              // key list.
                              sql.append("AND (");

                              for (int i = 0; i < v; i++) {

                                   // Each element is cast to Attribute, so the vector must hold
                                   // only Attribute objects.
                                   Attribute context = (Attribute) vector.elementAt(i);

                                   String context_identifier = "";
                                   if (context.getAttributeName() != null){
                                               context_identifier = context.getAttributeName();
                                   }

                                   String context_value_type = "";
                                   if ( context.getAttributeValueType() != null ) {
                                       context_value_type = context.getAttributeValueType().getAttributeValueType();
                                   }

                                   // A missing qualifier, or one without a value, falls back to
                                   // "equalTo", which gives "=" for both numbers and text.
                                   String attribute_findqualifier = "";
                                   if (context.getAttributeFindQualifier() != null &&
                                       context.getAttributeFindQualifier().getQualifierValue() != null &&
                                       context.getAttributeFindQualifier().getQualifierValue() != "" ) {
                                       log.info("~~~~~~~~~~~~~~~~ else ~~~~~~~~~~~~~" + context.getAttributeFindQualifier().getQualifierValue() );
                                       attribute_findqualifier = context.getAttributeFindQualifier().getQualifierValue();
                                   }
                                   else {
                                      log.info("~~~~~~~~~~~~~~~~ equalTo ~~~~~~~~~~~~~" + context.getAttributeFindQualifier() );
                                      attribute_findqualifier = "equalTo";
                                   }

                                   // A "number" value is parsed with Float, so "6" is bound as
                                   // 6.0. Text values are bound as they are. Any other type binds
                                   // no value.
                                   Float number = null;
                                   String attribute_value = "";
                                   if( context_value_type.equals("number") )
                                             number = new Float( context.getAttributeValue() );
                                   else if( context_value_type.equals("text") )
                                             attribute_value = context.getAttributeValue();


log.info("debug point - 1");

                                   if( context_identifier != null ) {
log.info("debug point -2");


                                           if( context_value_type != null ) {
                                               // Each attribute adds one condition on its name and,
                                               // for a number or text, on its value compared as the
                                               // find qualifier says. With the default joiner, a number
                                               // and a name give "WHERE ... AND ((N.NAME = ? AND
                                               // C.CONTEXTVALUEXML = ?) AND (N.NAME = ?)) ".
                                               sql.append("(N.NAME = ?");
                                               sql.addValue( context_identifier );
                                               if( context_value_type.equals("number") ) {
                                                   // Maps the attribute's qualifier to an SQL operator,
                                                   // and any unrecognised name falls back to "=". For
                                                   // example, greaterThan with value "6" appends " AND
                                                   // C.CONTEXTVALUEXML > ?" bound to 6.0.
                                                   String op = "=";
                                                   if( attribute_findqualifier.equals("greaterThan") ) op = ">";
                                                   else if( attribute_findqualifier.equals("lessThan") ) op = "<";
                                                   else if( attribute_findqualifier.equals("greaterThanOrEqual") ) op = ">=";
                                                   else if( attribute_findqualifier.equals("lessThanOrEqual") ) op = "<=";
                                                   else if( attribute_findqualifier.equals("notEqualTo") ) op = "!=";
                                                   sql.append(" AND C.CONTEXTVALUEXML " + op + " ?");
                                                   sql.addValue( number );
                                               } else if( context_value_type.equals("text") ) {
                                                   // Text supports only equality and notEqualTo; other
                                                   // qualifiers such as greaterThan still compare with
                                                   // "=".
                                                   sql.append(attribute_findqualifier.equals("notEqualTo") ? " AND C.CONTEXTVALUEXML != ?" : " AND C.CONTEXTVALUEXML = ?");
                                                   sql.addValue( attribute_value );
                                               }
                                               sql.append(")");
				} // end if

				// A joiner is written only between attributes, never after the last one.
				// andAllKeys gives AND, orAllKeys gives OR, and anything else gives AND.
				if (i + 1 < v) {
					if ( qualifiers.andAllKeys ) {
						sql.append(" AND ");
                                           	log.info("~~~~~~[1]~~~~~~~~~~ HERE ANDALLKEYS ~~~~~~~~~~~~~"  + qualifiers.toString() );
					}
                                else if ( qualifiers.orAllKeys ) {
                                           sql.append(" OR ");
                                           log.info("~~~~~~[2]~~~~~~~~~~ HERE OR_ALL_KEYS ~~~~~~~~~~~~~"  + qualifiers.toString() );
                                        } else {
                                           log.info("~~~~~~[3]~~~~~~~~~~ HERE AND_ALL_KEYS ~~~~~~~~~~~~~"  + qualifiers.toString() );
                                           sql.append(" AND ");
                                        }
					} // end if
                               } // end if
			  } // end for loop
			  // The trailing space separates the clause from the "AND" that appendIn writes next.
			  sql.append(") ");
                              } // end if
                              } // end if
log.info("debug point - 5");
                              } // end if
                        } catch( Exception ex ) { throw new SQLException(ex); }
	} // end appendWhere

       ///////////////////////////////////////////////////////////////////
       //
       // Generates: "AND S.SESSION_KEY IN (?, ?, ..., ?) "
       //
       ///////////////////////////////////////////////////////////////////

	private static void appendIn(DynamicQuery sql, Vector keysIn) {
		// A null key list means no key restriction at all.
		if ( keysIn == null ) {
			return;
		}

		// This starts with AND because it always follows the WHERE clause from appendWhere.
		sql.append("AND S.SESSION_KEY IN (");

		int keyCount = keysIn.size();
		String key = null;

		// Writes one placeholder per key, with commas only between them. For keys [a, b] this
		// gives "AND S.SESSION_KEY IN (?,?) " with values a and b.
		for (int i = 0; i < keyCount; i++) {
			key = (String) keysIn.elementAt(i);

			sql.append("?");
			sql.addValue(key);

			if (i + 1 < keyCount)
				sql.append(",");
		}

		sql.append(") ");

	}

       ///////////////////////////////////////////////////////////////////
       //
       // Generates: "ORDER BY S.LAST_UPDATE ASC|DESC"
       //
       ///////////////////////////////////////////////////////////////////

	private static void appendOrderBy(DynamicQuery sql, FindQualifiers qualifiers) {
		// The newest sessions come first unless sortByDateAsc is set. Null qualifiers also sort in
		// descending order.
		sql.append( "ORDER BY " );

		if (qualifiers == null)
			sql.append("S.LAST_UPDATE DESC");
		else if ( qualifiers.sortByDateAsc )
			sql.append("S.LAST_UPDATE ASC");
		else
			sql.append("S.LAST_UPDATE DESC");
	}

	///////////////////////////////////////////////////////////////////
	//
	//     ~~~~ TESTING ~~~~~~
	//
	///////////////////////////////////////////////////////////////////

	public static void main(String[] args) throws Exception {

		// Turns on connection pooling in the Config settings before the connection is acquired.
		Config.setStringProperty("juddi.useConnectionPool", "true" );

		// Holds the JDBC driver, URL, user and password under the property keys that are passed to
		// ConnectionManager.
		Properties props = new Properties();
		String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver" ;
		String JDBC_URL_KEY = "cgl.fthpis.jdbcURL" ;
		String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser" ;
		String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword" ;

		String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver" ;
		String DEFAULT_JDBC_URL = "jdbc:mysql://db.example:3306/cgl_uddi" ;
		String DEFAULT_JDBC_USERNAME = "uddi_user" ;
		String DEFAULT_JDBC_PASSWORD = "changeIt" ;

		props.setProperty(JDBC_DRIVER_KEY, DEFAULT_JDBC_DRIVER);
		props.setProperty(JDBC_URL_KEY, DEFAULT_JDBC_URL);
		props.setProperty(JDBC_USERNAME_KEY, DEFAULT_JDBC_USERNAME);
		props.setProperty(JDBC_PASSWORD_KEY, DEFAULT_JDBC_PASSWORD);

		Connection conn = null;
		try {
			// The connection is closed in the finally block, even when the sample search fails.
			conn = ConnectionManager.aquireConnection( props );
			test(conn);
		} finally {
			if ( conn != null )
				conn.close();
		} // end finally
	} // end main

	///////////////////////////////////////////////////////////////////
        //
        // Runs a sample search inside a transaction
        //
        ///////////////////////////////////////////////////////////////////

	public static void test( Connection connection ) throws Exception {
         log.info("debug point - 0");
          // Builds a qualifier list holding only "andAllKeys", so select takes its per-attribute
          // AND path.
          FindQualifiers findQualifiers = new FindQualifiers();
	  String findq = "andAllKeys";
          FindQualifier find_qualifier = new FindQualifier();
          find_qualifier.setValue(findq);
          Vector vec = new Vector();
          vec.add(find_qualifier);
          findQualifiers.setFindQualifierVector(vec);

        // Two number attributes, each with value "6" and the equalTo qualifier, so the search
        // keeps only sessions where both cpu_number and session_no equal 6.
        AttributeBag attributeBag = new AttributeBag();

        Attribute attribute = new Attribute();
        attribute.setAttributeName("cpu_number");
	attribute.setAttributeValueType( new AttributeValueType( "number" ) );
	attribute.setAttributeValue("6");
	attribute.setAttributeFindQualifier( new AttributeFindQualifier("equalTo"));
        attributeBag.addAttribute( attribute );

        attribute = new Attribute();
        attribute.setAttributeName("session_no");
        attribute.setAttributeValueType( new AttributeValueType( "number" ) );
        attribute.setAttributeValue("6");
        attribute.setAttributeFindQualifier( new AttributeFindQualifier("equalTo"));
        attributeBag.addAttribute( attribute );

	// The search runs inside a transaction that is committed on success.
	Transaction txn = new Transaction();
	if (connection != null) {
		try {
			txn.begin(connection);
             log.info("debug point in main - 1");
	    // keysIn is null, so the first per-attribute query has no key restriction.
	    Vector vector = select(attributeBag, null, findQualifiers, connection );
log.info("debug point in main - 2");
	    for( Iterator iter = vector.iterator(); iter.hasNext(); ) {
	          Object item = iter.next();
                  log.info("sessionKey = " + item.toString());
	    }
log.info("debug point in main - 3");
		txn.commit();
		log.info("FindSessionByAttributeBagQuery is completed fine.");
		}
		catch(Exception ex) {
			// On failure the transaction is rolled back and the original exception is rethrown. A
			// rollback error is only printed, so it does not hide the first failure.
			try { txn.rollback(); } catch (SQLException sqlex) { sqlex.printStackTrace(); };
			throw ex;
		}
	}
}

} // end class FindSessionByContextBagQuery
