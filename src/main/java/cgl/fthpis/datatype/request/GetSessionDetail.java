/*
 * Lookup request for sessions by key: a generic string and a raw Vector of session keys, with no
 * AuthInfo.
 */
package cgl.fthpis.datatype.request;

import java.util.Vector;
import org.apache.juddi.datatype.RegistryObject;

public class GetSessionDetail implements RegistryObject {

	String generic;
	/**
	 * The element type of this Vector is not fixed here.
	 */
	Vector sessionKeyVector;

	public GetSessionDetail() {
	}

	public void setGeneric(String generic) {
		this.generic = generic;
	}

	public String getGeneric() {
		return generic;
	}

	public void setSessionKeyVector(Vector sessionKeyVector) {
		this.sessionKeyVector = sessionKeyVector;
	}

	public Vector getSessionKeyVector() {
		return sessionKeyVector;
	}
}
