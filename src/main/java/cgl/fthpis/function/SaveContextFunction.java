/*
 * Saves context entries into the data store set up for the "wscontext" schema and returns them
 * with their stored keys. save_context parses the request XML. execute turns the XML-bean
 * attributes into a context vector through WSContextHelper and adds the request's service and
 * session keys. The transactional execute resolves the publisher, checks ownership, replaces or
 * creates each context and commits. Store keys are copied back onto the caller's Attribute objects
 * by position with a "uuid:" prefix and serialized as a ContextDetail document; settings are
 * loaded from a properties file on every call.
 */
package cgl.fthpis.function;

import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datastore.WSContextDataStoreFactory;
import cgl.fthpis.datatype.Attribute;
import cgl.fthpis.datatype.AttributeDocument;
import cgl.fthpis.datatype.AuthInfo;
import cgl.fthpis.datatype.ContextDetail;
import cgl.fthpis.datatype.ContextDetailDocument;
import cgl.fthpis.datatype.GetAuthToken;
import cgl.fthpis.datatype.GetAuthTokenDocument;
import cgl.fthpis.datatype.Lease;
import cgl.fthpis.datatype.LeaseDocument;
import cgl.fthpis.datatype.SaveContext;
import cgl.fthpis.datatype.SaveContextDocument;
import cgl.fthpis.datatype.attribute.AttributeAccessInfo;
import cgl.fthpis.datatype.attribute.AttributeAccessInfos;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.response.AttributeDetail;
import cgl.sequencer.uuidgen.UUIDGen;
import cgl.sequencer.uuidgen.UUIDGenFactory;
import cgl.util.BootStrap;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.juddi.error.InvalidKeyPassedException;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.error.UserMismatchException;
import org.apache.juddi.util.Config;
import org.apache.xmlbeans.XmlException;

public class SaveContextFunction {
	private static Log log = LogFactory
			.getLog(SaveContextFunction.class);

	public void test() {

	}

	/**
	 * Only XML parse errors are wrapped here. A RegistryException from execute, and any runtime
	 * exception, propagate unchanged.
	 */
	public String save_context(String save_context) throws RegistryException {
		String cntxt_detail = "";
		try {
			SaveContextDocument poDoc = SaveContextDocument.Factory
					.parse(save_context);
			ContextDetail context_detail = execute(poDoc.getSaveContext());
			ContextDetailDocument cDoc = ContextDetailDocument.Factory
					.newInstance();
			cDoc.setContextDetail(context_detail);
			cntxt_detail = cDoc.xmlText();
		} catch (XmlException e) {
			throw new RegistryException(e);
		}
		return cntxt_detail;
	}


	/**
	 * Same flow as the attribute save, but the service and session keys of the whole request are
	 * passed along with the context vector. AuthInfo must be present on the request, because its
	 * fields are read directly.
	 */
	public ContextDetail execute(SaveContext save_context) throws RegistryException {
		Properties props = new Properties();
		// try the working directory first, then the fixed install locations
		try {
			props = BootStrap.loadProperties("properties.properties");
		} catch (Exception e1) {
			try {
				props = BootStrap.loadProperties("/usr/local/wscontext/properties.properties");
			} catch (Exception e2) {
				try {
					props = BootStrap.loadProperties("/tmp/wscontext/properties.properties");
				} catch (Exception e3) {
					// Reports only the failure of the last location tried.
					throw new RegistryException("Error in loading Property file. "
							+ e3.getMessage());
				}
			}
		}

		// The data store reads the generic keys. The URL is taken from the WS-Context entry, and
		// the other values are stored again under their own names, which Properties requires to be
		// non-null.
		props.setProperty("cgl.fthpis.schemaType", "wscontext");
		props.setProperty("cgl.fthpis.jdbcDriver", props
				.getProperty("cgl.fthpis.jdbcDriver"));
		props.setProperty("cgl.fthpis.jdbcURL", props
				.getProperty("cgl.fthpis.wscontext.jdbcURL"));
		props.setProperty("cgl.fthpis.jdbcUser", props
				.getProperty("cgl.fthpis.jdbcUser"));
		props.setProperty("cgl.fthpis.jdbcPassword", props
				.getProperty("cgl.fthpis.jdbcPassword"));

		ContextDetailDocument pDoc = ContextDetailDocument.Factory
				.newInstance();
		ContextDetail detail = pDoc.addNewContextDetail();
		WSContextHelper helper = new WSContextHelper();
		AuthInfo authinfo = save_context.getAuthInfo();
		cgl.fthpis.datatype.request.AuthInfo a_info = new cgl.fthpis.datatype.request.AuthInfo();
		a_info.setPublisherID(authinfo.getPublisherID());
		a_info.setValue(authinfo.getValue());
		Attribute[] att_arr = save_context.getContextBagArray();
		AttributeBag attbag = helper.constructJUDDI_ContextBag(att_arr,
				authinfo.getPublisherID());
		cgl.fthpis.datatype.request.SaveContext savecontext = new cgl.fthpis.datatype.request.SaveContext();
		savecontext.setAuthInfo(a_info);
		savecontext.setContextVector(attbag.getAttributeVector());
		savecontext.setServiceKey(save_context.getServiceKey());
		savecontext.setSessionKey(save_context.getSessionKey());
		AttributeDetail contextDetail = null;
		contextDetail = execute(savecontext, props);
		try {
			if (contextDetail != null) {
				// The vector holds the contexts execute saved, in request order, so result n
				// corresponds to att_arr[n]. For example, a fresh key K on the first context
				// becomes "uuid:" + K on att_arr[0].
				Vector propVector = contextDetail.getContextVector();
				int prop_count = 0;
				if (propVector != null && propVector.size() != 0) {
					for (Iterator iter = propVector.iterator(); iter.hasNext();) {
						cgl.fthpis.datatype.attribute.Attribute prop = (cgl.fthpis.datatype.attribute.Attribute) iter
								.next();
						Attribute context = att_arr[prop_count];
						String contextKey = prop.getAttributeKey();
						contextKey = "uuid:" + contextKey;
						context.setAttributeKey(contextKey);
						att_arr[prop_count] = context;
						prop_count++;
					}
				}
				detail.setContextBagArray(att_arr);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return detail;
	}

	/**
	 * Saves every context in one transaction on the WS-Context store, with the publisher resolved
	 * from the token. Each entry is checked, replaced or given a fresh key, and stamped with that
	 * publisher as its access group. It is then saved before the commit. The returned detail
	 * carries the same vector, with keys filled in.
	 */
	public AttributeDetail execute(
			cgl.fthpis.datatype.request.SaveContext request,
			Properties props) throws RegistryException {
		log
				.info("SaveContextFunction.execute(RegistryObject regObject)");

		String generic = request.getGeneric();
		Vector contextVector = request.getContextVector();

		UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();

		cgl.fthpis.datatype.request.AuthInfo authInfo = request.getAuthInfo();

		FTHPISDataStore dataStore = WSContextDataStoreFactory
				.getDataStore();
		dataStore.setConnection(props);
		try {
			dataStore.beginTrans();
			String publisherID = SavePublisherFunction.getPublisher(
					authInfo == null ? null : authInfo.getValue(), dataStore).getPublisherID();

			// Ownership is checked per entry inside this loop, so a mismatch on a later context
			// can follow the deletes of earlier ones; the rollback in the handlers below undoes
			// them.
			for (int i = 0; i < contextVector.size(); i++) {
				cgl.fthpis.datatype.attribute.Attribute context = (cgl.fthpis.datatype.attribute.Attribute) contextVector
						.elementAt(i);

				String contextKey = context.getAttributeKey();
				log.info("SAVE CONTEXT FUNCTION => contextKey = " + contextKey);

				// an existing context replaces its stored entry, a new one gets a fresh key
				if (contextKey != null && contextKey.length() > 0) {
					if (dataStore.isValidContextKey(contextKey) && !dataStore.isContextPublisher(contextKey, publisherID)) {
						throw new UserMismatchException("contextKey = " + contextKey);
					}
					// A key that is not valid in the store passes the check and is still deleted
					// and then saved, so a caller-supplied key can create a new entry under that
					// key.
					dataStore.deleteContext(contextKey);
				} else {
					context.setAttributeKey(uuidgen.uuidgen());
				}
				
				// the publisher of the token is stored as the context's publisher
				AttributeAccessInfo publishers = new AttributeAccessInfo();
				publishers.addPublisherIDVector(publisherID);
				AttributeAccessInfos accessInfos = new AttributeAccessInfos();
				accessInfos.setGroupAttributeAccessInfo(publishers);
				context.setAttributeAccessRightInfos(accessInfos);
				dataStore.saveContext(context);
			}

			// Nothing is committed unless every context was saved.
			dataStore.commit();

			AttributeDetail detail = new AttributeDetail();
			detail.setGeneric(generic);
			detail.setOperator(Config.getOperator());
			detail.setTruncated(false);
			detail.setContextVector(contextVector);
			return detail;
		} catch (InvalidKeyPassedException ikpex) {
			try {
				dataStore.rollback();
			} catch (Exception e) {
			}
			log.warn(ikpex.toString());
			throw ikpex;
		} catch (UserMismatchException umex) {
			try {
				dataStore.rollback();
			} catch (Exception e) {
			}
			log.warn(umex.toString());
			throw umex;
		} catch (RegistryException regex) {
			try {
				dataStore.rollback();
			} catch (Exception e) {
			}
			log.warn(regex.toString());
			throw regex;
		} catch (Exception ex) {
			try {
				dataStore.rollback();
			} catch (Exception e) {
			}
			log.warn(ex.toString());
			throw new RegistryException(ex);
		} finally {
			// The data store is released on success and on every failure path.
			if (dataStore != null) {
				dataStore.release();
			}
		}
	
	}

	/**
	 * Manual run: builds one versioned context with service and session keys and an infinite
	 * lease, and obtains an auth token. It saves the context through the XML entry point and
	 * prints every returned context.
	 */
	public static void main(String[] args) throws RegistryException {
		SaveContextFunction save_context = new SaveContextFunction();
		SaveContextDocument pDoc = SaveContextDocument.Factory.newInstance();
		SaveContext scontext = pDoc.addNewSaveContext();
		Attribute[] context_arr = new Attribute[1];
		AttributeDocument aDoc= AttributeDocument.Factory.newInstance();
		Attribute context = aDoc.addNewAttribute();
		LeaseDocument ldoc = LeaseDocument.Factory.newInstance();
		Lease context_lease = ldoc.addNewLease();
		context_lease.setIsInfinite(true);
		context.setLease(context_lease);
		context.setServiceKey("serviceKey://");
		context.setSessionKey("sessionKey://");
		context.setName("context name");
		context.setLease(context_lease);
		context.setValue("Hello");
		context.setVersion("0001");
		context_arr[0] = context;
		scontext.setContextBagArray(context_arr);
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

		scontext.setAuthInfo(authinfo);
		System.out.println(scontext.xmlText());

		System.out.println(pDoc.xmlText());

		String context_detail = save_context.save_context(pDoc
				.xmlText());

		ContextDetailDocument cDoc = null;
		try {
			cDoc = ContextDetailDocument.Factory.parse(context_detail);
		} catch (XmlException ex) {
			ex.printStackTrace();
		}
		ContextDetail cdetail = cDoc.getContextDetail();
		Attribute[] attribute_arr = cdetail.getContextBagArray();
		// Returned keys carry the "uuid:" prefix added by execute.
		for (int i = 0; i < attribute_arr.length; i++) {
			context = attribute_arr[i];

			System.out.println("context key = " + context.getAttributeKey());
			System.out.println("context => session key = "
					+ context.getSessionKey());
			System.out.println("context => service key = "
					+ context.getServiceKey());
			System.out.println("context => name =        " + context.getName());
			System.out.println("context value = " + context.getValue());
			System.out.println("context version = " + context.getVersion());
			Lease lease = context.getLease();
			if (lease != null) {
				System.out.println("context is infinite = "
						+ lease.getIsInfinite());
			
			}
		}
	}
}
