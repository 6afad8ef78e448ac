package cgl.fthpis.function;

import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datastore.WSContextDataStoreFactory;
import cgl.fthpis.datatype.request.GetSessionDetail;
import cgl.fthpis.datatype.response.SessionDetail;
import cgl.util.BootStrap;

import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;
import org.apache.juddi.error.InvalidKeyPassedException;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.util.Config;

public class GetSessionDetailFunction
{
	private static Log		log = LogFactory.getLog(GetSessionDetailFunction.class);
	/**
	 * execute() method to fetch and send sessionDetail information
	 * @param regObject (GetSessionDetail object)
	 * @return The Registry Object containing the sessionDetail
	 * information.
	 * @exception RegistryException
	 *
	 * Given a list of session keys, retrieves the matching sessions
	 * from the database.
	 */
	public RegistryObject execute(RegistryObject regObject)
		throws RegistryException
	{
		GetSessionDetail request = (GetSessionDetail)regObject;
		String generic       = request.getGeneric();
		Vector keyVector     = request.getSessionKeyVector();

		// initialize the database environment and connection to the database
		FTHPISDataStore dataStore = WSContextDataStoreFactory.getDataStore();
		try
		{
			Properties props = BootStrap.loadProperties("properties.properties");
			props.setProperty("cgl.fthpis.jdbcURL", props.getProperty("cgl.fthpis.wscontext.jdbcURL"));
			dataStore.setConnection(props);
			dataStore.beginTrans();

			for (int i=0; i<keyVector.size(); i++)
			{
				String key = (String) keyVector.elementAt(i);
				if ( (key == null) || (key.length() == 0) ||
				    (!dataStore.isValidSessionKey(key)) )
					throw new InvalidKeyPassedException(key);
			} // end - for()

			Vector sessionVector      = new Vector();
			for (int i=0; i<keyVector.size(); i++)
			{
				String key = (String) keyVector.elementAt(i);
				sessionVector.add(dataStore.fetchSession(key));
			} // end - for()

			dataStore.commit();

			// initialize the actual datatype returned by this method.
			SessionDetail detail = new SessionDetail();
			detail.setGeneric(generic);
			detail.setSessionEntityVector(sessionVector);
			detail.setOperator(Config.getOperator());
			return detail;
		} // end - try
		catch(InvalidKeyPassedException keyex)
		{
			try { dataStore.rollback(); } catch(Exception se){}
			log.warn(keyex.getMessage());
			throw keyex;
		} // end - catch()
		catch(RegistryException regex)
		{
			try { dataStore.rollback(); } catch(Exception se){}
			log.warn(regex.toString());
			throw regex;
		} // end - catch()
		catch(Exception ex)
		{
			try { dataStore.rollback(); } catch(Exception se){}
			log.warn(ex.toString());
			throw new RegistryException(ex);
		} // end - catch()
		finally
	    {
			if (dataStore != null)
				dataStore.release();
    	} // end - finally
	} // end - execute()



	/** For testing purpose only **/
	public static void main(String[] args)
	{
	}
}
