/*
 * Lookup request for attributes by key; unlike the save and delete requests it carries no
 * AuthInfo, only a generic string and a raw Vector of keys.
 */
package cgl.fthpis.datatype.request;

import java.util.Vector;
import org.apache.juddi.datatype.RegistryObject;

public class GetAttributeDetail implements RegistryObject {

	String generic;
	Vector attributeKeyVector;

	public GetAttributeDetail() {
	}

	public void setGeneric(String generic) {
		this.generic = generic;
	}

	public String getGeneric() {
		return generic;
	}

	public void setAttributeKeyVector(Vector attributeKeyVector) {
		this.attributeKeyVector = attributeKeyVector;
	}

	public Vector getAttributeKeyVector() {
		return attributeKeyVector;
	}
}
