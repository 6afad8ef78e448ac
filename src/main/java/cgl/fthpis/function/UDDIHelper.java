/*
 * Converts service attributes and leases between the Attribute, AttributeBag and
 * datatype.lease.Lease classes and the document types ServiceAttribute and Lease, which are built
 * through their Document factories. construct_ContextBag and constructLease convert to the
 * document types, adding a "uuid:" prefix to attribute and service keys. constructJUDDI_ContextBag
 * and constructJUDDI_Lease convert back and strip that prefix. The name helpers map between one
 * name string and a one-element vector. The class keeps no state, so one instance can serve any
 * number of calls.
 */
package cgl.fthpis.function;

import cgl.fthpis.datatype.Lease;
import cgl.fthpis.datatype.LeaseDocument;
import cgl.fthpis.datatype.ServiceAttribute;
import cgl.fthpis.datatype.ServiceAttributeDocument;
import cgl.fthpis.datatype.attribute.Attribute;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.attribute.AttributeFindQualifier;
import cgl.fthpis.datatype.attribute.AttributeValueType;

import java.util.Iterator;
import java.util.Vector;

public class UDDIHelper
{
	
	
   public UDDIHelper()
	{
		
	}
   
   
 
   public  ServiceAttribute[]  construct_ContextBag 
       (Vector juddi_contextVector)
	{
	   
	   // Stays null for a null or empty vector, so callers get null rather than an empty array.
	   ServiceAttribute[]  context_arr = null;
	   if((juddi_contextVector != null)&& (juddi_contextVector.size() != 0))
	   {
	   			    	   int size = juddi_contextVector.size();
	   					   // One output slot per vector element, filled in iteration order through
	   					   // context_count.
	   					   context_arr =  new ServiceAttribute[size];
	   					   Attribute juddi_context;
	   					   String juddi_context_key;
	   					   String context_key = null;
	   					   int context_count =0;
	   					    Iterator iter = juddi_contextVector.iterator();
	  					    while(iter.hasNext())
	   						{  					    
	   					       juddi_context = (Attribute)iter.next();
	   						   if(juddi_context != null)
	   							  {
	   							  // The key is first set with a "uddi:" prefix; when the attribute
	   							  // key is non-null, it is replaced below by the "uuid:" form, so
	   							  // key k1 ends up as "uuid:k1".
	   							  juddi_context_key = "uddi:"+juddi_context.getAttributeKey();
	   							  try
	   								{
	   										   context_key = juddi_context_key;
	   										}
	   										catch(Exception ex)
	   									   {
	   									   	ex.printStackTrace();
	   									   	}
	   																
	   									   }
	   		    								
	   									   String name;
	   					                   ServiceAttributeDocument  pDoc = ServiceAttributeDocument.Factory.newInstance();
	   									   ServiceAttribute  axis_context =  pDoc.addNewServiceAttribute();
	   												   
	   									 axis_context.setAttributeKey(context_key);
	   									  
	   				                   
	   									 if(juddi_context != null)
	   									 {								 
	   									 if(juddi_context.getAttributeName() != null){
	   										  name = juddi_context.getAttributeName();
	   										  axis_context.setName(name);
	   									  }
	   									  									  
	   									  if((juddi_context.getAttributeValue() != null)){
	   										   String value = juddi_context.getAttributeValue();
	   										   // An empty value is not copied, so "" leaves the
	   										   // document attribute without a value rather than
	   										   // with an empty one.
	   										   if((value != null)&&(!(value.equals("")))){
	   												  axis_context.setValue(value);
	   											}
	   										}
	   										String valuetype;     
	   										if((juddi_context.getAttributeValueType() != null)){
	   											 valuetype = juddi_context.getAttributeValueType().getAttributeValueType();
	   											// As with the value, an empty value type string
	   											// leaves the field unset.
	   											if((valuetype != null)&&(!(valuetype.equals("")))){
	   												  axis_context.setValueType(valuetype);
	   											}
	   									  	}
	   									  }
	   									  String contextkey;								 
	   									  if(juddi_context.getAttributeKey() != null)
	   										 {
	   											  contextkey = null;
	   													   
	   											   try
	   												{
	   															contextkey = "uuid:"+juddi_context.getAttributeKey();
	   													    axis_context.setAttributeKey(contextkey);
	   													}
	   													catch(Exception ex){
	   															ex.printStackTrace();
	   														}
	   							 
	   										}
	   									String servicekey;        
	   									if(juddi_context.getServiceKey() != null)
	   									{
	   											  servicekey = null ;
	   													   
	   											   try
	   												{
	   															// The service key gets the same prefix, e.g. s1
	   															// becomes "uuid:s1".
	   															servicekey = "uuid:"+juddi_context.getServiceKey();
	   													    axis_context.setServiceKey(servicekey);
	   													}
	   													catch(Exception ex)
	   													{
	   															ex.printStackTrace();
	   													}
	   							 
	   										}
	   									 context_arr[context_count] = axis_context;  
	   								
	   										context_count++;
	   													 
	   												
	   											 }
	   									System.out.println("contextArray array size = "+context_arr.length);

	   							  }
	   							// The array has exactly as many entries as the input vector had
	   							// elements.
	   							return 	context_arr;

	}
   
   
  public Lease constructLease(cgl.fthpis.datatype.lease.Lease  juddiLease){  	  
      // Stays null when the input lease is null.
      Lease lease = null;
  	  if(juddiLease != null)
      {
    	if(juddiLease != null)
        {
    	LeaseDocument pDoc = LeaseDocument.Factory.newInstance();
    		lease = pDoc.addNewLease();
          if (juddiLease.getLeaseStartDate() != null){
            // Start and expiration timestamps are copied only when present; an absent one leaves
            // that field unset.
            lease.setLeaseStartTimeStamp(juddiLease.getLeaseStartDate().getLeaseStartDate());
          }
          if (juddiLease.getLeaseExpirationDate() != null){
            lease.setLeaseExpirationTimeStamp(juddiLease.getLeaseExpirationDate().getLeaseExpirationDate());
          }
          if (juddiLease.getIsInfinte() != null){
          // Parsed with Boolean string rules: "true" in any letter case gives true and any other
          // text gives false, e.g. "TRUE" gives true and "yes" gives false.
          boolean isinfinite = new Boolean(juddiLease.getIsInfinte()). booleanValue();
          lease.setIsInfinite(isinfinite);
          }
        } 
      }
      return lease;
  }
   
 // Returns the last name in the vector.
 public  String constructAXIS_Name(Vector nameVec){
	 // Stays null for a null or empty vector; otherwise the loop overwrites it with each element,
	 // and every element must be a String.
	 String axis_name = null;
	 if(nameVec  != null){
			 int nameVec_count =0;
			    Iterator it = nameVec.iterator();
				 while(it.hasNext()){
					 axis_name = (String) it.next();
					 nameVec_count++;


				}
	   }
	 return axis_name;

 }
 
 
 public  Vector constructJUDDI_NameVector(String name){
	 Vector nameVector = null;
	 
	 // A null name gives a null vector rather than an empty one; otherwise the vector holds
	 // exactly that one name.
	 if(name != null){
		nameVector = new Vector();
		nameVector.add(name);

	} 
	return nameVector;
 }

 public  cgl.fthpis.datatype.lease.Lease constructJUDDI_Lease(Lease lease){ 
	 cgl.fthpis.datatype.lease.Lease juddi_lease = null;
	 if(lease != null)
	 {
	 juddi_lease = new cgl.fthpis.datatype.lease.Lease();
		 // Infinite only when the flag is both present and true; an unset flag is stored as
		 // "false".
		 if(lease.isSetIsInfinite() && lease.getIsInfinite()){
			 juddi_lease.setIsInfinite("true");
		 }
		 else  {
			 juddi_lease.setIsInfinite("false");
			 if(lease.getLeaseStartTimeStamp() != null){
				 // For a lease that is not infinite, the start timestamp is stored in the timeout
				 // field.
				 juddi_lease.setLeaseTimeOut(lease.getLeaseStartTimeStamp());   
		    }
		}
		if(lease.getLeaseExpirationTimeStamp() != null){
			juddi_lease.setLeaseExpirationDate(lease.getLeaseExpirationTimeStamp()); 
       }
       else  {
    	   // With no expiration, the timeout becomes the current time in milliseconds as a decimal
    	   // string, replacing any start timestamp stored above.
    	   long current_time = System.currentTimeMillis();
    	   juddi_lease.setLeaseTimeOut(new Long(current_time).toString()); 
      }
		
	}
	return juddi_lease; 
}

 public  AttributeBag constructJUDDI_ContextBag(ServiceAttribute[] axis_context_array, String publisherID){
	  AttributeBag attributeBag = null;
	  // A null array gives a null bag, while an empty array gives a bag with an empty vector.
	  if((axis_context_array != null) && (axis_context_array != null))
		 {
		    Vector attributeBag_Vector = new Vector();  
		    
		    for(int i= 0; i< axis_context_array.length; i++){
				 ServiceAttribute  axis_context = axis_context_array[i];
				 Attribute juddi_context = new Attribute();
				 String context_key;
				 
				 String axis_servicekey = axis_context_array[i].getServiceKey();
				 String service_key = "";
				 if(axis_servicekey != null) 
				 {
					 // A key without the prefix passes through unchanged, e.g. "abc" stays "abc"
					 // while "uuid:abc" becomes "abc".
					 service_key = axis_servicekey.toString();
					 // strip the "uuid:" prefix
					 if (service_key.startsWith("uuid:")) {
						 service_key = service_key.substring("uuid:".length());
					 }

					 juddi_context.setServiceKey(service_key);
				  }
			      String axis_contextkey = axis_context_array[i].getAttributeKey();
                                       
				  context_key ="";
	                // A null key leaves the attribute key unset rather than set to "".
	                if (axis_contextkey != null){
	                	context_key = axis_contextkey.toString();
	                	// strip the "uuid:" prefix
	                	if (context_key.startsWith("uuid:")) {
	                		context_key = context_key.substring("uuid:".length());
	                	}
						juddi_context.setAttributeKey(context_key);
					   } 
					
				 
				 String axis_name = axis_context.getName();
	                  	// The name is stored both as a one-element name vector (null for a null
	                  	// name) and as the attribute name.
	                  	juddi_context.setNameVector(constructJUDDI_NameVector(axis_name));

                	juddi_context.setAttributeName(axis_context.getName());

                	// The value type is always wrapped, even when the document attribute has none.
                	juddi_context.setAttributeValueType(new AttributeValueType(axis_context.getValueType()));

                	juddi_context.setAttributeValue(axis_context.getValue());

                	if(axis_context.getFindQualifier() != null){
                		String qualifier = axis_context.getFindQualifier();
                		juddi_context.setAttributeFindQualifier(new AttributeFindQualifier(qualifier));
                	}
                    Lease lease = axis_context.getLease(); 
                    cgl.fthpis.datatype.lease.Lease juddi_lease = null;
                    
                    if(lease != null){
                       // Converted only when present; otherwise the attribute's lease is set to
                       // null.
                       juddi_lease = constructJUDDI_Lease(lease);
                     }
                    juddi_context.setLease(juddi_lease);
                                 
                	// Every converted attribute starts at version 1, whatever version it may have
                	// had before.
                	juddi_context.setAttributeVersion(1L);

                	// Attributes are added in array order, so the bag's vector lines up index by
                	// index with the input array.
                	attributeBag_Vector.add(juddi_context);
	                }		
		    attributeBag = new AttributeBag();
		    
		    attributeBag.setAttributeVector(attributeBag_Vector);
		 } 
	  
	  return attributeBag;
	  
 }

}
