/*
 * Save request for contexts: this package's AuthInfo, a raw Vector of contexts, and one service
 * key and one session key for the whole request.
 */
package cgl.fthpis.datatype.request;

import java.util.Vector;
import org.apache.juddi.datatype.RegistryObject;

public class SaveContext implements RegistryObject {

	String generic;
	AuthInfo authInfo;
	Vector contextVector;
	/**
	 * These keys are request-level; each context attribute can also hold its own service and
	 * session keys, as WSContextHelper shows.
	 */
	String serviceKey;
	String sessionKey;

	public SaveContext() {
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

	public void setContextVector(Vector contextVector) {
		this.contextVector = contextVector;
	}

	public Vector getContextVector() {
		return contextVector;
	}

	public void setServiceKey(String serviceKey) {
		this.serviceKey = serviceKey;
	}

	public String getServiceKey() {
		return serviceKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getSessionKey() {
		return sessionKey;
	}
}
