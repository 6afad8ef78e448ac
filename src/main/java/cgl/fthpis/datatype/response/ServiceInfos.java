/*
 * Adds nothing to jUDDI's ServiceInfos but a type in this package.
 */
package cgl.fthpis.datatype.response;


public class ServiceInfos extends org.apache.juddi.datatype.response.ServiceInfos {

	public ServiceInfos() {
	}
}
