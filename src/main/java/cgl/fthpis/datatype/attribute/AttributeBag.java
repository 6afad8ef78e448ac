/*
 * Collects Attribute objects in a Vector in insertion order. The sized constructor pre-allocates
 * that capacity, while the no-argument one leaves the Vector null until the first add.
 */
package cgl.fthpis.datatype.attribute;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class AttributeBag implements RegistryObject {

	private static Log log = LogFactory.getLog(AttributeBag.class);
	
	Vector propertyVector;
	
	public AttributeBag() {
		log.info("cgl.fthpis.datatype.attribute.AttributeBag() constructor called.");
	}
	
	public AttributeBag(int containerSize) {
		log.info("cgl.fthpis.datatype.attribute.AttributeBag()(int size) constructor called.");
		propertyVector = new Vector(containerSize);
	}

	/**
	 * Null attributes are appended like any other.
	 */
	public void addAttribute(Attribute property) {
		if (propertyVector == null)
			propertyVector = new Vector();
		propertyVector.add(property);
	}
	
	public Vector getAttributeVector() {
		return propertyVector;
	}
	
	public void setAttributeVector(Vector vector) {
		propertyVector = vector;
	}
	
	/**
	 * The Vector must exist: after the no-argument constructor and before any add or set, it is
	 * null and this throws NullPointerException.
	 */
	public int size() {
		return propertyVector.size();
	}

}
