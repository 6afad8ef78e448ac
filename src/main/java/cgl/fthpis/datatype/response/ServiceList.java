/*
 * Adds nothing to jUDDI's ServiceList but a type in this package.
 */
package cgl.fthpis.datatype.response;


public class ServiceList extends org.apache.juddi.datatype.response.ServiceList {

	public ServiceList() {
	}
}
