/*
 * Saves publisher records on behalf of the holder of a valid auth token, all within one datastore
 * transaction. getPublisher maps the token to its publisher, refuses null, blank, unknown or
 * expired tokens, and refreshes the token's last-use time; SaveSessionFunction calls it as well.
 * execute checks that the caller may write each publisher, replaces each record by deleting and
 * then saving it, commits, and returns the request's own array in a PublisherDetail. Any failure
 * rolls back and is raised as a RegistryException, and the datastore is released in every case.
 * main is a manual driver that gets a token and then saves one sample publisher.
 */
package cgl.fthpis.function;

import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datastore.WSContextDataStoreFactory;
import cgl.fthpis.datatype.AuthInfo;
import cgl.fthpis.datatype.GetAuthToken;
import cgl.fthpis.datatype.GetAuthTokenDocument;
import cgl.fthpis.datatype.Publisher;
import cgl.fthpis.datatype.PublisherDetail;
import cgl.fthpis.datatype.PublisherDetailDocument;
import cgl.fthpis.datatype.PublisherDocument;
import cgl.fthpis.datatype.SavePublisher;
import cgl.fthpis.datatype.SavePublisherDocument;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.UserMismatchException;

public class SavePublisherFunction
{   

	 private static Log log =
		 LogFactory.getLog(SavePublisherFunction.class);
		 
	 // The publisher that the auth token was issued to, if this registry issued it and it has
	 // not expired. The functions of this package that check a token share this one check.
	 static Publisher getPublisher(String authToken,  FTHPISDataStore dataStore)
	 throws Exception {
		 
		 Publisher publisher = null;
		 
		 // A null token is refused with a plain Exception, not a RegistryException; execute's
		 // generic catch wraps it.
		 if (authToken == null){
		   throw new Exception("authToken: null");
	     }
	
	    // Do we have a valid looking authToken?
	    if (authToken.trim().length() == 0) {
	      // Nope.  It's time to get outta here!
	        throw new Exception("authToken: " + authToken);
	    }
	    
	    // Is the authToken one that was issued by this registry?
	    {
		  // Null here means the datastore knows no publisher for this token, so an unknown token
		  // fails the same way as a blank one, with only the token text in the message.
		  publisher = dataStore.getAuthTokenPublisher(authToken);
	      if (publisher == null) {
	        // Nope.  It's time to get outta here!
		      throw new Exception("authToken: " + authToken);
	       }
	      
	      // Is the authToken still valid?
	      if (dataStore.isAuthTokenExpired(authToken)) {
		      // Nope.  It's time to get outta here!
		      throw new Exception("authToken: " + authToken);
		      
	      } else {
	        // Looks like the authToken is good.  Now lets mark it
	        // 	with the current time so it doesn't get expired.
	        dataStore.touchAuthToken(authToken);
	      }
	    }
	    
	    // Reached only after the token was found, found unexpired and touched, so callers can use
	    // the result without a null check.
	    return publisher;
	  
	 
	 }
	   
	public PublisherDetail execute(
			SavePublisher request, Properties props)
	throws RegistryException {
		
		// The auth info may be absent; it is then passed to getPublisher as a null token, which
		// fails the check.
		AuthInfo authInfo = request.getAuthInfo();
		Publisher[]  parray = request.getPublisherEntityArray();
		
		// The datastore is obtained and connected before the try, so the rollback and release
		// below cover only the work that starts at beginTrans.
		FTHPISDataStore dataStore = WSContextDataStoreFactory.getDataStore();
		dataStore.setConnection(props);
		log.info("SavePublisherFunction II");


		try {		  
           // The token touch, the permission checks and every delete and save run in this one
           // transaction, so they are committed together at the end or rolled back by the catch
           // blocks.
           dataStore.beginTrans();
           
           Publisher publisher = getPublisher(authInfo == null ? null : authInfo.getValue(), dataStore);
           String pubID = publisher.getPublisherID();
           // The ID is used below for the ownership comparison, so a publisher without an ID is
           // refused before any record is written.
           if ((pubID == null) || (pubID.length() == 0)) {
	           throw new RegistryException("A valid Publisher ID was not specified: " + pubID); 
	       }
           // Looked up once and applied to every record in the batch.
           boolean isAdmin = dataStore.isAdministrator(pubID);
           
          for(int i = 0; i< parray.length;i++){
        	log.info("SavePublisherFunction III");
       	    Publisher pub =parray[i];
       	    String publisherID = pub.getPublisherID();
       	    // only an administrator may save another publisher or the admin flag
       	    if (!isAdmin && (!pubID.equals(publisherID) || pub.getIsAdmin())) {
       	    	// For example, a non-admin caller P1 who saves record P2, or who saves P1 with the
       	    	// admin flag set, ends up here; the whole batch then rolls back, including records
       	    	// the loop already saved.
       	    	throw new UserMismatchException("publisherID = " + publisherID);
       	    }
       	    // Deleting first makes the save below replace any stored record with the same ID.
       	    dataStore.deletePublisher(publisherID);   	   	
       	    dataStore.savePublisher(pub);   
    
          }
  		  

		  // Committed before the response is built, so a failure while building it would still
		  // reach the rollback handlers after the data is committed.
		  dataStore.commit();
		  PublisherDetailDocument  pDoc = PublisherDetailDocument.Factory.newInstance();
		  PublisherDetail detail = pDoc.addNewPublisherDetail();
		  
		  // The response echoes the request's array as it was given, not records read back from
		  // the store.
		  detail.setPublisherEntityArray(parray);
		  
          return detail;
   		  
		
		  
		}
		catch (RegistryException regex) {
			try {
				// A failure during rollback is ignored, so the original RegistryException is the
				// one that is rethrown.
				dataStore.rollback();
			}
			catch (Exception e) {;}
			log.error(regex);
			throw regex;
		}
		catch (Exception ex) {
			try {
				dataStore.rollback();
			}
			catch (Exception e) {;}
			log.error(ex);
			// Non-registry failures, including getPublisher's plain Exceptions, are wrapped so the
			// method only throws RegistryException.
			throw new RegistryException(ex);
		}
		finally {
		  if (dataStore != null) {
			 dataStore.release();
		  }
	    }
		
	
	}
	
/**
 * Manual driver: asks for an auth token with fixed user credentials, then saves one publisher and
 * prints the ID and name of each publisher in the response.
 */
public static void main(String[] args){



		
	GetAuthTokenDocument  pDoc = GetAuthTokenDocument.Factory.newInstance();
	GetAuthToken  token = pDoc.addNewGetAuthToken();
	token.setUserID("uddi_user");
	token.setCred("changeIt");	
	Properties props = new Properties();
	// The connection settings reach execute as properties under these keys.
	String JDBC_DRIVER_KEY = "cgl.fthpis.jdbcDriver";
	String JDBC_URL_KEY = "cgl.fthpis.jdbcURL";
	String JDBC_USERNAME_KEY = "cgl.fthpis.jdbcUser";
	String JDBC_PASSWORD_KEY = "cgl.fthpis.jdbcPassword";
	String DEFAULT_JDBC_DRIVER = "org.gjt.mm.mysql.Driver";
	String DEFAULT_JDBC_URL = "jdbc:mysql://db.example:3306/cgl_wscontext";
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
			// If the token request fails, the stack trace is printed and authinfo stays null, so
			// the save below then fails the token check.
			authinfo =gettoken.execute(token);
		}
		catch (RegistryException ex)
		{
			ex.printStackTrace();
		}
	     
	     
		PublisherDocument publisherdoc = PublisherDocument.Factory.newInstance();
		Publisher  publisher = publisherdoc.addNewPublisher();


		   publisher.setPublisherID("sample_publisher");
		   publisher.setName("Test Name");
				   // A record with the admin flag set passes execute's check only when the token
				   // belongs to an administrator.
				   publisher.setIsAdmin(true);	

		   Publisher[]  pub_arr = new Publisher[1];
		   pub_arr[0] = publisher;
		   
		   
			SavePublisherDocument requestdoc = SavePublisherDocument.Factory.newInstance();
		    SavePublisher request = requestdoc.addNewSavePublisher();
		    request.setAuthInfo(authinfo);
	         request.setPublisherEntityArray(pub_arr);
	         
	         SavePublisherFunction save_publisher = new SavePublisherFunction();
	         
	         PublisherDetail detail = null;
	         try
			{
					detail = save_publisher.execute(request, props);
			}
			catch (RegistryException ex)
			{
				 ex.printStackTrace();
		    }
	     
	         Publisher[] publisher_arr = detail.getPublisherEntityArray();
	     	for(int i=0;i<publisher_arr.length;i++){
	     		Publisher pub = publisher_arr[i];
	     		System.out.println("publisher id = "+pub.getPublisherID());   
	     		System.out.println("publisher name = "+pub.getName());    
	     	}


	       }

}
