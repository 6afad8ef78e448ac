/*
 * Adds no members to jUDDI's SaveService; only its type is new here.
 */
package cgl.fthpis.datatype.request;


/**
 * Holds cgl.fthpis.datatype.service.BusinessService entries.
 */
public class SaveService extends org.apache.juddi.datatype.request.SaveService {

	public SaveService() {
	}
}
