package cgl.fthpis.datatype.attribute;

/**
 * The type of an attribute's value: "text", "number" or "xpath".
 */
public class AttributeValueType {

	String valueType;

	public AttributeValueType(String valueType) {
		this.valueType = valueType;
	}

	public String getAttributeValueType() {
		return valueType;
	}
}
