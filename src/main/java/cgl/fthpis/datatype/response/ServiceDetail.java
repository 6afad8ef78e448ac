/*
 * Adds no members to jUDDI's ServiceDetail; only its type is new here.
 */
package cgl.fthpis.datatype.response;


/**
 * Holds cgl.fthpis.datatype.service.BusinessService entries.
 */
public class ServiceDetail extends org.apache.juddi.datatype.response.ServiceDetail {

	public ServiceDetail() {
	}
}
