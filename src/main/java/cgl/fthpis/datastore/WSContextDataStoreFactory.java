/*
 * Lazily loads and caches the WS-Context data store class and returns a new instance of it per
 * call. The class name comes from the juddi.wscontextDataStore property, defaulting to the
 * WS-Context JDBC store. Lookup or construction errors are logged and turned into a null return.
 * main runs one save through the full begin, commit, rollback and release sequence the store
 * expects.
 */
package cgl.fthpis.datastore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.error.InvalidKeyPassedException;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.UserMismatchException;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.Loader;

public class WSContextDataStoreFactory {
    private static Log log = LogFactory.getLog(WSContextDataStoreFactory.class);
    private static final String IMPL_KEY = "juddi.wscontextDataStore";

    private static final String DEFAULT_IMPL = "cgl.fthpis.datastore.jdbc.WSContextJDBCDataStore";
    /**
     * Shared cached class; left null after a failed lookup, so the next call tries again.
     */
    private static Class implClass = null;

    public static FTHPISDataStore getDataStore() {
        FTHPISDataStore dataStore = null;
        try {
            // Unlocked check; the synchronized loadImplClass repeats it so only one thread
            // performs the load.
            if (implClass == null) {
                implClass = loadImplClass();
            }

            if (implClass == null) {
                throw new RegistryException("The registry is not configured correctly.");
            }

            // A new instance per call; the caller must call release on it when done.
            dataStore = (FTHPISDataStore) implClass.newInstance();
        } 
        catch (Exception e) {
            log.error("Exception while attempting to " + "instantiate the implementation of FTHPISDataStore: " + (implClass != null ? implClass.getName() : null) + "\n" + e.getMessage());
            log.error(e);
        }

        return dataStore;
    }

    private static synchronized Class loadImplClass() {
        if (implClass != null) {
            return implClass;
        }
        String className = Config.getStringProperty(IMPL_KEY, DEFAULT_IMPL);
        log.info("FTHPISDataStore Implementation = " + className);
        try {
            implClass = Loader.getClassForName(className);
        } 
        catch (ClassNotFoundException e) {
            log.error("The registry is not configured correctly. " + "The specified FTHPISDataStore class '" + className + "' was not found in " + "classpath.");
            log.error(e);
        }

        return implClass;
    }


    /**
     * A null store from the factory makes beginTrans throw inside the inner try. The rollback
     * attempted there also fails and is swallowed, and release is skipped by the null check.
     */
    public static void main(String[] args) {   
    	try {
    	FTHPISDataStore dataStore = WSContextDataStoreFactory.getDataStore();
        try {
    		// The store calls must run in this order: beginTrans, then the work, then commit.
    		dataStore.beginTrans();   		
    		dataStore.saveContext(null);
    		dataStore.commit();    		
        }
        catch (InvalidKeyPassedException ikpex) {
            // Every failure type gets the same treatment: roll back and ignore any error the
            // rollback itself raises.
            try { dataStore.rollback(); }catch (Exception e) {   }
        }
        catch (UserMismatchException umex) {
            try { dataStore.rollback(); }catch (Exception e) {   }
        } 
        catch (RegistryException regex) {
            try { dataStore.rollback(); }catch (Exception e) {   }
        } 
        catch (Exception ex) {
            try { dataStore.rollback(); }catch (Exception e) {   }
        } 
        finally {   
        	// Runs whether the work succeeded or not, so the store's resources are freed on every
        	// path where a store was obtained.
        	if (dataStore != null) dataStore.release();            
        }
    	}
    	catch (Exception ex) {}
    }// End main()

}
