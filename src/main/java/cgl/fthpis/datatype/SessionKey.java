/*
 * Holds one session key string as a RegistryObject. The value is null after the logging
 * no-argument constructor and is set directly by the string constructor or setValue.
 */
package cgl.fthpis.datatype;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class SessionKey implements RegistryObject {

	private static Log log = LogFactory.getLog(SessionKey.class);
	String keyValue;
	
	public SessionKey() {
		log.info("cgl.fthpis.datatype.SessionKey() constructor called.");
	}
	
	public SessionKey(String value) {
		setValue(value);
	}

	public void setValue(String value) {
		keyValue = value;
	}
	
	public String getValue() {
		return keyValue;
	}
	
}
