/*
 * Saves session entities for the publisher that owns the request's auth token, in one datastore
 * transaction. Requests with upload-register entries are refused. The publisher is resolved
 * through SavePublisherFunction.getPublisher. Each session is then either replaced, if it has a
 * key and the publisher owns the stored session, or given a new UUID key. Every saved session gets
 * an empty authorized name and the configured operator, and is stored under the publisher's ID.
 * The request's own vector is returned in a SessionDetail; failures roll back and the datastore is
 * always released.
 */
package cgl.fthpis.function;

import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datastore.WSContextDataStoreFactory;
import cgl.fthpis.datatype.request.SaveSession;
import cgl.fthpis.datatype.response.SessionDetail;
import cgl.fthpis.datatype.session.SessionEntity;
import cgl.sequencer.uuidgen.UUIDGen;
import cgl.sequencer.uuidgen.UUIDGenFactory;

import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;
import org.apache.juddi.error.InvalidKeyPassedException;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.UnsupportedException;
import org.apache.juddi.error.UserMismatchException;
import org.apache.juddi.util.Config;

public class SaveSessionFunction
{

   private static Log log =
	 LogFactory.getLog(SaveSessionFunction.class);

  /**
   * SaveSessionFunction cstor
   */
    public SaveSessionFunction()
	{
    }

    public RegistryObject execute(
	  RegistryObject  regObject, Properties props)
	throws RegistryException
	{
		// Any other kind of regObject fails here with a ClassCastException.
		SaveSession request =   (SaveSession) regObject;
		String generic =  request.getGeneric();
		cgl.fthpis.datatype.request.AuthInfo authInfo = request.getAuthInfo();
		Vector sessionVector =   request.getSessionEntityVector();
		Vector uploadRegVector = request.getUploadRegisterVector();
        UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();
		
       	// Checked before a datastore is obtained, so this exception leaves without a rollback or
       	// release; the UnsupportedException handler below only catches one raised inside the try.
       	if ((uploadRegVector != null) && (uploadRegVector.size() > 0)) {
	   	   throw new UnsupportedException("Saving SessionEntities via UploadRegistry is not supported.");
	    }

		FTHPISDataStore dataStore = WSContextDataStoreFactory.getDataStore();
		dataStore.setConnection(props);
	 

		try {
		  // Never changed, so every saved session gets an empty authorized name.
		  String authorizedName = "";

		  dataStore.beginTrans();
		  // A missing, blank, unknown or expired token makes this throw a plain Exception, which
		  // the last catch wraps into a RegistryException.
		  String publisherID = SavePublisherFunction.getPublisher(
				  authInfo == null ? null : authInfo.getValue(), dataStore).getPublisherID();

		  log.info("Here we are I ");
				log.info("here we are II ");

		  for (int i = 0; i < sessionVector.size(); i++) {
		    SessionEntity session = (SessionEntity) sessionVector.elementAt(i);
     	      log.info("here we are V ");
     	    String sessionKey = session.getSessionKey();
  		      // A non-empty key is deleted and then saved again under the caller's ID; the owner
  		      // check applies only when the datastore reports the key as valid.
  		      if (sessionKey != null && sessionKey.length() > 0) {
 		    	// a stored session may be replaced only by its publisher
 		    	if (dataStore.isValidSessionKey(sessionKey) && !dataStore.isSessionPublisher(sessionKey, publisherID)) {
 		    		// One session owned by another publisher aborts the whole batch, including
 		    		// sessions already saved in this loop.
 		    		throw new UserMismatchException("sessionKey = " + sessionKey);
 		    	}
 		    	dataStore.deleteSession(sessionKey);
    		  } else {
 		    	// A null or empty key gets a fresh UUID, which is written back into the request's
 		    	// session so the caller sees it in the response.
 		    	sessionKey = uuidgen.uuidgen();
 		    	session.setSessionKey(sessionKey);
			   }
			   log.info("here we are VI ");

				 session.setAuthorizedName(authorizedName);
				 session.setOperator(Config.getOperator());
				 System.out.println("here we are VII ");
				 // The session is stored under the publisher resolved from the token, not under
				 // any owner carried in the session itself.
				 dataStore.saveSession(session, publisherID);
				 System.out.println("here we are VIII ");

		  }
		  // Every delete and save in the loop is committed together; any failure before this point
		  // rolls them all back.
		  dataStore.commit();

		  SessionDetail detail = new SessionDetail();
		  detail.setGeneric(generic);
		  detail.setOperator(Config.getOperator());
		  detail.setTruncated(false);
		  // The response reuses the request's vector, including any keys generated above.
		  detail.setSessionEntityVector(sessionVector);

		  return detail;
        }


		catch (UnsupportedException suppex) {
		  // Every handler rolls back and ignores a rollback failure; refused input is logged at
		  // info and rethrown, other registry errors are logged at error, and any other exception
		  // is wrapped in a RegistryException.
		  try {
		    dataStore.rollback();
	      } catch (Exception e) {;}
	      log.info(suppex);
          throw suppex;
  		}
	    catch (InvalidKeyPassedException ikpex) {
		  try {
		    dataStore.rollback();
	      } catch (Exception e) {;}
	      log.info(ikpex);
		  throw ikpex;
		}
	    catch (UserMismatchException umex) {
		  try {
			 dataStore.rollback();
	   	  } catch (Exception e) {;}
	   	  log.info(umex);
	   	  throw umex;
	    }
		catch (RegistryException regex) {
		  try {
			  dataStore.rollback();
		  } catch (Exception e) {;}
		  log.error(regex);
		    throw regex;
      }
	  catch (Exception ex) {
		  try {
		     dataStore.rollback();
		   } catch (Exception e) {;}
		   log.error(ex);
		   throw new RegistryException(ex);
	  }
	  finally {
		  if (dataStore != null) {
			 // Runs on success and on every failure inside the try.
			 dataStore.release();
		  }
	  }

    }
public static void main(String[] args)
	{
   }

}
