/*
 * Wraps a single attribute name string as a RegistryObject. The name is null after the logging
 * no-argument constructor and is set directly by the string constructor or setAttributeName.
 */
package cgl.fthpis.datatype.attribute;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class AttributeName implements RegistryObject {

	private static Log log = LogFactory.getLog(AttributeName.class);
	String attributename;
	
	public AttributeName() {
		log.info("cgl.fthpis.datatype.attribute.AttributeName() constructor called.");
	}

	public AttributeName(String attributename_) {
		this.attributename = attributename_;
	}

	public void setAttributeName(String attributename_) {
		this.attributename = attributename_;
	}
	
	public String getAttributeName() {
		return this.attributename;
	}

}
