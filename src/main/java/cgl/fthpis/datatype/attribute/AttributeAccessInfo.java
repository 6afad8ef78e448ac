/*
 * Describes one access-rights entry: a list of publisher IDs plus read and read-write flags, both
 * false until set. The publisher list is created on the first non-null add, so
 * getPublisherIDVector returns null before that.
 */
package cgl.fthpis.datatype.attribute;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.RegistryObject;

public class AttributeAccessInfo implements RegistryObject {

	private static Log log = LogFactory.getLog(AttributeAccessInfo.class);
	Vector publisherIDVector = null;
	boolean isReadOK = false;
	boolean isReadWriteOK = false;
	String attributename;

	public AttributeAccessInfo() {
		log.info("cgl.fthpis.datatype.attribute.AttributeName() constructor called.");
	}

	
	/**
	 * Null IDs are skipped and repeated IDs are appended again, so the Vector can hold duplicates.
	 */
	public void addPublisherIDVector (String publisherID) {
		if (publisherID == null)
			return;
		if (publisherIDVector == null)
			publisherIDVector = new Vector();
		publisherIDVector.add(publisherID);
	}
	public Vector getPublisherIDVector() {
		return publisherIDVector;
	}
	public void setPublisherIDVector(Vector vector) {
		publisherIDVector = vector;
	}
	
	public void setReadOK(boolean isok) {
		this.isReadOK = isok;
	}
	public boolean isReadOK() {
		return this.isReadOK;
	}
	
	public void setisReadWriteOK(boolean isok) {
		this.isReadWriteOK = isok;
	}
	public boolean isReadWriteOK() {
		return this.isReadWriteOK;
	}

}
