/*
 * Groups three AttributeAccessInfo entries for the owner, a group and others, each null until its
 * setter runs. The others entry has two getter and setter pairs that read and write the same
 * field, so each pair sees changes made through the other.
 */
package cgl.fthpis.datatype.attribute;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class AttributeAccessInfos implements RegistryObject {

	private static Log log = LogFactory.getLog(AttributeAccessInfos.class);
	
	AttributeAccessInfo owner_accessinfo;
	AttributeAccessInfo others_accessinfo;
	AttributeAccessInfo group_accessinfo;
	
	public AttributeAccessInfos() {
		log.info("cgl.fthpis.datatype.attribute.AttributeName() constructor called.");
	}
	
	public AttributeAccessInfo getOwnerAttributeAccessInfo() {
		return owner_accessinfo;
	}
	public void setOwnerAttributeAccessInfo(AttributeAccessInfo value) {
		owner_accessinfo = value;
	}
	
	public AttributeAccessInfo getOthersAttributeAccessInfo() {
		return others_accessinfo;
	}
	public void setOthersAttributeAccessInfo(AttributeAccessInfo value) {
		others_accessinfo = value;
	}
	
	public AttributeAccessInfo getGroupAttributeAccessInfo() {
		return group_accessinfo;
	}
	public void setGroupAttributeAccessInfo(AttributeAccessInfo value) {
		group_accessinfo = value;
	}
	
	/**
	 * Returns others_accessinfo, the same field as getOthersAttributeAccessInfo.
	 */
	public AttributeAccessInfo getOthersAccessInfo() {
		return others_accessinfo;
	}
	public void setOthersAccessInfo(AttributeAccessInfo value) {
		others_accessinfo = value;
	}

}
