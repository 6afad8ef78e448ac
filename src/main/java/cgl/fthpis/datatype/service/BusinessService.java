package cgl.fthpis.datatype.service;

import cgl.fthpis.datatype.SessionKey;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.lease.Lease;

import java.util.Vector;

/**
 * A jUDDI BusinessService with its attribute bag, dynamic context bag, lease
 * and the keys of the sessions it belongs to.
 */
public class BusinessService extends org.apache.juddi.datatype.service.BusinessService {

	AttributeBag attributeBag;
	AttributeBag dynamicContextBag;
	Lease lease;
	Vector sessionKeyVector;

	public BusinessService() {
	}

	public void setAttributeBag(AttributeBag bag) {
		this.attributeBag = bag;
	}

	public AttributeBag getAttributeBag() {
		return attributeBag;
	}

	public void setDynamicContextBag(AttributeBag bag) {
		this.dynamicContextBag = bag;
	}

	public AttributeBag getDynamicContextBag() {
		return dynamicContextBag;
	}

	public void setLease(Lease lease) {
		this.lease = lease;
	}

	public Lease getLease() {
		return lease;
	}

	/** keeps the key's String value, as SessionServiceTable.insert reads it */
	public void addSessionKey(SessionKey key) {
		if (sessionKeyVector == null)
			sessionKeyVector = new Vector();
		sessionKeyVector.add(key.getValue());
	}

	public void setSessionKeyVector(Vector keys) {
		this.sessionKeyVector = keys;
	}

	public Vector getSessionKeyVector() {
		return sessionKeyVector;
	}
}
