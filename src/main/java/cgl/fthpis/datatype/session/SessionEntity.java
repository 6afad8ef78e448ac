package cgl.fthpis.datatype.session;

import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.lease.Lease;
import cgl.fthpis.datatype.service.BusinessService;
import cgl.fthpis.datatype.service.BusinessServices;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.Description;
import org.apache.juddi.datatype.Name;
import org.apache.juddi.datatype.RegistryObject;

public class SessionEntity implements RegistryObject{
	private static Log log = LogFactory.getLog(SessionEntity.class);
	String sessionKey;
	String operator;
	String authorizedName;
	Vector nameVector;
	Vector descVector;
	BusinessServices sessionServices;
	AttributeBag contextBag;
	Lease lease;
    // Constructors
	
	public SessionEntity(){
		log.info("cgl.fthpis.datatype.session.SessionEntity() constructor called.");
	}
	
	// SessionKey related.
	
    /**
     * Sets the session key of this object.
     */
	public void setSessionKey(String sessionKey){
		this.sessionKey = sessionKey;
	}
    /**
     * Gets the session key of this object.
     */
	public String getSessionKey(){
		return this.sessionKey;
	}
	

    /**
     * Sets the authorized name of the person who published.
     */
	public void setAuthorizedName(String authorizedName){
		this.authorizedName = authorizedName;
	}
    /**
     * Gets the authorized name of the person who published.
     */
	public String getAuthorizedName(){
		return this.authorizedName;
	}
	/**
     * Sets the operator ID of the person who published.
     */
	public void setOperator(String operator){
		this.operator = operator;
	}
    /**
     * Gets the operator ID of the person who published.
     */
	public String getOperator(){
		return this.operator;
	}


	// Description bag related..

    /**
     * adds a <code>Description</code> to the Vector of Descriptions.
     * Since the default value for descVector is null, a new Vector is created
     * only if required.
     * @param d The <code>Description</code> to be added.  Normally not null.
     */
    public void addDescription(Description d) {
        if (d == null) {
			return;
		}
        if (descVector == null)
            descVector = new Vector();
        descVector.add(d);
    }

    /**
     * Sets a Description Vector
     * @param dvector The <code>Description</code> Vector to be set.  Normally 
     * not null.
     */
    public void setDescriptionVector(Vector dvector) {
	this.descVector = dvector;
    }
    /**
     * Gets the Vector of Description structures.
     */
    public Vector getDescriptionVector() {
	return descVector;
    }

	// Name Vector related.
    /**
     * adds a <code>Name</code> to the Vector of Name objects.
     * Since the default value for nameVector is null, a new 
     * Vector is created only if required.
     * @param n The <code>Name</code> to be added to nameVector.
     */
    public void addName(Name n) {
        if (n == null)
			return;
        if (nameVector == null)
            nameVector = new Vector();
        nameVector.add(n);
    }

    /**
     * Sets the name vector to the passed in vector.
     */
    public void setNameVector(Vector n) {
		this.nameVector = n;
    }

    public Vector getNameVector() {
	return nameVector;
    }



	// Convinience methods
	public void addSessionService(BusinessService s){
		if(s == null){
			return;
		}
		if(sessionServices == null)
			sessionServices = new BusinessServices();
		sessionServices.addBusinessService(s);
	}
	public void setSessionServices(BusinessServices ss){
		this.sessionServices = ss;
	}
	public BusinessServices getSessionServices(){
		return sessionServices;
	}
	// Context...
	public void addContext(Attribute c){
		if(contextBag == null){
			contextBag = new AttributeBag();
		}
		contextBag.addAttribute(c);
	}

	public AttributeBag getContextBag(){
		return contextBag;
	}
	
	public void setContextBag(AttributeBag bag){
		this.contextBag = bag;
	}

	public Lease getLease(){
		return this.lease;
	}
	public void setLease(Lease lease){
		this.lease = lease;
	}

}
