/*
 * Holds a lease expiration date as a string; toString returns it unchanged.
 */
package cgl.fthpis.datatype.lease;

public class LeaseExpirationDate {

	String value;

	public LeaseExpirationDate(String value) {
		this.value = value;
	}

	public String getLeaseExpirationDate() {
		return value;
	}

	public String toString() {
		return value;
	}
}
