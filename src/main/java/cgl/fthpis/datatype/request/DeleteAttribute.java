/*
 * Delete request for attributes, carrying this package's AuthInfo, which also names the publisher,
 * and the keys of the attributes to delete.
 */
package cgl.fthpis.datatype.request;

import java.util.Vector;
import org.apache.juddi.datatype.RegistryObject;

public class DeleteAttribute implements RegistryObject {

	String generic;
	AuthInfo authInfo;
	/**
	 * Raw Vector: nothing here fixes the type of the keys it holds.
	 */
	Vector attributeKeyVector;

	public DeleteAttribute() {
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

	public void setAttributeKeyVector(Vector attributeKeyVector) {
		this.attributeKeyVector = attributeKeyVector;
	}

	public Vector getAttributeKeyVector() {
		return attributeKeyVector;
	}
}
