/*
 * Deletes service attributes from the registry store for an authenticated publisher. An XML
 * request string is parsed, turned into a request object holding auth info and a vector of
 * attribute keys, and passed to the store-level execute together with connection properties loaded
 * from a file. That execute runs in one transaction: it resolves the publisher, checks every key
 * for validity and service ownership, deletes them all and commits, and rolls back on any failure.
 * Success is reported as a disposition report serialized back to XML.
 */
package cgl.fthpis.function;

import cgl.fthpis.datastore.ExtendedUDDIDataStoreFactory;
import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datatype.AuthInfo;
import cgl.fthpis.datatype.DeleteServiceAttribute;
import cgl.fthpis.datatype.DeleteServiceAttributeDocument;
import cgl.fthpis.datatype.DispositionReport;
import cgl.fthpis.datatype.DispositionReportDocument;
import cgl.fthpis.datatype.GetAuthToken;
import cgl.fthpis.datatype.GetAuthTokenDocument;
import cgl.fthpis.datatype.request.DeleteAttribute;
import cgl.util.BootStrap;

import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.datatype.response.Result;
import org.apache.juddi.error.InvalidKeyPassedException;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.UserMismatchException;
import org.apache.juddi.util.Config;

public class DeleteAttributeFunction {
	
    private static Log log =
        LogFactory.getLog(DeleteAttributeFunction.class);

    /**
     * Entry point for XML text. A RegistryException from the work below propagates unchanged,
     * while parse errors and any other failure are wrapped in a new RegistryException.
     */
    public String delete_attribute(String delete_attribute) throws RegistryException {
		String delete_detail = "";
		try {
            DeleteServiceAttributeDocument poDoc = DeleteServiceAttributeDocument.Factory
                    .parse(delete_attribute);
            DispositionReport report = execute(poDoc.getDeleteServiceAttribute());
            DispositionReportDocument cDoc = DispositionReportDocument.Factory
                    .newInstance();
            cDoc.setDispositionReport(report);
            delete_detail = cDoc.xmlText();
        } catch (RegistryException e) {
            throw e;
        } catch (Exception e) {
            throw new RegistryException(e);
        }
		return delete_detail;
	}

    public DispositionReport execute(DeleteServiceAttribute delete_attribute) throws RegistryException {

        Properties props = new Properties();

        // Tries three property file locations in turn: a relative one, then two absolute paths. An
        // error is raised only when all three fail, and it carries only the last failure's
        // message.
        try {
            props = BootStrap.loadProperties("properties.properties");
        } catch (Exception e1) {
        	try{
        		props = BootStrap
                .loadProperties("/usr/local/wscontext/properties.properties");
        	}catch(Exception e2){
        		try{
        			props = BootStrap
                    .loadProperties("/tmp/wscontext/properties.properties");
        		}catch(Exception e3){
        			throw new RegistryException("Error in loading Property file. "
                             + e3.getMessage());
        		}
        	}
        }
        // Forces the schema type for this request, and fills the generic JDBC URL key from the
        // uddi-specific URL key.
        props.setProperty(
                "cgl.fthpis.schemaType",
                "uddi");
        // Properties rejects a null value, so the driver, uddi URL, user and password keys must
        // all be present in the loaded file, or these calls throw NullPointerException.
        props.setProperty(
                "cgl.fthpis.jdbcDriver",
                props.getProperty("cgl.fthpis.jdbcDriver"));
        props.setProperty(
                "cgl.fthpis.jdbcURL",
                props.getProperty("cgl.fthpis.uddi.jdbcURL"));

        props.setProperty("cgl.fthpis.jdbcUser", props
                .getProperty("cgl.fthpis.jdbcUser"));
        props.setProperty("cgl.fthpis.jdbcPassword", props
                .getProperty("cgl.fthpis.jdbcPassword"));

		DispositionReportDocument pDoc = DispositionReportDocument.Factory
				.newInstance();
		DispositionReport report = pDoc.addNewDispositionReport();


        // The incoming auth info is read without a null check, so a request must carry one. Its
        // publisher ID and token value are copied into the store-level request type.
        AuthInfo authinfo = delete_attribute.getAuthInfo();
        cgl.fthpis.datatype.request.AuthInfo a_info = new cgl.fthpis.datatype.request.AuthInfo();
		a_info.setPublisherID(authinfo.getPublisherID());
		a_info.setValue(authinfo.getValue());
		
		// Copies the key array into the Vector that the store request expects. With no keys the
		// vector is empty, the later loops do nothing, and only the publisher lookup and the
		// commit run.
		String[] att_arr = delete_attribute.getAttributeKeyArray();
		Vector attributeKeyVector = new Vector();
		for(int i=0;i<att_arr.length;i++){
			attributeKeyVector.add(att_arr[i]);
		}
		
		DeleteAttribute deleteatt = new DeleteAttribute();
		deleteatt.setAuthInfo(a_info);
		deleteatt.setAttributeKeyVector(attributeKeyVector);

        org.apache.juddi.datatype.response.DispositionReport dis_report = null;
		try {
			// On a normal return every key has been deleted and committed; any failure reaches the
			// caller as a RegistryException instead.
			dis_report = execute(deleteatt,props);
		} catch (RegistryException ex) {
			throw ex;
		}
        return report;
	}


/**
 * Requires props to hold the connection settings prepared above. The store from the factory is
 * connected with them before the transaction begins.
 */
public org.apache.juddi.datatype.response.DispositionReport execute(DeleteAttribute request, Properties props) throws RegistryException {
        

        String generic = request.getGeneric();
        cgl.fthpis.datatype.request.AuthInfo authInfo = request.getAuthInfo();

        Vector attributeKeyVector = request.getAttributeKeyVector();
		
        FTHPISDataStore dataStore =
            ExtendedUDDIDataStoreFactory.getDataStore();
        dataStore.setConnection(props);

        try {
        	
        	dataStore.beginTrans();
            // The publisher is resolved from the auth token value inside the transaction; a null
            // authInfo passes a null token.
            String publisherID = SavePublisherFunction.getPublisher(
                    authInfo == null ? null : authInfo.getValue(), dataStore).getPublisherID();
        
            String attributeKey = null;

			  // First we see if all keys are valid.
            for (int i = 0; i < attributeKeyVector.size(); i++) {
                attributeKey = (String) attributeKeyVector.elementAt(i);
                log.info("org.apache.juddi.function.DeleteAttributeFunction 1 => attributeKey = "+attributeKey);
                // A key fails if it is null, empty or unknown to the store. Because all keys are
                // checked before any deletion, keys [k1, "", k3] stop on the second one with
                // nothing deleted.
                if (attributeKey == null
                    || attributeKey.length() == 0
                    || !dataStore.isValidAttributeKey(attributeKey)) {
                    throw new InvalidKeyPassedException(attributeKey);
                }
                // only the publisher of the attribute's service may delete it
                if (!dataStore.isServicePublisher(dataStore.fetchAttribute(attributeKey).getServiceKey(), publisherID)) {
                    // Reached when the fetched attribute's service has a different publisher. The
                    // validity check above ensures fetchAttribute is only given a known key.
                    throw new UserMismatchException("attributeKey = " + attributeKey);
                }
            }
            log.info("org.apache.juddi.function.DeleteAttributeFunction 2");
			
            for (int i = 0; i < attributeKeyVector.size(); i++) {
                attributeKey = (String) attributeKeyVector.elementAt(i);
                dataStore.deleteAttribute(attributeKey);
            }


            // Commits only after the whole delete loop, so the deletions are all-or-nothing within
            // this transaction.
            dataStore.commit();

        } catch (InvalidKeyPassedException keyex) {
            // Rollback failures are swallowed so that the original exception, not a rollback
            // error, reaches the caller.
            try {
                dataStore.rollback();
            } catch (Exception ignored) {
            }
            log.warn(keyex.getMessage());
            throw keyex;

        } catch (UserMismatchException umex) {
            try {
                dataStore.rollback();
            } catch (Exception ignored) {
            }
            log.warn(umex.getMessage());
            throw umex;

        } catch (RegistryException regex) {
            // The two narrower catches above must stay before this one, because both are
            // RegistryException subclasses.
            try {
                dataStore.rollback();
            } catch (Exception ignored) {
            }
            log.warn(regex.toString());
            throw regex;

        } catch (java.lang.Exception ex) {
            try {
                dataStore.rollback();
            } catch (Exception ignored) {
            }
            log.warn(ex.toString());
            // Any other exception is logged and wrapped, so callers only ever see
            // RegistryException.
            throw new RegistryException(ex);

        } finally {
			if (dataStore != null) {
                // Releases the store on both success and failure, after the commit or rollback has
                // run.
                dataStore.release();
			}
		}
		
        // Built only after a successful commit. It echoes the request's generic value and the
        // configured operator, and holds a single success result.
        org.apache.juddi.datatype.response.DispositionReport dispRpt = new org.apache.juddi.datatype.response.DispositionReport();

        dispRpt.setGeneric(generic);
        dispRpt.setOperator(Config.getOperator());
        dispRpt.addResult(new Result(Result.E_SUCCESS));
        return dispRpt;

    }





	public static void main(String[] args) throws RegistryException {
		// Manual driver: builds a one-key delete request, obtains an auth token, sends the request
		// as XML through delete_attribute, and parses the XML reply.
		DeleteAttributeFunction delete_att = new DeleteAttributeFunction();
		DeleteServiceAttributeDocument pDoc = DeleteServiceAttributeDocument.Factory
                .newInstance();
        DeleteServiceAttribute dcontext = pDoc.addNewDeleteServiceAttribute();
        String[] id = new String[1];
        id[0] = "85201C8B-A6BF-11DB-90C3-4DBAD4BB1241";
        dcontext.setAttributeKeyArray(id);

        GetAuthTokenDocument tDoc = GetAuthTokenDocument.Factory.newInstance();
		GetAuthToken token = tDoc.addNewGetAuthToken();
		token.setUserID("uddi_user");
		token.setCred("changeIt");
		GetAuthTokenFunction gettoken = new GetAuthTokenFunction();
		AuthInfo authinfo = null;
		try {
			authinfo = gettoken.execute(token);
		} catch (RegistryException ex) {
			ex.printStackTrace();
		}
		dcontext.setAuthInfo(authinfo);
		System.out.println(dcontext.xmlText());
		
        System.out.println(pDoc.xmlText());
		String delete_detail = delete_att.delete_attribute(pDoc.xmlText());
		
        System.out.println(delete_detail);
		
		
		DispositionReportDocument cDoc = null;
		try {
			cDoc = DispositionReportDocument.Factory.parse(delete_detail);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		DispositionReport report = cDoc.getDispositionReport();


	}

}
