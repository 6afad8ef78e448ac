/*
 * Holds one assertion that links a subject key to an object key through a property URI, tagged
 * with the attribute key it belongs to, plus an entries Vector. Every field starts null, and the
 * setters store values as given, without checks.
 */
package cgl.fthpis.datatype.attribute;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class AttributeAssertion implements RegistryObject {

	private static Log log = LogFactory.getLog(AttributeAssertion.class);
	String attributeKey;
	String fromKey; // element 1
	String propertyURI; // the URI of what the relationship is
	String toKey; // element 2
	Vector vector;
	
	public AttributeAssertion() {
		log.info("cgl.fthpis.datatype.attribute.AttributeAssertion() constructor called.");
	}

	public void setAttributeKey(String value) {
		attributeKey = value;
	}
	public String getAttributeKey() {
		return attributeKey;
	}
	
	public void setAssertionSubjectKey(String value) {
		fromKey = value;
	}
	public String getAssertionSubjectKey() {
		return fromKey;
	}
	
	public void setAssertionProperty(String uri) {
		propertyURI = uri;
	}
	public String getAssertionProperty() {
		return propertyURI;
	}
	
	public void setAssertionObjectKey(String value) {
		toKey = value;
	}
	public String getAssertionObjectKey() {
		return toKey;
	}
	
	/**
	 * Returns the Vector last passed to setEntries, or null if none was set.
	 */
	public Vector getEntries() {
		return vector;
	}
	public void setEntries(Vector vector) {
		this.vector = vector;
	}

}
