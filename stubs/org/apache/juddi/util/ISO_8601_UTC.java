/*
 * Stand-in for jUDDI's org.apache.juddi.util.ISO_8601_UTC, which no jUDDI
 * release served from Maven Central holds. Only the member the data store
 * calls is here.
 */
package org.apache.juddi.util;

public class ISO_8601_UTC {

	/** The SQL date of an instant given in milliseconds since the epoch (UTC). */
	public static java.sql.Date convert(long millis) {
		return new java.sql.Date(millis);
	}
}
