/*
 * Resolves which FTHPISDataStore class to use and hands out a new instance of it on each
 * getDataStore call. The class name comes from the juddi.extendeduddiDataStore config property, or
 * the JDBC store when that property is unset. The loaded Class is cached in a static field shared
 * by all callers. Any failure is logged and reaches the caller only as a null return, never as an
 * exception.
 */
package cgl.fthpis.datastore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.Loader;

/**
 * Description: Factory for returning the configured FTHPISDataStore implementation
 * (JDBCDataStore by default).
 *
 */
public class ExtendedUDDIDataStoreFactory {
    private static Log log = LogFactory.getLog(ExtendedUDDIDataStoreFactory.class);
    private static final String IMPL_KEY = "juddi.extendeduddiDataStore";

    private static final String DEFAULT_IMPL = "cgl.fthpis.datastore.jdbc.JDBCDataStore";
    /**
     * Cached implementation class; it stays null until a lookup succeeds, so a failed lookup is
     * retried on the next getDataStore call.
     */
    private static Class implClass = null;

    public static FTHPISDataStore getDataStore() {
        FTHPISDataStore dataStore = null;
        try {
            // Unlocked fast path; loadImplClass rechecks under its lock, so concurrent first calls
            // still load the class once.
            if (implClass == null) {
                implClass = loadImplClass();
            }

            if (implClass == null) {
                throw new RegistryException("The registry is not configured correctly.");
            }

            // Each call builds a fresh object through the no-argument constructor, so every caller
            // owns and must release its own store.
            dataStore = (FTHPISDataStore) implClass.newInstance();
        } 
        catch (Exception e) {
            log.error("Exception while attempting to " + "instantiate the implementation of FTHPISDataStore: " + (implClass != null ? implClass.getName() : null) + "\n" + e.getMessage());
            log.error(e);
        }

        // Null when configuration, class lookup or construction failed; callers must check before
        // use.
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
     * Smoke test that obtains connCount stores, logs whether each was created, then releases only
     * the ones that were created.
     */
    public static void main(String[] args) {   
        int connCount = 1;  
        FTHPISDataStore[] dataStores = new FTHPISDataStore[connCount];
        for (int i = 0; i < connCount; i++) {
            dataStores[i] = getDataStore();   
            if (dataStores[i] != null) {
                log.info("Got a FTHPISDataStore: " + dataStores[i].getClass().getName());
            } 
            else {
                log.info("Sorry - A FTHPISDataStore object could not be created.");
            }
        }
        
        for (int i = 0; i < connCount; i++) {
            if (dataStores[i] != null) {
                dataStores[i].release();
                log.info("FTHPISDataStore " + i + " released.");
            } 
            else {
                log.info("FTHPISDataStore " + i + " was never successfully created.");    
            }        
        }    
    }// End main()

}
