/*
 * Issues an authentication token for a user against the data store for the wscontext schema. The
 * XML entry point parses a GetAuthToken document and calls the bean-level execute, which copies
 * the user ID and credential into a request object and calls the store-level execute. The
 * store-level method authenticates through the jUDDI Authenticator and looks up the publisher. It
 * then generates and stores a token in one transaction and returns the publisher ID with the
 * token. The bean-level method copies both values into an XMLBeans AuthInfo.
 */
package cgl.fthpis.function;

import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datastore.WSContextDataStoreFactory;
import cgl.fthpis.datatype.AuthInfo;
import cgl.fthpis.datatype.AuthInfoDocument;
import cgl.fthpis.datatype.GetAuthToken;
import cgl.fthpis.datatype.GetAuthTokenDocument;
import cgl.fthpis.datatype.Publisher;
import cgl.util.BootStrap;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.auth.Authenticator;
import org.apache.juddi.auth.AuthenticatorFactory;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.UnknownUserException;
import org.apache.xmlbeans.XmlException;

public class GetAuthTokenFunction {

	private static Log log =
    LogFactory.getLog(GetAuthTokenFunction.class);
	
    public GetAuthTokenFunction() {
    	
    	try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    	
    }

    /**
     * Only XML parse errors are wrapped here; a RegistryException from execute passes through
     * unchanged. The reply is the AuthInfo document's toString form.
     */
    public String get_authToken(String token) throws RegistryException
    {
    		String authToken="";
    	try {
    		GetAuthTokenDocument poDoc=
           	GetAuthTokenDocument.Factory.parse(token);
    		AuthInfo authinfo = execute(poDoc.getGetAuthToken());
    		AuthInfoDocument authDoc=
           	AuthInfoDocument.Factory.newInstance();
    		authDoc.setAuthInfo(authinfo);
    		authToken =  authDoc.toString();
		} catch (XmlException ex) {
            throw new RegistryException(ex);
        }
    	return authToken;

    }
    public AuthInfo execute(GetAuthToken token) throws RegistryException
    {
    		String userID = token.getUserID();
    		String cred   = token.getCred();
    		//call the lower level execute to get the AuthInfo
    		cgl.fthpis.datatype.request.GetAuthToken getauthtoken = new  cgl.fthpis.datatype.request.GetAuthToken();
    		
    		getauthtoken.setUserID(userID);
    		getauthtoken.setCredential(cred);
    		cgl.fthpis.datatype.request.AuthInfo info=null;
    				 // Any RegistryException from the store-level call propagates, so info is
    				 // never null when its fields are read below.
    				 info = execute(getauthtoken);
    			AuthInfoDocument authinfodoc= AuthInfoDocument.Factory.newInstance();
    			AuthInfo authinfo= authinfodoc.addNewAuthInfo();
    			authinfo.setPublisherID(info.getPublisherID());
    			authinfo.setValue(info.getValue());
    	
    	 return authinfo;
    }
    
    public cgl.fthpis.datatype.request.AuthInfo execute(cgl.fthpis.datatype.request.GetAuthToken request)
            throws RegistryException {
        
    	Properties props=new Properties();
   	 // Uses the same three-step property lookup: the relative file, then two fixed absolute paths,
   	 // reporting only the last failure.
   	 try {
		props= BootStrap.loadProperties("properties.properties");
	} catch (Exception e1) {
		
		try{
	   	 props= BootStrap.loadProperties("/usr/local/wscontext/properties.properties");	
		}catch(Exception e2)
		{
			try{
					   			   	 props= BootStrap.loadProperties("/tmp/wscontext/properties.properties");	
		   					}catch(Exception e3)
							{
					    		throw new RegistryException("Error in loading Property file. "+e3.getMessage());
					   		}			
		}	   	
	}
		// Selects the wscontext schema and its own database URL, so tokens are kept in the
		// wscontext database, not the UDDI one used by the service and attribute lookups.
		props.setProperty("cgl.fthpis.schemaType","wscontext");
    	props.setProperty("cgl.fthpis.jdbcDriver", props.getProperty("cgl.fthpis.jdbcDriver"));
    	props.setProperty("cgl.fthpis.jdbcURL", props.getProperty("cgl.fthpis.wscontext.jdbcURL"));
    	props.setProperty("cgl.fthpis.jdbcUser", props.getProperty("cgl.fthpis.jdbcUser"));
    	props.setProperty("cgl.fthpis.jdbcPassword", props.getProperty("cgl.fthpis.jdbcPassword"));
    	
    	log.info("Here we are 0");
        String userID = request.getUserID();
        String cred = request.getCredential();
        log.info("Here we are I");
        FTHPISDataStore dataStore = null;
        dataStore = WSContextDataStoreFactory.getDataStore();
    	
    	dataStore.setConnection(props);
    	log.info("Here we are II");
        Authenticator authenticator = AuthenticatorFactory.getAuthenticator();
        log.info("Here we are III");
        try {
            dataStore.beginTrans();

            // Authentication happens before any store lookup, and a null publisher ID means the
            // user is unknown. The same UnknownUserException is thrown when the authenticator
            // accepts the user but the store has no matching publisher, so callers cannot tell the
            // two cases apart.
            String publisherID = authenticator.authenticate(userID, cred);

            if (publisherID == null) {
                throw new UnknownUserException("user ID: " + userID);
            }

            Publisher publisher = dataStore.getPublisher(publisherID);

            if (publisher == null) {
                throw new UnknownUserException("user ID: " + userID);
            }

            // The token is stored inside the open transaction before commit, and the returned
            // AuthInfo pairs it with the publisher ID.
            String token = dataStore.generateToken(publisher);
            dataStore.storeAuthToken(token, publisher);
            dataStore.commit();

            cgl.fthpis.datatype.request.AuthInfo authinfo = new cgl.fthpis.datatype.request.AuthInfo();
            authinfo.setPublisherID(publisherID);
            authinfo.setValue(token);

            return authinfo;
        } catch (UnknownUserException ukuex) {
            try {
                dataStore.rollback();
            } catch (Exception rbex) {
            }

            log.info(ukuex.getMessage());
            throw ukuex;
        } catch (RegistryException regex) {
            try {
                dataStore.rollback();
            } catch (Exception rbex) {
            }

            log.error(regex);
            throw regex;
        } catch (Exception ex) {
            try {
                dataStore.rollback();
            } catch (Exception rbex) {
            }

            log.error(ex);
            throw new RegistryException(ex);
        } finally {
            if (dataStore != null) {
                dataStore.release();
            }
        }
    }

  

    /**
     * Sample client that serializes a GetAuthToken request, passes it through get_authToken, then
     * reparses and prints the reply; any failure is only printed.
     */
    public static void main(String[] args) {
        {
        	
        try {
            GetAuthTokenDocument pDoc=
            GetAuthTokenDocument.Factory.newInstance();
            GetAuthToken token = pDoc.addNewGetAuthToken();
            token.setUserID("uddi_user");
            token.setCred("changeIt");
            pDoc.setGetAuthToken(token);
            String pDocXML=pDoc.xmlText();
            GetAuthTokenFunction gettoken = new GetAuthTokenFunction();
            String authinfo_result= gettoken.get_authToken(pDocXML);
            AuthInfoDocument aDoc=  AuthInfoDocument.Factory.parse(authinfo_result);
            System.out.println(aDoc.xmlText());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        }

    }
    
    private void jbInit() throws Exception {
    
    }

}
