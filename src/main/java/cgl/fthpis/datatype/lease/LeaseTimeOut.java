/*
 * Holds a lease timeout as a string; toString returns it unchanged.
 */
package cgl.fthpis.datatype.lease;

public class LeaseTimeOut {

	String value;

	public LeaseTimeOut(String value) {
		this.value = value;
	}

	public String getLeaseTimeOut() {
		return value;
	}

	public String toString() {
		return value;
	}
}
