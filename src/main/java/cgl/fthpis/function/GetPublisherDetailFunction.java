/*
 * Looks up publishers by ID and returns them as a PublisherDetail. execute loads
 * properties.properties, switches the JDBC URL to the wscontext one, and opens a transaction.
 * Inside it, it confirms that every ID exists, then reads each publisher again into an array,
 * commits and wraps the array in a new document. Any failure rolls back, is logged and rethrown as
 * a RegistryException type, and the data store is released in finally. main obtains an auth token
 * and prints the publishers found for a single ID.
 */
package cgl.fthpis.function;

import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datastore.WSContextDataStoreFactory;
import cgl.fthpis.datatype.AuthInfo;
import cgl.fthpis.datatype.GetAuthToken;
import cgl.fthpis.datatype.GetAuthTokenDocument;
import cgl.fthpis.datatype.GetPublisherDetail;
import cgl.fthpis.datatype.GetPublisherDetailDocument;
import cgl.fthpis.datatype.Publisher;
import cgl.fthpis.datatype.PublisherDetail;
import cgl.fthpis.datatype.PublisherDetailDocument;
import cgl.util.BootStrap;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.UnknownUserException;

public class GetPublisherDetailFunction
{
	/**
	 * Unknown publishers are logged at info level and other failures at error level.
	 */
	private static Log		log = LogFactory.getLog(GetPublisherDetailFunction.class);

	/**
	 * execute() method to fetch and send publisherDetail information
	 * @param request (GetPublisherDetail object)
	 * @return The PublisherDetail containing the publisherDetail
	 * information.
	 * @exception RegistryException
	 */
	public PublisherDetail execute(GetPublisherDetail request)
		throws RegistryException
	{
		String[] idArray    = request.getPublisherIDArray();
		FTHPISDataStore dataStore = WSContextDataStoreFactory.getDataStore();

		try
		{
			// Only this relative file name is tried. A load failure lands in the generic handler
			// and reaches the caller wrapped in RegistryException.
			Properties props = BootStrap.loadProperties("properties.properties");
			props.setProperty("cgl.fthpis.jdbcURL", props.getProperty("cgl.fthpis.wscontext.jdbcURL"));
			dataStore.setConnection(props);
			dataStore.beginTrans();

			// Validation runs over all IDs before anything is collected, so a null, empty or
			// unknown ID fails the whole call. For example, IDs {"a", ""} throw
			// UnknownUserException with message "PublisherID: " and return nothing.
			for (int i=0; i<idArray.length; i++)
			{
				String publisherID = idArray[i];
				if ( (publisherID == null) || (publisherID.length() == 0) ||
					(dataStore.getPublisher(publisherID) == null) )
					throw new UnknownUserException("PublisherID: " + publisherID);
			} // end - for()

			// The array has the same length and order as idArray, so a duplicated ID yields a
			// duplicated entry. getPublisher is called a second time here, within the same
			// transaction.
			Publisher[] publisherArray = new Publisher[idArray.length];
			for (int i=0; i<idArray.length; i++)
			{
				String publisherID = idArray[i];
				publisherArray[i] = dataStore.getPublisher(publisherID);
			} // end - for()

			dataStore.commit();
			PublisherDetailDocument pDoc = PublisherDetailDocument.Factory.newInstance();
			PublisherDetail detail = pDoc.addNewPublisherDetail();
			detail.setPublisherEntityArray(publisherArray);
			return detail;
		} // end - try
		catch(UnknownUserException ukuex)
		{
			// Rollback failures are swallowed so that the UnknownUserException itself is what
			// propagates.
			try { dataStore.rollback(); } catch(Exception se){}
			log.info(ukuex.getMessage());
			throw ukuex;
		} // end - catch()
		catch(RegistryException regex)
		{
			try { dataStore.rollback(); } catch(Exception se){}
			log.error(regex);
			throw regex;
		} // end - catch()
		catch(Exception ex)
		{
			try { dataStore.rollback(); } catch(Exception se){}
			log.error(ex);
			// Exceptions outside the RegistryException hierarchy are wrapped so execute only
			// throws its declared type.
			throw new RegistryException(ex);
		} // end - catch()
		finally
	        {
			// Runs after commit or rollback, so the data store is released on every path.
			if (dataStore != null)
				dataStore.release();
		} // end - finally
	} // end - execute()



	/** For testing purpose only **/
	public static void main(String[] args)
	{
		try
		{
			GetAuthTokenDocument pDoc = GetAuthTokenDocument.Factory.newInstance();
			GetAuthToken token = pDoc.addNewGetAuthToken();
			token.setUserID("uddi_user");
			token.setCred("changeIt");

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

			GetAuthTokenFunction gettoken = new GetAuthTokenFunction();
			AuthInfo authinfo = null;
			try
			{
				// A failed token request is only printed; the request below is then sent with a
				// null auth info.
				authinfo = gettoken.execute(token);
			}
			catch(RegistryException ex)
			{
				ex.printStackTrace();
			}

			GetPublisherDetailDocument requestdoc = GetPublisherDetailDocument.Factory.newInstance();
			GetPublisherDetail request = requestdoc.addNewGetPublisherDetail();
			String[] pub_arr = new String[1];
			pub_arr[0] = "uddi_user";

			request.setAuthInfo(authinfo);
			// A single publisher ID is requested, so at most one entry is printed.
			request.setPublisherIDArray(pub_arr);
			GetPublisherDetailFunction get_publisher = new GetPublisherDetailFunction();
			PublisherDetail detail = null;
			try
			{
				detail = get_publisher.execute(request);
			}
			catch(RegistryException ex)
			{
				ex.printStackTrace();
			}
			Publisher[] publisher_arr = detail.getPublisherEntityArray();
			for(int i = 0; i < publisher_arr.length; i++)
			{
				Publisher pub = publisher_arr[i];
				System.out.println("publisher id = " + pub.getPublisherID());
				System.out.println("publisher name = " + pub.getName());
			}
		}
		catch(Exception ex)
			{ ex.printStackTrace(); }
	} // end - main()
}
