/*
 * Wraps one string key as a RegistryObject. The no-argument constructor logs its call and leaves
 * the value null until setValue runs. The string constructor stores the value without logging.
 */
package cgl.fthpis.datatype;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class AttributeKey implements RegistryObject {

	private static Log log = LogFactory.getLog(AttributeKey.class);
	String keyValue;
	
	public AttributeKey() {
		log.info("cgl.fthpis.datatype.AttributeKey() constructor called.");
	}
	
	public AttributeKey(String value) {
		setValue(value);
	}

	public void setValue(String value) {
		keyValue = value;
	}
	
	public String getValue() {
		return keyValue;
	}
	
}
