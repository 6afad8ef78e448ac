/*
 * Holds a lease start date as a string; toString returns it unchanged.
 */
package cgl.fthpis.datatype.lease;

public class LeaseStartDate {

	String value;

	public LeaseStartDate(String value) {
		this.value = value;
	}

	public String getLeaseStartDate() {
		return value;
	}

	public String toString() {
		return value;
	}
}
