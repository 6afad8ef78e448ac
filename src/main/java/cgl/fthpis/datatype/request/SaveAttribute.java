/*
 * Save request for attributes: this package's AuthInfo, which names the publisher, and a raw
 * Vector of the attributes to store.
 */
package cgl.fthpis.datatype.request;

import java.util.Vector;
import org.apache.juddi.datatype.RegistryObject;

public class SaveAttribute implements RegistryObject {

	String generic;
	AuthInfo authInfo;
	/**
	 * The element type is not fixed by this class; the Vector is kept as passed in.
	 */
	Vector attributeVector;

	public SaveAttribute() {
	}

	public void setGeneric(String generic) {
		this.generic = generic;
	}

	public String getGeneric() {
		return generic;
	}

	public void setAuthInfo(AuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	public AuthInfo getAuthInfo() {
		return authInfo;
	}

	public void setAttributeVector(Vector attributeVector) {
		this.attributeVector = attributeVector;
	}

	public Vector getAttributeVector() {
		return attributeVector;
	}
}
