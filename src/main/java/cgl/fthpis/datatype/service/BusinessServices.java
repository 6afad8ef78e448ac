/*
 * Holds two separate growable lists of BusinessService objects, one for business services and one
 * for session services. Each list is filled by its own add method or replaced whole by its setter,
 * and is created on the first add unless the sized constructor already built it.
 */
package cgl.fthpis.datatype.service;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides structure for multiple BusinessService Objects.
 * 
 */
public class BusinessServices  {
	private static Log log =
		LogFactory.getLog(BusinessServices.class);

    // Data Members
    Vector businessServiceVector;
	Vector sessionServiceVector;

    /**
     * Leaves both vectors null, so a getter returns null until the matching add or set has run.
     */
    public BusinessServices(){
		log.info("cgl.fthpis.datatype.service.BusinessServices() constructor called.");
	}
    /**
     * Pre-sizes both vectors with the given initial capacity; a negative size makes Vector throw
     * IllegalArgumentException.
     */
    public BusinessServices(int size) {
        businessServiceVector = new Vector(size);
        sessionServiceVector = new Vector(size);
    }

    public void addBusinessService(BusinessService bService) {
        if (businessServiceVector == null) {
            businessServiceVector = new Vector();
        }
        businessServiceVector.add(bService);
    }


	public void addSessionService(BusinessService sService) {
        if (sessionServiceVector == null) {
            sessionServiceVector = new Vector();
        }
        sessionServiceVector.add(sService);
    }



    /**
     * Keeps the caller's Vector itself, so later changes made through either reference are shared.
     */
    public void setBusinessServiceVector(Vector bServices) {
        this.businessServiceVector = bServices;
    }


	public void setSessionServiceVector(Vector sServices) {
        this.sessionServiceVector = sServices;
    }


    public Vector getBusinessServiceVector() {
        return businessServiceVector;
    }




	public Vector getSessionServiceVector() {
        return sessionServiceVector;
    }

}
