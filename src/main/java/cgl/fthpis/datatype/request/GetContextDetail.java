/*
 * Lookup request for contexts by key. Unlike GetAttributeDetail and GetSessionDetail it also
 * carries this package's AuthInfo, whose publisherID names the caller.
 */
package cgl.fthpis.datatype.request;

import java.util.Vector;
import org.apache.juddi.datatype.RegistryObject;

public class GetContextDetail implements RegistryObject {

	String generic;
	AuthInfo authInfo;
	/**
	 * Raw Vector; the element type of the keys is set only by its users.
	 */
	Vector contextKeyVector;

	public GetContextDetail() {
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

	public void setContextKeyVector(Vector contextKeyVector) {
		this.contextKeyVector = contextKeyVector;
	}

	public Vector getContextKeyVector() {
		return contextKeyVector;
	}
}
