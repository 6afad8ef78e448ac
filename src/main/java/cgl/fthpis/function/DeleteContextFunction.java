/*
 * Deletes stored contexts for an authenticated publisher, using the store from
 * WSContextDataStoreFactory. XML text is parsed into a request, and its keys and auth info are
 * moved into a store-level request. That request goes to an execute that checks each key and the
 * publisher's ownership of each context, deletes them and commits, all in one transaction with
 * rollback on failure. A success disposition report is returned as XML.
 */
package cgl.fthpis.function;

import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datastore.WSContextDataStoreFactory;
import cgl.fthpis.datatype.AuthInfo;
import cgl.fthpis.datatype.DeleteContext;
import cgl.fthpis.datatype.DeleteContextDocument;
import cgl.fthpis.datatype.DispositionReport;
import cgl.fthpis.datatype.DispositionReportDocument;
import cgl.fthpis.datatype.GetAuthToken;
import cgl.fthpis.datatype.GetAuthTokenDocument;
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
import org.apache.xmlbeans.XmlException;

public class DeleteContextFunction {
	
    private static Log log =
        LogFactory.getLog(DeleteContextFunction.class);

	/**
	 * Only the XmlException from parsing is wrapped here. A RegistryException from execute passes
	 * through, and unchecked exceptions escape unwrapped.
	 */
	public String delete_context(String delete_context) throws RegistryException {
		String delete_detail = "";
		try {
            DeleteContextDocument poDoc = DeleteContextDocument.Factory
                    .parse(delete_context);
            DispositionReport report = execute(poDoc.getDeleteContext());
            DispositionReportDocument cDoc = DispositionReportDocument.Factory
                    .newInstance();
            cDoc.setDispositionReport(report);
            delete_detail = cDoc.xmlText();
        } catch (XmlException e) {
            throw new RegistryException(e);
        }
		return delete_detail;
	}

    public DispositionReport execute(DeleteContext delete_context) throws RegistryException {

        Properties props = new Properties();

        // Looks for the property file at a relative path first, then at two absolute paths. Only
        // the third failure raises an error, and it carries only that failure's message.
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
        // Forces the wscontext schema type, and fills the generic JDBC URL key from the
        // wscontext-specific URL key.
        props.setProperty(
                "cgl.fthpis.schemaType",
                "wscontext");
        // Properties rejects null values, so the driver, wscontext URL, user and password keys
        // must exist in the loaded file, or these calls throw NullPointerException.
        props.setProperty(
                "cgl.fthpis.jdbcDriver",
                props.getProperty("cgl.fthpis.jdbcDriver"));
        props.setProperty(
                "cgl.fthpis.jdbcURL",
                props.getProperty("cgl.fthpis.wscontext.jdbcURL"));

        props.setProperty("cgl.fthpis.jdbcUser", props
                .getProperty("cgl.fthpis.jdbcUser"));
        props.setProperty("cgl.fthpis.jdbcPassword", props
                .getProperty("cgl.fthpis.jdbcPassword"));

		DispositionReportDocument pDoc = DispositionReportDocument.Factory
				.newInstance();
		DispositionReport report = pDoc.addNewDispositionReport();

        WSContextHelper helper =
            new WSContextHelper();

        // Auth info is dereferenced without a null check, so the request must carry one. Its
        // publisher ID and token value are copied into the store-level type.
        AuthInfo authinfo = delete_context.getAuthInfo();
        cgl.fthpis.datatype.request.AuthInfo a_info = new cgl.fthpis.datatype.request.AuthInfo();
		a_info.setPublisherID(authinfo.getPublisherID());
		a_info.setValue(authinfo.getValue());
		
		// The request's attribute key array supplies the context keys. An empty array leaves the
		// vector empty, so both loops below are skipped and only the publisher lookup and the
		// commit run.
		String[] att_arr = delete_context.getAttributeKeyArray();
		Vector contextKeyVector = new Vector();
		for(int i=0;i<att_arr.length;i++){
			contextKeyVector.add(att_arr[i]);
		}
		
		cgl.fthpis.datatype.request.DeleteContext deletecontext = new cgl.fthpis.datatype.request.DeleteContext();
		deletecontext.setAuthInfo(a_info);
		deletecontext.setContextKeyVector(contextKeyVector);

        org.apache.juddi.datatype.response.DispositionReport dis_report = null;
		// A normal return means every listed context was deleted and committed; failures arrive as
		// RegistryException.
		dis_report = execute(deletecontext,props);
        return report;
	}


/**
 * Requires props to carry the connection settings; the factory's store is connected with them
 * before the transaction starts.
 */
public org.apache.juddi.datatype.response.DispositionReport execute(cgl.fthpis.datatype.request.DeleteContext request, Properties props) throws RegistryException {
        

        String generic = request.getGeneric();
        cgl.fthpis.datatype.request.AuthInfo authInfo = request.getAuthInfo();

        Vector contextKeyVector = request.getContextKeyVector();
		
        FTHPISDataStore dataStore =
        		WSContextDataStoreFactory.getDataStore();
        dataStore.setConnection(props);

        try {
        	
        	dataStore.beginTrans();
            // Resolves the publisher from the token value inside the transaction; a null authInfo
            // passes a null token.
            String publisherID = SavePublisherFunction.getPublisher(
                    authInfo == null ? null : authInfo.getValue(), dataStore).getPublisherID();
        
            String contextKey = null;

            for (int i = 0; i < contextKeyVector.size(); i++) {
                contextKey = (String) contextKeyVector.elementAt(i);
                log.info("org.apache.juddi.function.DeleteContextFunction 1 => contextKey = "+contextKey);
                // Only null or empty keys are rejected here, with no separate existence check. For
                // keys [c1, "", c3], the loop stops at the second key and nothing is deleted,
                // because deletion waits until every key has passed.
                if (contextKey == null
                    || contextKey.length() == 0 ) {
                    throw new InvalidKeyPassedException(contextKey);
                }
                // Ownership is checked on the context key directly, not through any related
                // service.
                if (!dataStore.isContextPublisher(contextKey, publisherID)) {
                    throw new UserMismatchException("contextKey = " + contextKey);
                }
            }
            log.info("org.apache.juddi.function.DeleteContextFunction 2");
			
            for (int i = 0; i < contextKeyVector.size(); i++) {
                contextKey = (String) contextKeyVector.elementAt(i);
                dataStore.deleteContext(contextKey);
            }

            // Commits once after all deletions, so either every listed context goes or none does.
            dataStore.commit();

        } catch (InvalidKeyPassedException keyex) {
            // Any rollback failure is ignored so that the original exception is the one rethrown.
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
            // Must follow the two narrower catches, because both of those exceptions are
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
            // Other exceptions are logged and wrapped, so callers only ever see RegistryException.
            throw new RegistryException(ex);

        } finally {
			if (dataStore != null) {
                // Releases the store whether the transaction committed or rolled back.
                dataStore.release();
			}
		}
		
        // Reached only after a commit. It carries the request's generic value, the configured
        // operator and one success result.
        org.apache.juddi.datatype.response.DispositionReport dispRpt = new org.apache.juddi.datatype.response.DispositionReport();

        dispRpt.setGeneric(generic);
        dispRpt.setOperator(Config.getOperator());
        dispRpt.addResult(new Result(Result.E_SUCCESS));
        return dispRpt;

    }




	public static void main(String[] args) throws RegistryException {
		// Manual driver: builds a one-key delete request, fetches an auth token, sends the XML
		// through delete_context, and parses the XML reply.
		DeleteContextFunction delete_context = new DeleteContextFunction();
		DeleteContextDocument pDoc = DeleteContextDocument.Factory
                .newInstance();
        DeleteContext dcontext = pDoc.addNewDeleteContext();
        String[] id = new String[1];
        id[0] = "4DB75A22-A6B3-11DB-8B0B-290629F4E285";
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
		String delete_detail = delete_context.delete_context(pDoc.xmlText());
		DispositionReportDocument cDoc = null;
		try {
			cDoc = DispositionReportDocument.Factory.parse(delete_detail);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		DispositionReport report = cDoc.getDispositionReport();


	}

}
