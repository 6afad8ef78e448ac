package cgl.fthpis.datatype;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class AttributeKey implements RegistryObject {

	/**
	 * Resolves this class by name once and caches it in logClass; if the lookup fails, class
	 * initialisation fails with NoClassDefFoundError.
	 */
	private static Log log = LogFactory.getLog(AttributeKey.logClass == null ? (AttributeKey.logClass = classForName("cgl.fthpis.datatype.AttributeKey")) : AttributeKey.logClass);
	String keyValue;
	
	public AttributeKey() {
		log.info("cgl.fthpis.datatype.AttributeKey() constructor called.");
	}
	
	/**
	 * Unlike the no-argument constructor, this one logs nothing.
	 */
	public AttributeKey(String value) {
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
