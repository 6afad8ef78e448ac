package cgl.fthpis.datatype.attribute;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class AttributeBag implements RegistryObject {

	/**
	 * Looks up this class by name and caches it; a failed lookup throws NoClassDefFoundError
	 * during class initialisation.
	 */
	private static Log log = LogFactory.getLog(AttributeBag.logClass == null ? (AttributeBag.logClass = classForName("cgl.fthpis.datatype.attribute.AttributeBag")) : AttributeBag.logClass);
	
	Vector propertyVector;
	
	public AttributeBag() {
		log.info("cgl.fthpis.datatype.attribute.AttributeBag() constructor called.");
	}
	
	/**
	 * Preallocates capacity only; a negative size makes Vector throw IllegalArgumentException.
	 */
	public AttributeBag(int containerSize) {
		log.info("cgl.fthpis.datatype.attribute.AttributeBag()(int size) constructor called.");
		propertyVector = new Vector(containerSize);
	}

	/**
	 * Nulls are accepted and counted by size().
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
	 * Throws NullPointerException if there is no vector yet, after the no-argument constructor or
	 * a null set.
	 */
	public int size() {
		return propertyVector.size();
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
