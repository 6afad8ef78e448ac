/*
 * Saves a batch of business services in one datastore transaction and returns them in a
 * ServiceDetail. The request must be a SaveService. A first pass only logs each service's business
 * and service keys. A second pass deletes the stored copy of each service that has a key, gives
 * each keyless service a new UUID key, and saves every service. The returned detail holds the
 * request's own vector, so the caller sees any keys made here. Failures roll back;
 * RegistryExceptions are rethrown unchanged, others are wrapped, and the datastore is released in
 * every case.
 */
package cgl.fthpis.function;

import cgl.fthpis.datastore.ExtendedUDDIDataStoreFactory;
import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datatype.request.SaveService;
import cgl.fthpis.datatype.response.ServiceDetail;
import cgl.fthpis.datatype.service.BusinessService;
import cgl.sequencer.uuidgen.UUIDGen;
import cgl.sequencer.uuidgen.UUIDGenFactory;

import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;
import org.apache.juddi.error.InvalidKeyPassedException;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.UserMismatchException;
import org.apache.juddi.util.Config;

public class SaveServiceFunction {

	private static Log log =
      LogFactory.getLog(SaveServiceFunction.class);

  Properties bootstrap = null;
 
  /**
   * SaveServiceFunction cstor
   */
	public SaveServiceFunction() {}
  
  public RegistryObject execute(RegistryObject regObject, Properties props)
    throws RegistryException {
      log.info("SaveServiceFuntion.execute(RegistryObject regObject) function called.");

	  // Any other kind of regObject fails here with a ClassCastException before a datastore is
	  // obtained.
	  SaveService request = (SaveService)regObject;
      String generic = request.getGeneric();
      Vector serviceVector = request.getBusinessServiceVector();
      UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();

      // Connected outside the try, so the rollback and release below apply only from beginTrans
      // on.
      FTHPISDataStore datastore = ExtendedUDDIDataStoreFactory.getDataStore();
      datastore.setConnection(props);

      try {
	      
	      datastore.beginTrans();

	      // This pass only logs; it changes nothing in the store or the request.
	      for (int i = 0; i < serviceVector.size(); i++) {
	          BusinessService service = (BusinessService) serviceVector.elementAt(i);
		      String businessKey = service.getBusinessKey();
		      String serviceKey =  service.getServiceKey();
		      log.info("businessKey = " + businessKey);
		      log.info("serviceKey = " + serviceKey);
			  if(businessKey != null){
		         log.info("SaveServiceFuntion.execute(RegistryObject regObject) II.");
			 } 
		  } 
	
		 
          log.info("SaveServiceFuntion.execute(RegistryObject regObject) III.");
	      for (int i = 0; i < serviceVector.size(); i++) {
			  BusinessService service = (BusinessService) serviceVector.elementAt(i);
		      String serviceKey =  service.getServiceKey();
                  log.info("SaveServiceFuntion.execute(RegistryObject regObject) IV.");
             // A null or empty key is treated as new: a key of "" gets a fresh UUID, while a
             // non-empty key first has its stored service deleted, so the save then replaces it.
             if (serviceKey != null && serviceKey.length() > 0) {
                datastore.deleteService(serviceKey);
            } else {
                serviceKey = uuidgen.uuidgen();
                // Written back into the request's service object, so the vector returned below
                // carries the generated key.
                service.setServiceKey(serviceKey);
            }
                log.info("SaveServiceFuntion.execute(RegistryObject regObject) V.");            
            datastore.saveService(service);
	      }
                    log.info("SaveServiceFuntion.execute(RegistryObject regObject) VI.");
	      // Every delete and save in the loop is committed at once here; a failure on any service
	      // rolls back the whole batch.
	      datastore.commit();
	      
	      ServiceDetail detail = new ServiceDetail();
	      detail.setGeneric(generic);
	      // The operator comes from the global Config, not from the request.
	      detail.setOperator(Config.getOperator());
	      detail.setTruncated(false);
	      // The response reuses the request's vector rather than reading services back from the
	      // store.
	      detail.setBusinessServiceVector(serviceVector);
	     
	
	      return detail;
	    }
      
	  

	    catch (InvalidKeyPassedException ikpex) {
		  // Each registry handler rolls back, ignores any rollback failure, logs at warn level and
		  // rethrows the same exception.
		  try {
		    datastore.rollback();
	      } catch (Exception e) {;}
	 	  log.warn(ikpex.toString());
		  throw ikpex;
	    }
	    catch (UserMismatchException umex) {
		  try {
			 datastore.rollback();
		  } catch (Exception e) {;}
		  log.warn(umex.toString());
		  throw umex;
	    }
	    catch (RegistryException regex) {
		  try {
		     datastore.rollback();
		  } catch (Exception e) {;}
		  log.warn(regex.toString());
		  throw regex;
	    }
	    catch (Exception ex) {
		  try {
		     datastore.rollback();
		  } catch (Exception e) {e.printStackTrace();}
		  log.warn(ex.toString());
	      ex.printStackTrace();
		  // Any other exception is wrapped, so callers only see RegistryException.
		  throw new RegistryException(ex);
	    }
	    finally {
		  if (datastore != null){
		     // Runs on success and on every failure path, after commit or rollback.
		     datastore.release();
		  }
	    }
	  
	}
	
public static void main(String[] args) {
		  
}

}
