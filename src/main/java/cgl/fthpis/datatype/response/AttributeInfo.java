/*
 * An empty RegistryObject: it holds no state and adds no methods.
 */
package cgl.fthpis.datatype.response;

import org.apache.juddi.datatype.RegistryObject;

public class AttributeInfo implements RegistryObject {

	public AttributeInfo() {
	}
}
