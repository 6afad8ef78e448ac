package cgl.fthpis.datatype.response;

import java.util.Vector;

/**
 * A jUDDI ServiceInfo that carries the services it was found for.
 */
public class ServiceInfo extends org.apache.juddi.datatype.response.ServiceInfo {

	Vector businessServiceVector;

	public ServiceInfo() {
	}

	public void setBusinessServiceVector(Vector businessServiceVector) {
		this.businessServiceVector = businessServiceVector;
	}

	public Vector getBusinessServiceVector() {
		return businessServiceVector;
	}
}
