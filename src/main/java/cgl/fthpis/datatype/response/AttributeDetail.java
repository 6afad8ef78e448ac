/*
 * Response listing attributes and contexts in two separate raw Vectors, with a generic string, an
 * operator string and a truncated flag.
 */
package cgl.fthpis.datatype.response;

import java.util.Vector;
import org.apache.juddi.datatype.RegistryObject;

public class AttributeDetail implements RegistryObject {

	String generic;
	String operator;
	/**
	 * Defaults to false, so a response reads as complete unless setTruncated(true) is called.
	 */
	boolean truncated;
	Vector attributeVector;
	/**
	 * Contexts travel beside the attributes in the same response, in their own Vector.
	 */
	Vector contextVector;

	public AttributeDetail() {
	}

	public void setGeneric(String generic) {
		this.generic = generic;
	}

	public String getGeneric() {
		return generic;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}

	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}

	public boolean isTruncated() {
		return truncated;
	}

	public void setAttributeVector(Vector attributeVector) {
		this.attributeVector = attributeVector;
	}

	public Vector getAttributeVector() {
		return attributeVector;
	}

	public void setContextVector(Vector contextVector) {
		this.contextVector = contextVector;
	}

	public Vector getContextVector() {
		return contextVector;
	}
}
