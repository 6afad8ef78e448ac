package cgl.fthpis.datatype.attribute;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class AttributeName implements RegistryObject {

	/**
	 * Looks up this class by name and caches it; failure throws NoClassDefFoundError at class
	 * initialisation.
	 */
	private static Log log = LogFactory.getLog(AttributeName.logClass == null ? (AttributeName.logClass = classForName("cgl.fthpis.datatype.attribute.AttributeName")) : AttributeName.logClass);
	String attributename;
	
	public AttributeName() {
		log.info("cgl.fthpis.datatype.attribute.AttributeName() constructor called.");
	}

	/**
	 * Does not log, unlike the no-argument constructor.
	 */
	public AttributeName(String attributename_) {
		this.attributename = attributename_;
	}

	public void setAttributeName(String attributename_) {
		this.attributename = attributename_;
	}
	
	public String getAttributeName() {
		return this.attributename;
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
