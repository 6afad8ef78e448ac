/*
 * Wraps one attribute source string as a RegistryObject. The string is null after the logging
 * no-argument constructor and is set by the string constructor or setAttributeSource.
 */
package cgl.fthpis.datatype.attribute;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class AttributeSource implements RegistryObject {

	private static Log log = LogFactory.getLog(AttributeSource.class);
	String attribute_source;
	
	public AttributeSource() {
		log.info("cgl.fthpis.datatype.attribute.AttributeSubject() constructor called.");
	}

	public AttributeSource(String attribute_source_) {
		this.attribute_source = attribute_source_;
	}

	public void setAttributeSource(String source_) {
		this.attribute_source = source_;
	}
	
	public String getAttributeSource() {
		return this.attribute_source;
	}
	
}
