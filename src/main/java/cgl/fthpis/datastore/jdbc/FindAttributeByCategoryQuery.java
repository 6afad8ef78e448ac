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
import org.apache.juddi.datatype.CategoryBag;
import org.apache.juddi.datatype.KeyedReference;
import org.apache.juddi.datatype.request.FindQualifier;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.DynamicQuery;
import org.apache.juddi.util.jdbc.Transaction;

/**
 * Dynamically builds and runs the SQL that finds property keys by the
 * keyed references of a CategoryBag, optionally limited to a service key
 * and to a set of property keys passed in.
 *
 * NOTE: Variables have been declared locally to the select(...) methods
 * so that the DynamicQuery and PreparedStatement objects are not shared
 * between threads.
 */

public class FindAttributeByCategoryQuery 
{
    private static Log log = LogFactory.getLog(FindAttributeByCategoryQuery.class);

	static String selectSQL;
	
	static
	{
		StringBuffer sql = new StringBuffer(400);
		sql.append("SELECT P.PROPERTY_KEY ");
		sql.append("FROM PROPERTY_CATEGORY C, SERVICE_PROPERTY P, PROPERTY_ENTITY E ");
		selectSQL = sql.toString();
	}
	
	/**
	 * Selects the list of property keys that match the service key and the
	 * CategoryBag passed through the method, limited to keysIn when it is given.
	 * If no results are found, the list will be empty.
	 * 
	 * @param serviceKey
	 * @param categoryBag
	 * @param keysIn
	 * @param qualifiers
	 * @param connection
	 * @return vector containing the matching property keys
	 * @throws SQLException
	 */

	public static Vector select_rec(String serviceKey, CategoryBag categoryBag, Vector keysIn, FindQualifiers qualifiers, Connection connection)
			throws SQLException
	{
		// An empty keysIn means an earlier step left nothing to match, so the same empty vector is
		// returned without a query. This also keeps appendIn from producing an empty "IN ()" list.
		if( (keysIn!=null) && keysIn.size() == 0 )
			return keysIn;
		
		Vector keysOut = new Vector();
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		
		// Built fresh on each call from the shared prefix, so placeholders and values never leak
		// between calls or threads.
		DynamicQuery sql = new DynamicQuery(selectSQL);

		// appendWhere must run first: it adds the WHERE keyword, and the clause from appendIn
		// starts with "AND". Values are bound in the order they are added, so this order also
		// matches each "?" to its value.
		appendWhere(sql,serviceKey,categoryBag,qualifiers);
		appendIn(sql,keysIn);// restrict to the property keys passed in
		
		try
		{
			log.info("sql statement = " + sql.toString());
			statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();
			while( resultSet.next() )
			{
				// Column 1 is P.PROPERTY_KEY. Rows are added as returned, and repeated keys are
				// not removed here.
				keysOut.addElement(resultSet.getString(1));
			}
		}
		finally
		{
			// Each close has its own try, so a failure closing the result set still lets the
			// statement close. If an earlier step threw, the reference is still null; the
			// resulting exception is only logged, and the original SQLException still propagates.
			try
			{
				resultSet.close();
			}
			catch( Exception e )
			{
                log.warn("An Exception was encountered while attempting to close the Find BusinessService ResultSet: " + e.getMessage());
			}
			
			try
			{
				statement.close();
			}
			catch( Exception e )
			{
                log.warn("An Exception was encountered while attempting to close the Find BusinessService Statement: " + e.getMessage());
			}
		}
		
		return keysOut;
	}

    
    /**
     * Finds the property keys matching every keyed reference in the CategoryBag.
     * Each reference is queried on its own, and the keys found for one are
     * passed as keysIn to the next, so the result holds the keys matching all of them.
     * 
     * @param serviceKey
     * @param categoryBag
     * @param keysIn
     * @param qualifiers
     * @param connection
     * @return vector containing the matching property keys
     * @throws SQLException
     */
    public static Vector select(String serviceKey, CategoryBag categoryBag, Vector keysIn, FindQualifiers qualifiers, Connection connection)
            throws SQLException {
        
        // A null bag returns keysIn as given, which may be null, meaning no restriction.
        if(categoryBag != null){
            log.info("cgl.fthpis.datastore.jdbc.FindAttributeByCategoryQuery.java => select() - 1");
            Vector keyedRefVector = categoryBag.getKeyedReferenceVector();
            
            log.info("cgl.fthpis.datastore.jdbc.FindAttributeByCategoryQuery.java => select() - 2 => keyrefencevector size = " + keyedRefVector.size() );
            
            Iterator iter = keyedRefVector.iterator();
            KeyedReference item = null;
            while( iter.hasNext() )
            {
                item = (KeyedReference) iter.next();
                // Each reference gets its own single-entry bag, so the generated WHERE clause
                // holds exactly one name/value pair. For references A and B, where A matches
                // {k1,k2} and B matches {k2,k3}, the second query runs only over {k1,k2} and
                // returns {k2}.
                Vector vec = new Vector();
                vec.add(item);
                //create a new CategoryBag instance holding only this reference
                CategoryBag bag = new CategoryBag();
                bag.setKeyedReferenceVector(vec);
                // Once a query returns no keys, every later select_rec call returns the empty
                // vector at once.
                keysIn = select_rec(serviceKey, bag,keysIn,qualifiers, connection);
            }
        }
        
        return keysIn;
    }
	
	/**
	 * This method encapsulates unique Find_Property WHERE clause logic.
	 * 
	 * @param sql
	 * @param serviceKey
	 * @param categoryBag
	 * @param qualifiers
	 */
	private static void appendWhere(DynamicQuery sql,String serviceKey, CategoryBag categoryBag,FindQualifiers qualifiers)
	{
		// No trailing space here; the following fragments supply their own separator.
		sql.append("WHERE (C.PROPERTY_KEY = P.PROPERTY_KEY) AND (C.PROPERTY_KEY = E.PROPERTY_KEY)");
		if( serviceKey != null )
		{
			sql.append(" AND P.SERVICE_KEY = ? ");
			sql.addValue(serviceKey);
		}
		
		if( categoryBag != null )
		{
			Vector keyedRefVector = categoryBag.getKeyedReferenceVector();
			if( keyedRefVector != null )
			{
				int vectorSize = keyedRefVector.size();
				if( vectorSize > 0 )
				{
					// The conditions are grouped as "AND (... OR ...) "; the group is opened by
					// the first condition written and closed only if one was written.
					String connector = "AND (";
					String name;
					String value;
					KeyedReference keyedRef;
					for(int i = 0; i < vectorSize; i++)
					{
						keyedRef = (KeyedReference) keyedRefVector.elementAt(i);
						name = keyedRef.getKeyName();
						value = keyedRef.getKeyValue();
						// A reference with a null name or value adds no condition and binds no
						// values.
						if( (name != null) && (value != null) )
						{
							sql.append(connector);
							sql.append("(C.KEY_NAME = ? AND C.KEY_VALUE = ?)");
							sql.addValue(name);
							sql.addValue(value);
							connector = " OR ";
						}
					}
					
					// The space after ")" keeps the clause from appendIn separate from this one.
					if( connector.equals(" OR ") )
						sql.append(") ");
				}
			}
		}
	}
	
	/**
	 * This method encapsulates unique WHERE IN clause logic.
	 * 
	 * @param sql
	 * @param keysIn
	 */
	private static void appendIn(DynamicQuery sql, Vector keysIn)
	{
		// A null keysIn means no restriction, so no IN clause is added. An empty keysIn never gets
		// here, because select_rec returns early.
		if( keysIn == null )
			return;
		
		sql.append("AND P.PROPERTY_KEY IN (");
		String key;
		int keyCount = keysIn.size();
		// One placeholder is written per key, and values are added in the same order. Three keys
		// give "IN (?,?,?)".
		for(int i = 0; i < keyCount; i++)
		{
			key = (String) keysIn.elementAt(i);
			sql.append("?");
			sql.addValue(key);
			if( (i+1) < keyCount )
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
			sql.append("P.LAST_UPDATE DESC");
			return;
		}
		
		if( qualifiers.sortByDateAsc )	// The default is already "desc"
			sql.append("P.LAST_UPDATE ASC");
		else
			sql.append("P.LAST_UPDATE DESC");
	}

    
    public static void main(String args[]) throws Exception {
        Config.setStringProperty(
                "juddi.useConnectionPool", "true");

        // Connection settings for a standalone run, passed to ConnectionManager under these
        // property names.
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
        
        
        
        String serviceKey = "5FA9EF00-5229-11DA-AF00-A16090B517E0";
        
        FindQualifiers findQualifiers = new FindQualifiers();
        String findQualifierName = "andAllKeys";
        FindQualifier findQualifier = new FindQualifier();
        findQualifier.setValue(findQualifierName);
        Vector vec = new Vector();
        vec.add(findQualifier);
        findQualifiers.setFindQualifierVector(vec);
        
        CategoryBag categoryBag = null;
        Vector keyedReferenceVector = new Vector();
        KeyedReference keyedReference = new KeyedReference();
        keyedReference.setKeyName("propertyType");
        keyedReference.setKeyValue("QOS");
        keyedReferenceVector.add(keyedReference);
        
        categoryBag = new CategoryBag(); 
        categoryBag.setKeyedReferenceVector(keyedReferenceVector);
       
        
        Transaction txn = new Transaction();
        if (connection!=null) {
            try {
                txn.begin(connection);
                // keysIn is null, so the lookup covers every property of the service.
                Vector vector = select(serviceKey, categoryBag, null, findQualifiers, connection);
                Iterator iter = vector.iterator();
                while(iter.hasNext()) {
                    String attributeKey = (String)iter.next();
                    log.info("attributeKey = " + attributeKey);
                }
                txn.commit();
            }catch(Exception ex) {
                // A rollback failure is only printed; the original exception is the one rethrown.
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
