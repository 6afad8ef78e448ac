package cgl.fthpis.datastore.jdbc;

import cgl.util.jdbc.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.request.FindQualifiers;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.DynamicQuery;
import org.apache.juddi.util.jdbc.Transaction;

public class FindAttributeByServiceKeyQuery
{
    private static Log log = LogFactory.getLog(FindAttributeByServiceKeyQuery.class);

	static String selectSQL;
	
	static
	{
		StringBuffer sql = new StringBuffer(200);
		sql.append("SELECT T.PROPERTY_KEY ");
		// The FROM list ends with a space so the WHERE clause can follow directly.
		sql.append("FROM PROPERTY_ENTITY T, SERVICE_PROPERTY S ");
		selectSQL = sql.toString();
	}
	
	/**
	 * Selects the list of property keys belonging to the service key passed
	 * through the method, limited to keysIn when it is given.
	 * If no results are found, the list will be empty.
	 * 
	 * @param serviceKey
	 * @param keysIn
	 * @param qualifiers
	 * @param connection
	 * @return vector containing the matching property keys
	 * @throws SQLException
	 */
	public static Vector select(String serviceKey, Vector keysIn,FindQualifiers qualifiers, Connection connection)
			throws SQLException
	{
        log.info("cgl.fthpis.datastore.jdbc.FindAttributeByServiceKeyQuery => select(...)");
		// An empty keysIn returns the same empty vector, because an empty "IN ()" list could not
		// be built.
		if( (keysIn!=null) && keysIn.size() == 0 )
			return keysIn;
		
		Vector keysOut = new Vector();
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		// A fresh query per call keeps placeholders and values local to this call.
		DynamicQuery sql = new DynamicQuery(selectSQL);

		// appendWhere must precede appendIn, whose clause starts with "AND". Values bind in the
		// order added.
		appendWhere(sql,serviceKey,qualifiers);
		appendIn(sql,keysIn);// restrict to the property keys passed in
		
		try
		{
			log.info("sql statement = " + sql.toString());
			statement = sql.buildPreparedStatement(connection);
            resultSet = statement.executeQuery();
			while( resultSet.next() )
			{
				// Keys are added as returned, without removing repeats.
				keysOut.addElement(resultSet.getString(1));
			}
		}
		finally
		{
			// Each close has its own try; if an earlier step threw, the null reference fails here
			// and is only logged.
			try
			{
				resultSet.close();
			}
			catch( Exception e )
			{
                log.warn("An Exception was encountered while attempting to close the Find BindingTemplate ResultSet: " + e.getMessage());
			}
			
			try
			{
				statement.close();
			}
			catch( Exception e )
			{
                log.warn("An Exception was encountered while attempting to close the Find BindingTemplate Statement: " + e.getMessage());
			}
		}
		
		return keysOut;
	}

    
    /**
     * This method encapsulates unique Find_Property WHERE clause logic.
     * 
     * @param sql
     * @param serviceKey
     * @param qualifiers
     */
    private static void appendWhere(DynamicQuery sql, String serviceKey,
                                    FindQualifiers qualifiers) {
        // With a null serviceKey, only this join remains, so every property linked to any service
        // is returned.
        sql.append("WHERE T.PROPERTY_KEY=S.PROPERTY_KEY ");
        if (serviceKey != null) {
            sql.append(" AND S.SERVICE_KEY = ? ");
            sql.addValue(serviceKey);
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
		// A null keysIn means no key restriction.
		if( keysIn == null )
			return;
		
		sql.append("AND T.PROPERTY_KEY IN (");
		String key;
		int keyCount = keysIn.size();
		// One placeholder per key, in the same order as the values: two keys give "IN (?,?)".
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
			sql.append("T.LAST_UPDATE DESC");
			return;
		}
		
		if( qualifiers.sortByDateAsc )	// The default is already "desc"
			sql.append("T.LAST_UPDATE ASC");
		else
			sql.append("T.LAST_UPDATE DESC");
	}

    public static void main(String args[]) throws Exception {
        Config.setStringProperty(
                "juddi.useConnectionPool", "true");

        Connection conn = null;
        try {
            conn = ConnectionManager.aquireConnection();
            test(conn);
        }
        finally {
            if (conn!=null) {
                conn.close();
            }
        }
    }
    
    public static void test(Connection connection) throws Exception {
        String serviceKey = "77E88540-3A9B-11DA-8540-B3035B263F99";
        Transaction txn = new Transaction();
        if (connection!=null) {
            try {
                txn.begin(connection);
                // Null keysIn returns all properties of this service.
                Vector vector = select(serviceKey, null, null, connection);
                Iterator iter = vector.iterator();
                while(iter.hasNext()) {
                    String item = (String)iter.next();
                    log.info("item = " + item);
                }
                
                txn.commit();
            }catch(Exception ex) {
                try {
                // A rollback failure is printed, and the original exception is still rethrown.
                txn.rollback();
                }catch(SQLException sqlex) {
                    sqlex.printStackTrace();
                }
                throw ex;
             }
        }
        
    }
}
