/*
 * Saves service attributes into the data store set up for the "uddi" schema and returns them with
 * their stored keys. save_attribute parses the request XML and hands it to execute, which turns
 * the XML-bean attributes into the store's attribute vector through UDDIHelper. The transactional
 * execute then checks publisher ownership, deletes replaced entries, saves every attribute and
 * commits. The keys the store assigned are copied back onto the caller's ServiceAttribute objects
 * by position, prefixed with "uuid:", and serialized as a ServiceAttributeDetail document.
 * Database settings come from a properties file loaded on each call, with the JDBC URL taken from
 * the UDDI-specific key.
 */
package cgl.fthpis.function;

import cgl.fthpis.datastore.ExtendedUDDIDataStoreFactory;
import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datatype.AuthInfo;
import cgl.fthpis.datatype.GetAuthToken;
import cgl.fthpis.datatype.GetAuthTokenDocument;
import cgl.fthpis.datatype.Lease;
import cgl.fthpis.datatype.LeaseDocument;
import cgl.fthpis.datatype.SaveServiceAttribute;
import cgl.fthpis.datatype.SaveServiceAttributeDocument;
import cgl.fthpis.datatype.ServiceAttribute;
import cgl.fthpis.datatype.ServiceAttributeDetail;
import cgl.fthpis.datatype.ServiceAttributeDetailDocument;
import cgl.fthpis.datatype.ServiceAttributeDocument;
import cgl.fthpis.datatype.attribute.AttributeBag;
import cgl.fthpis.datatype.request.SaveAttribute;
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

public class SaveAttributeFunction {
	private static Log log = LogFactory
			.getLog(SaveAttributeFunction.class);

	/**
	 * Entry point for XML text. A RegistryException from execute is rethrown unchanged so callers
	 * still see its specific type, while any other failure, such as unparsable XML, is wrapped in
	 * a RegistryException.
	 */
	public String save_attribute(String save_attribute) throws RegistryException {
		String att_detail_xml = "";
		try {
			SaveServiceAttributeDocument poDoc = SaveServiceAttributeDocument.Factory
					.parse(save_attribute);
			ServiceAttributeDetail att_detail = execute(poDoc
					.getSaveServiceAttribute());
			ServiceAttributeDetailDocument cDoc = ServiceAttributeDetailDocument.Factory
					.newInstance();
			cDoc.setServiceAttributeDetail(att_detail);
			att_detail_xml = cDoc.xmlText();
		} catch (RegistryException e) {
			throw e;
		} catch (Exception e) {
			throw new RegistryException(e);
		}
		return att_detail_xml;
	}


	/**
	 * Builds the store request from the XML bean, runs the transactional save, then copies the
	 * resulting keys back onto the request's own attribute array. The request must carry an
	 * AuthInfo, because its publisher ID and value are read without a null check.
	 */
	public ServiceAttributeDetail execute(SaveServiceAttribute save_satt) throws RegistryException {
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
					// Only the failure of the last location tried is reported; the errors from the
					// first two attempts are discarded.
					throw new RegistryException("Error in loading Property file. "
							+ e3.getMessage());
				}
			}
		}

		// Maps the shared settings onto the generic keys the data store reads. The URL comes from
		// the UDDI-specific key, and the other values are stored again under their own names.
		// Properties rejects null values, so each source key must be present or a
		// NullPointerException results.
		props.setProperty("cgl.fthpis.schemaType", "uddi");
		props.setProperty("cgl.fthpis.jdbcDriver", props
				.getProperty("cgl.fthpis.jdbcDriver"));
		props.setProperty("cgl.fthpis.jdbcURL", props
				.getProperty("cgl.fthpis.uddi.jdbcURL"));
		props.setProperty("cgl.fthpis.jdbcUser", props
				.getProperty("cgl.fthpis.jdbcUser"));
		props.setProperty("cgl.fthpis.jdbcPassword", props
				.getProperty("cgl.fthpis.jdbcPassword"));

		ServiceAttributeDetailDocument pDoc = ServiceAttributeDetailDocument.Factory
				.newInstance();
		ServiceAttributeDetail detail = pDoc.addNewServiceAttributeDetail();
		UDDIHelper helper = new UDDIHelper();
		AuthInfo authinfo = save_satt.getAuthInfo();
		cgl.fthpis.datatype.request.AuthInfo a_info = new cgl.fthpis.datatype.request.AuthInfo();
		a_info.setPublisherID(authinfo.getPublisherID());
		a_info.setValue(authinfo.getValue());
		ServiceAttribute[] att_arr = save_satt.getMetadataBagArray();
		System.out.println(att_arr.length);
		// The key copy below pairs results with att_arr by index, so it relies on this vector
		// following the array's order.
		AttributeBag attbag = helper.constructJUDDI_ContextBag(att_arr, authinfo.getPublisherID());
		SaveAttribute saveatt = new SaveAttribute();
		saveatt.setAuthInfo(a_info);
		saveatt.setAttributeVector(attbag.getAttributeVector());
		System.out.println("attbag size " +attbag.getAttributeVector().size());

		AttributeDetail attributeDetail = null;
		try {
			attributeDetail = execute(saveatt, props);
		} catch (RegistryException ex) {
			throw ex;
		}
		// Any failure while copying keys is printed and swallowed, so the caller still gets
		// detail, possibly without its metadata bag set.
		try {
			if (attributeDetail != null) {
				Vector propVector = attributeDetail.getAttributeVector();
				int prop_count = 0;
				if (propVector != null && propVector.size() != 0)
				{
					// Pairs the n-th returned attribute with att_arr[n]. For example, if the store
					// assigned key K to the second attribute, att_arr[1] gets the attribute key
					// "uuid:" + K.
					for (Iterator iter = propVector.iterator(); iter.hasNext();) {
						cgl.fthpis.datatype.attribute.Attribute prop = (cgl.fthpis.datatype.attribute.Attribute) iter
								.next();
						ServiceAttribute serviceAttribute = att_arr[prop_count];
						String attributeKey = prop.getAttributeKey();
						attributeKey = "uuid:" + attributeKey;
						serviceAttribute.setAttributeKey(attributeKey);
						att_arr[prop_count] = serviceAttribute;
						prop_count++;
					}
				}
				// Reached only when the store returned a detail. An empty or null result vector
				// leaves the keys of att_arr untouched, but the array is still set.
				detail.setMetadataBagArray(att_arr);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return detail;
	}

	
	
	/**
	 * Runs inside one transaction on a data store bound to props. The publisher is resolved from
	 * the auth token value, and every attribute's ownership is checked before any write. Each
	 * attribute is then deleted and saved again, or given a fresh key, and the batch is committed.
	 * The returned detail lists the saved attribute objects in request order, with their keys
	 * filled in.
	 */
	public AttributeDetail execute(SaveAttribute request, Properties props)
			throws RegistryException {
		log
				.info("SaveAttributeFunction.execute(RegistryObject regObject)");

		String generic = request.getGeneric();
		cgl.fthpis.datatype.request.AuthInfo authInfo = request.getAuthInfo();
		Vector attributeVector = request.getAttributeVector();

		UUIDGen uuidgen = UUIDGenFactory.getUUIDGen();

		FTHPISDataStore dataStore = ExtendedUDDIDataStoreFactory.getDataStore();
		dataStore.setConnection(props);
		try {
			dataStore.beginTrans();
			// A null AuthInfo is passed on as a null token value. The publisher found for the
			// token is the identity every ownership check below uses.
			String publisherID = SavePublisherFunction.getPublisher(
					authInfo == null ? null : authInfo.getValue(), dataStore).getPublisherID();

			// Checking all keys in a separate first pass means a mismatch on any attribute aborts
			// the whole request before anything is deleted or saved.
			for (int i = 0; i < attributeVector.size(); i++) {
				cgl.fthpis.datatype.attribute.Attribute attribute = (cgl.fthpis.datatype.attribute.Attribute) attributeVector
						.elementAt(i);

				String attributeKey = attribute.getAttributeKey();
				String serviceKey = attribute.getServiceKey();
				
				log.info("attributeKey = "+attributeKey+" serviceKey = "+serviceKey);

				// a stored attribute may be replaced only by the publisher of its service
				if (dataStore.isValidAttributeKey(attributeKey)
						&& !dataStore.isServicePublisher(dataStore.fetchAttribute(attributeKey).getServiceKey(), publisherID)) {
					throw new UserMismatchException("attributeKey = " + attributeKey);
				}
			}

			Vector vec = new Vector();
			for (int i = 0; i < attributeVector.size(); i++) {
				cgl.fthpis.datatype.attribute.Attribute attribute = (cgl.fthpis.datatype.attribute.Attribute) attributeVector
						.elementAt(i);

				String attributeKey = attribute.getAttributeKey();

				// a new attribute gets a fresh key, an existing one replaces its stored entry
				if (attributeKey == null || attributeKey.length() <= 0) {
					attribute.setAttributeKey(uuidgen.uuidgen());
				} else {
					dataStore.deleteAttribute(attributeKey);

				}
				vec.add(attribute);
				// Saving after the delete lets an existing key be reused for the replacement
				// entry.
				dataStore.saveAttribute(attribute);
			}

			// Committing only after the loop makes the batch all-or-nothing; any exception rolls
			// back every delete and save made so far.
			dataStore.commit();

			AttributeDetail detail = new AttributeDetail();
			detail.setGeneric(generic);
			detail.setOperator(Config.getOperator());
			detail.setTruncated(false);
			detail.setAttributeVector(vec);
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
			// Releasing in finally frees the data store on success and on every failure path.
			if (dataStore != null) {
				dataStore.release();
			}
		}
	
	}

	/**
	 * Manual run: builds a request with one attribute under an infinite lease and obtains an auth
	 * token. It saves the request through the XML entry point, then parses the returned detail and
	 * prints each attribute's key and fields.
	 */
	public static void main(String[] args) throws RegistryException {
		SaveAttributeFunction save_attribute = new SaveAttributeFunction();
		SaveServiceAttributeDocument pDoc = SaveServiceAttributeDocument.Factory
				.newInstance();
		SaveServiceAttribute sattribute = pDoc
				.addNewSaveServiceAttribute();
		ServiceAttribute[] sattribute_arr = new ServiceAttribute[1];
		ServiceAttributeDocument aDoc= ServiceAttributeDocument.Factory.newInstance();
		ServiceAttribute att = aDoc.addNewServiceAttribute();
		LeaseDocument ldoc = LeaseDocument.Factory.newInstance();
		Lease context_lease = ldoc.addNewLease();
		context_lease.setIsInfinite(true);
		att.setLease(context_lease);
		att.setServiceKey("serviceKey://");
		att.setName("context name");
		att.setLease(context_lease);
		att.setValue("Hello");
		att.setValueType("text");
		sattribute_arr[0] = att;
		sattribute.setMetadataBagArray(sattribute_arr);

		GetAuthTokenDocument tDoc = GetAuthTokenDocument.Factory.newInstance();
		GetAuthToken token = tDoc.addNewGetAuthToken();
		// User ID and credential for the token request that supplies the AuthInfo below.
		token.setUserID("uddi_user");
		token.setCred("changeIt");

		GetAuthTokenFunction gettoken = new GetAuthTokenFunction();
		AuthInfo authinfo = null;
		try {
			authinfo = gettoken.execute(token);
		} catch (RegistryException ex) {
			ex.printStackTrace();
		}

		sattribute.setAuthInfo(authinfo);
		System.out.println(sattribute.xmlText());

		System.out.println(pDoc.xmlText());

		String att_detail = save_attribute.save_attribute(pDoc
				.xmlText());

		System.out.println(att_detail);

		ServiceAttributeDetailDocument cDoc = null;
		try {
			cDoc = ServiceAttributeDetailDocument.Factory.parse(att_detail);
		} catch (XmlException ex) {
			ex.printStackTrace();
		}
		ServiceAttributeDetail cdetail = cDoc.getServiceAttributeDetail();
		ServiceAttribute[] attribute_arr = cdetail.getMetadataBagArray();
		// Keys printed here carry the "uuid:" prefix added by execute.
		for (int i = 0; i < attribute_arr.length; i++) {
			ServiceAttribute context = attribute_arr[i];

			System.out.println("context key = " + context.getAttributeKey());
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
