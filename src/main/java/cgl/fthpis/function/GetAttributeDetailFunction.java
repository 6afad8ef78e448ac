/*
 * Looks up service attributes by key and returns them as an XMLBeans ServiceAttributeDetail. An
 * XML request string is parsed and handed to the bean-level execute. That method loads connection
 * properties, copies the requested keys into a GetAttributeDetail request and calls the
 * store-level execute. The store-level method checks every key before fetching any and reads each
 * attribute inside one transaction. The bean-level method then converts the attributes with
 * UDDIHelper into the reply's metadata bag. The main method is a sample client that first obtains
 * auth info from GetAuthTokenFunction and prints each returned attribute.
 */
package cgl.fthpis.function;

import cgl.fthpis.datastore.ExtendedUDDIDataStoreFactory;
import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datatype.AuthInfo;
import cgl.fthpis.datatype.GetAuthToken;
import cgl.fthpis.datatype.GetAuthTokenDocument;
import cgl.fthpis.datatype.GetServiceAttributeDetail;
import cgl.fthpis.datatype.GetServiceAttributeDetailDocument;
import cgl.fthpis.datatype.Lease;
import cgl.fthpis.datatype.ServiceAttribute;
import cgl.fthpis.datatype.ServiceAttributeDetail;
import cgl.fthpis.datatype.ServiceAttributeDetailDocument;
import cgl.fthpis.datatype.request.GetAttributeDetail;
import cgl.fthpis.datatype.response.AttributeDetail;
import cgl.util.BootStrap;

import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.error.InvalidKeyPassedException;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.util.Config;
import org.apache.xmlbeans.XmlException;

public class GetAttributeDetailFunction {

    private static Log log =
        LogFactory.getLog(GetAttributeDetailFunction.class);

    public GetAttributeDetailFunction() {
    }

    /**
     * Round-trips XML: parses the request document, runs execute and serializes the reply with
     * xmlText. RegistryException is rethrown as is, while parse failures and any other exception
     * become a RegistryException, so callers see one checked type.
     */
    public String get_attributeDetail(String g_attribute) throws RegistryException {
        ServiceAttributeDetailDocument cDoc;
        GetServiceAttributeDetailDocument poDoc;
        ServiceAttributeDetail att_detail;
        String att_detail_xml = "";
        try {
            poDoc = GetServiceAttributeDetailDocument.Factory.parse(g_attribute);
            att_detail = execute(poDoc.getGetServiceAttributeDetail());
            cDoc =
                    ServiceAttributeDetailDocument.Factory.newInstance();
            cDoc.setServiceAttributeDetail(att_detail);
            att_detail_xml = cDoc.xmlText();
        } catch (RegistryException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RegistryException(ex);
        }
        return att_detail_xml;

    }

    public ServiceAttributeDetail execute(GetServiceAttributeDetail get_attribute_detail) throws RegistryException {
        Properties props=new Properties();
    	 // Tries the relative file first, then two fixed absolute paths in order. It throws only
    	 // when all three fail, carrying the last failure's message.
    	 try {
			props= BootStrap.loadProperties("properties.properties");
		} catch (Exception e1) {
			
			try{
		   	 props= BootStrap.loadProperties("/usr/local/wscontext/properties.properties");	
			}catch(Exception e2)
			{
				try{
						   			   	 props= BootStrap.loadProperties("/tmp/wscontext/properties.properties");	
			   					}catch(Exception e3)
								{
						    		throw new RegistryException("Error in loading Property file. "+e3.getMessage());
						   		}			
			}	   	
		}
		// Marks the connection as UDDI and moves the UDDI-specific URL into the generic jdbcURL
		// key. Driver, user and password are written back under their own names.
		props.setProperty("cgl.fthpis.schemaType","uddi");
    	props.setProperty("cgl.fthpis.jdbcDriver", props.getProperty("cgl.fthpis.jdbcDriver"));
    	props.setProperty("cgl.fthpis.jdbcURL", props.getProperty("cgl.fthpis.uddi.jdbcURL"));
    	props.setProperty("cgl.fthpis.jdbcUser", props.getProperty("cgl.fthpis.jdbcUser"));
    	props.setProperty("cgl.fthpis.jdbcPassword", props.getProperty("cgl.fthpis.jdbcPassword"));
    	
        ServiceAttributeDetailDocument pDoc=
               ServiceAttributeDetailDocument.Factory.newInstance();
        ServiceAttributeDetail detail = pDoc.addNewServiceAttributeDetail();
        AuthInfo authinfo = get_attribute_detail.getAuthInfo();
        cgl.fthpis.datatype.request.AuthInfo requestAuthInfo = new cgl.fthpis.datatype.request.AuthInfo();
        requestAuthInfo.setPublisherID(authinfo.getPublisherID());
        requestAuthInfo.setValue(authinfo.getValue());
        
        // Keys keep the order of the request array, and the store-level fetch follows that order,
        // so it also sets the order of the returned attributes.
        String att_key_arr[] = get_attribute_detail.getAttributeKeyArray();
        Vector key_vector = new Vector();
        for (int i = 0; i < att_key_arr.length; i++) {
        	key_vector.add(att_key_arr[i]);
        }
        
        GetAttributeDetail getAttributeDetail = new GetAttributeDetail();
        getAttributeDetail.setAttributeKeyVector(key_vector);
   	 AttributeDetail attributeDetail=null;

	try {
		attributeDetail = execute(getAttributeDetail,props);
	} catch (RegistryException ex) {
		throw ex;
	}
         
	// Conversion errors are printed and swallowed, so the caller gets a detail with no metadata
	// bag rather than an exception. A null or empty attribute vector likewise leaves the bag
	// unset.
	try
	{
        if(attributeDetail!=null) {
           Vector propVector=attributeDetail.getAttributeVector();
           if ((propVector!=null) && (propVector.size()!=0)) {
           	UDDIHelper helper = new UDDIHelper();
        	ServiceAttribute att_arr[]=helper.construct_ContextBag(propVector);
                detail.setMetadataBagArray(att_arr);
            }
        }
	}catch(Exception ex)
	{
		ex.printStackTrace();
	}
       
        return detail;
    }

    /**
     * Store-level lookup that validates all keys and then fetches all of them, inside one
     * transaction on a store configured from the given properties.
     */
    public AttributeDetail execute(GetAttributeDetail request,Properties props)
    throws org.apache.juddi.error.RegistryException {
		String generic = request.getGeneric();
		Vector keyVector = request.getAttributeKeyVector();
		FTHPISDataStore dataStore = null;
		dataStore = ExtendedUDDIDataStoreFactory.getDataStore();
		dataStore.setConnection(props);
		String key = null;
		try {
		    dataStore.beginTrans();
		
		    // Every key is checked before any fetch, so one bad key fails the whole request with
		    // no partial result. For example, keys A, then an empty key, then B throw
		    // InvalidKeyPassedException on the empty key before A is fetched. Null keys, empty
		    // keys and keys the store does not accept are all rejected.
		    for (int i = 0; i < keyVector.size(); i++) {
		        key = (String) keyVector.elementAt(i);
		
		        if ((key == null) || (key.length() == 0) ||
		                (!dataStore.isValidAttributeKey(key))) {
		            throw new InvalidKeyPassedException(key);
		        }
		    }
		
		    Vector attributeVector = new Vector();
		
		    // The second pass fetches each key in order, so a duplicate key is fetched again and
		    // appears twice in the result.
		    for (int i = 0; i < keyVector.size(); i++) {
		        key = (String) keyVector.elementAt(i);
		        attributeVector.add(dataStore.fetchAttribute(key));
		    }
		
		    // Commit happens only after every fetch succeeds; any exception above goes to a catch
		    // block that rolls back.
		    dataStore.commit();
		
		    AttributeDetail detail = new AttributeDetail();
		    detail.setGeneric(generic);
		    detail.setAttributeVector(attributeVector);
		    detail.setOperator(Config.getOperator());
		
		    return detail;
		} catch (InvalidKeyPassedException keyex) {
		    try {
		        dataStore.rollback();
		    } catch (Exception rbex) {
		    }
		
		    log.warn(keyex.getMessage());
		    throw keyex;
		} catch (RegistryException regex) {
		    try {
		        dataStore.rollback();
		    } catch (Exception rbex) {
		    }
		
		    log.warn(regex.toString());
		    throw regex;
		} catch (Exception ex) {
		    try {
		        dataStore.rollback();
		    } catch (Exception rbex) {
		    }
		
		    log.warn(ex.toString());
		    throw new RegistryException(ex);
		} finally {
		    if (dataStore != null) {
		        dataStore.release();
		    }
		}
    }

    /**
     * Sample client that builds a request for one fixed attribute key and obtains auth info
     * through GetAuthTokenFunction. It sends the serialized request through get_attributeDetail
     * and prints the fields of each returned attribute.
     */
    public static void main(String[] args) throws RegistryException {
        GetAttributeDetailFunction get_attributeDetail = new GetAttributeDetailFunction();
        GetServiceAttributeDetailDocument pDoc=
                   GetServiceAttributeDetailDocument.Factory.newInstance();
        GetServiceAttributeDetail gcontextDetail = pDoc.addNewGetServiceAttributeDetail();
        String arr[] = new String[1];
        arr[0] = "85201C8B-A6BF-11DB-90C3-4DBAD4BB1241";
        //Prepare AuthToken 
        GetAuthTokenDocument tDoc =
            GetAuthTokenDocument.Factory.newInstance();
        GetAuthToken token = tDoc.addNewGetAuthToken();
        token.setUserID("uddi_user");
        token.setCred("changeIt");
        GetAuthTokenFunction gettoken = new GetAuthTokenFunction();
        AuthInfo authinfo = null;
        // A token failure is only printed, so the request then goes out with null auth info.
        try {
            authinfo = gettoken.execute(token);
        } catch (RegistryException ex) {
            ex.printStackTrace();
        }
        gcontextDetail.setAuthInfo(authinfo);
        gcontextDetail.setAttributeKeyArray(arr);
        System.out.println(pDoc.xmlText());
        String att_detail = get_attributeDetail.get_attributeDetail(pDoc.xmlText());

        ServiceAttributeDetailDocument cDoc = null;
		try {
			cDoc = ServiceAttributeDetailDocument.Factory.parse(att_detail);
		} catch (XmlException ex) {
			ex.printStackTrace();
		}
		ServiceAttributeDetail cdetail = cDoc.getServiceAttributeDetail();
        ServiceAttribute attribute_arr[]=cdetail.getMetadataBagArray();
        for(int i=0;i<attribute_arr.length;i++)
        {
        	ServiceAttribute context = attribute_arr[i];
        	 System.out.println("context key = "+context.getAttributeKey());
        	 System.out.println("context => service key = "+context.getServiceKey());
        	 System.out.println("context => name =        "+context.getName());
        	 System.out.println("context value = "+context.getValue());
        	 System.out.println("context version = "+context.getVersion());
        	 Lease lease = context.getLease();
        	 // Lease details print only when the attribute has a lease.
        	 if(lease!=null)
        	 System.out.println("context is infinite = "+lease.getIsInfinite());
        }
    }

}
