package cgl.fthpis.datatype.lease;

import org.apache.juddi.datatype.RegistryObject;

/**
 * The lease of a stored object: whether it never ends, its timeout in
 * milliseconds (as a decimal string), and its start and expiration dates.
 */
public class Lease implements RegistryObject {

	String objectKey;
	String isInfinite;
	LeaseTimeOut leaseTimeOut;
	LeaseStartDate leaseStartDate;
	LeaseExpirationDate leaseExpirationDate;

	public Lease() {
	}

	public void setObjectKey(String key) {
		this.objectKey = key;
	}

	public String getObjectKey() {
		return objectKey;
	}

	/** "true" or "false" */
	public void setIsInfinite(String value) {
		this.isInfinite = value;
	}

	public String getIsInfinte() {
		return isInfinite;
	}

	public void setLeaseTimeOut(String timeOut) {
		this.leaseTimeOut = new LeaseTimeOut(timeOut);
	}

	public LeaseTimeOut getLeaseTimeOut() {
		return leaseTimeOut;
	}

	public void setLeaseStartDate(String date) {
		this.leaseStartDate = new LeaseStartDate(date);
	}

	public LeaseStartDate getLeaseStartDate() {
		return leaseStartDate;
	}

	public void setLeaseExpirationDate(String date) {
		this.leaseExpirationDate = new LeaseExpirationDate(date);
	}

	public LeaseExpirationDate getLeaseExpirationDate() {
		return leaseExpirationDate;
	}
}
