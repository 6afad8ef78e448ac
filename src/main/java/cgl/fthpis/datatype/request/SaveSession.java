/*
 * Save request for sessions: this package's AuthInfo plus two raw Vectors, one of session entities
 * and one of upload registers, each stored as passed in.
 */
package cgl.fthpis.datatype.request;

import java.util.Vector;
import org.apache.juddi.datatype.RegistryObject;

public class SaveSession implements RegistryObject {

	String generic;
	AuthInfo authInfo;
	Vector sessionEntityVector;
	/**
	 * Kept apart from the session entities; this class sets no link between the two vectors.
	 */
	Vector uploadRegisterVector;

	public SaveSession() {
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

	public void setSessionEntityVector(Vector sessionEntityVector) {
		this.sessionEntityVector = sessionEntityVector;
	}

	public Vector getSessionEntityVector() {
		return sessionEntityVector;
	}

	public void setUploadRegisterVector(Vector uploadRegisterVector) {
		this.uploadRegisterVector = uploadRegisterVector;
	}

	public Vector getUploadRegisterVector() {
		return uploadRegisterVector;
	}
}
