package cgl.fthpis.datatype.request;

import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.lease.Lease;

/**
 * A jUDDI FindService that may also search by attribute bag and by lease.
 */
public class FindService extends org.apache.juddi.datatype.request.FindService {

	AttributeBag attributeBag;
	Lease lease;

	public FindService() {
	}

	public void setAttributeBag(AttributeBag attributeBag) {
		this.attributeBag = attributeBag;
	}

	public AttributeBag getAttributeBag() {
		return attributeBag;
	}

	public void setLease(Lease lease) {
		this.lease = lease;
	}

	public Lease getLease() {
		return lease;
	}
}
