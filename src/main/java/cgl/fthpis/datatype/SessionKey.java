package cgl.fthpis.datatype;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class SessionKey implements RegistryObject {

	/**
	 * The class is looked up by name and cached in logClass; a failed lookup surfaces as
	 * NoClassDefFoundError during class initialisation.
	 */
	private static Log log = LogFactory.getLog(SessionKey.logClass == null ? (SessionKey.logClass = classForName("cgl.fthpis.datatype.SessionKey")) : SessionKey.logClass);
	String keyValue;
	
	public SessionKey() {
		log.info("cgl.fthpis.datatype.SessionKey() constructor called.");
	}
	
	/**
	 * This constructor does not log, unlike the no-argument one.
	 */
	public SessionKey(String value) {
		setValue(value);
	}

	public void setValue(String value) {
		keyValue = value;
	}
	
	public String getValue() {
		return keyValue;
	}
	
	static Class logClass;
    static Class classForName(String cfn) {
        try {
            return Class.forName(cfn);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
