/*
 * Response listing session entities in a raw Vector, with a generic string, an operator string and
 * a truncated flag: the shape of AttributeDetail without contexts.
 */
package cgl.fthpis.datatype.response;

import java.util.Vector;
import org.apache.juddi.datatype.RegistryObject;

public class SessionDetail implements RegistryObject {

	String generic;
	String operator;
	/**
	 * Defaults to false, so the response reads as complete unless setTruncated(true) is called.
	 */
	boolean truncated;
	Vector sessionEntityVector;

	public SessionDetail() {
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

	public void setSessionEntityVector(Vector sessionEntityVector) {
		this.sessionEntityVector = sessionEntityVector;
	}

	public Vector getSessionEntityVector() {
		return sessionEntityVector;
	}
}
