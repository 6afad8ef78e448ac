/*
 * Wraps one find-qualifier string as a RegistryObject. The string constructor and
 * setQualifierValue write the same field, and only the no-argument constructor logs.
 */
package cgl.fthpis.datatype.attribute;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class AttributeFindQualifier implements RegistryObject {

	private static Log log = LogFactory.getLog(AttributeFindQualifier.class);
	String propertyfindqualifier;
	
	public AttributeFindQualifier() {
		log.info("cgl.fthpis.datatype.attribute.AttributeFindQualifier() constructor called.");
	}
	
	public AttributeFindQualifier(String value) {
		this.propertyfindqualifier = value;
	}

	
	/**
	 * Overwrites any value given to the constructor.
	 */
	public void setQualifierValue(String value) {
		this.propertyfindqualifier = value;
	}
	
	public String getQualifierValue() {
		return this.propertyfindqualifier;
	}

}
