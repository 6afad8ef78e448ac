/*
 * Turns an XML context-detail request into an XML context-detail response. get_contextDetail
 * parses the request string and passes its body to execute(GetContextDetail). That method loads
 * the database properties, copies the auth info and attribute keys into a request-layer object,
 * and calls execute(request, props). That overload checks every key inside a data-store
 * transaction before fetching any of them, then commits; on any failure it rolls back, and it
 * always releases the store. The fetched contexts are turned into Attribute entries by
 * WSContextHelper, and the first method then serializes the result back to XML.
 */
package cgl.fthpis.function;

import cgl.fthpis.datastore.FTHPISDataStore;
import cgl.fthpis.datastore.WSContextDataStoreFactory;
import cgl.fthpis.datatype.Attribute;
import cgl.fthpis.datatype.AuthInfo;
import cgl.fthpis.datatype.ContextDetail;
import cgl.fthpis.datatype.ContextDetailDocument;
import cgl.fthpis.datatype.GetAuthToken;
import cgl.fthpis.datatype.GetAuthTokenDocument;
import cgl.fthpis.datatype.GetContextDetail;
import cgl.fthpis.datatype.GetContextDetailDocument;
import cgl.fthpis.datatype.Lease;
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

public class GetContextDetailFunction
{
	private static Log
		log = LogFactory.getLog(GetContextDetailFunction.class);

	/**
	 * XmlException from parsing is rewrapped as RegistryException, so callers only handle the one
	 * checked type that the execute methods also throw.
	 */
	public String get_contextDetail(String g_context) throws RegistryException
	{
		String cntxt_detail = "";
		try
		{
			GetContextDetailDocument poDoc = GetContextDetailDocument.Factory.parse(g_context);
			ContextDetail context_detail = execute(poDoc.getGetContextDetail());

			// A new document is built around the result so that xmlText yields a complete
			// ContextDetail document rather than a bare fragment.
			ContextDetailDocument cDoc = ContextDetailDocument.Factory.newInstance();
			cDoc.setContextDetail(context_detail);
			cntxt_detail = cDoc.xmlText();
		}
		catch(XmlException e)
		{
			throw new RegistryException(e);
		}

		return cntxt_detail;
	}

	public ContextDetail execute(GetContextDetail get_context_detail) throws RegistryException
	{
		//load default properties
		Properties props = new Properties();
		// The property file is tried in three places in turn: the relative name, then the
		// /usr/local path, then the /tmp path. Only when all three fail does the method throw, and
		// the message then carries only the last error.
		try{
			props = BootStrap.loadProperties("properties.properties");
		}catch(Exception e1){
			try{
				props = BootStrap.loadProperties("/usr/local/wscontext/properties.properties");
			}catch(Exception e2){
				try{
					props = BootStrap.loadProperties("/tmp/wscontext/properties.properties");
				}catch(Exception e3){
					throw new RegistryException("Error in loading Property file. " + e3.getMessage());
				}
			}
		}

		props.setProperty("cgl.fthpis.schemaType", "wscontext");
		props.setProperty("cgl.fthpis.jdbcDriver", props.getProperty("cgl.fthpis.jdbcDriver"));
		// The data store reads cgl.fthpis.jdbcURL, so copying the wscontext-specific URL into that
		// key points the connection at the wscontext database.
		props.setProperty("cgl.fthpis.jdbcURL", props.getProperty("cgl.fthpis.wscontext.jdbcURL"));
		props.setProperty("cgl.fthpis.jdbcUser", props.getProperty("cgl.fthpis.jdbcUser"));
		props.setProperty("cgl.fthpis.jdbcPassword", props.getProperty("cgl.fthpis.jdbcPassword"));			


		ContextDetailDocument pDoc = ContextDetailDocument.Factory.newInstance();
		ContextDetail detail = pDoc.addNewContextDetail();

		AuthInfo authinfo = get_context_detail.getAuthInfo();
		// The XMLBeans AuthInfo is copied field by field into the request-layer AuthInfo, which is
		// the type that execute(request, props) takes.
		cgl.fthpis.datatype.request.AuthInfo a_info = new cgl.fthpis.datatype.request.AuthInfo();
		a_info.setPublisherID(authinfo.getPublisherID());
		a_info.setValue(authinfo.getValue());

		String[] att_key_arr = get_context_detail.getAttributeKeyArray();
		Vector key_vector = new Vector();
		// Keys keep their request order and duplicates are not removed, so a key given twice is
		// validated and fetched twice and appears twice in the result.
		for(int i = 0; i < att_key_arr.length; i++)
			key_vector.add(att_key_arr[i]);

		cgl.fthpis.datatype.request.GetContextDetail getContextDetail = new cgl.fthpis.datatype.request.GetContextDetail();
		getContextDetail.setAuthInfo(a_info);
		getContextDetail.setContextKeyVector(key_vector);

		AttributeDetail contextDetail = null;
		// Registry errors from the lookup are not caught here and propagate straight to the
		// caller.
		contextDetail = execute(getContextDetail, props);

		try
		{
			if (contextDetail != null)
			{
				Vector propVector = contextDetail.getContextVector();
				// With an empty key array no contexts are fetched, the vector has size 0, and the
				// returned detail carries no context bag at all.
				if (propVector != null && propVector.size() != 0)
				{
					WSContextHelper helper = new WSContextHelper();
					// A failure while building the bag is caught below and only printed, so the
					// caller still receives detail, in that case without a bag.
					Attribute[] att_arr = helper.construct_ContextBag(propVector);
					detail.setContextBagArray(att_arr);
				}
			}

		}
		catch(Exception ex)
			{ ex.printStackTrace(); }

		return detail;
	}



	/**
	 * execute() method to fetch and send contextDetail information
	 * @param request (GetContextDetail object)
	 * @param props database connection properties
	 * @return The AttributeDetail containing the contextDetail
	 * information.
	 * @exception RegistryException
	 *
	 * Given a list of context keys, retrieves the matching contexts
	 * from the database.
	 */
		public AttributeDetail execute(cgl.fthpis.datatype.request.GetContextDetail request, Properties props)
			throws RegistryException
		{
			String generic       = request.getGeneric();
			Vector keyVector     = request.getContextKeyVector();

			// initialize the database environment and connection to the database
			FTHPISDataStore dataStore = WSContextDataStoreFactory.getDataStore();
			// The connection must be set before beginTrans, and the connection settings come
			// entirely from props.
			dataStore.setConnection(props);
			try
			{
				dataStore.beginTrans();

				// Every key is checked before any fetch, so one null, empty or unknown key aborts
				// the whole request. For example, keys {k1, ""} throw InvalidKeyPassedException on
				// the second key and fetch nothing.
				for (int i=0; i<keyVector.size(); i++)
				{
					String key = (String) keyVector.elementAt(i);
					if ( (key == null) || (key.length() == 0) ||
					    (!dataStore.isValidContextKey(key)) )
						throw new InvalidKeyPassedException(key);
				}

				Vector contextVector      = new Vector();
				// The contexts are added in the same order as the keys, so position i of the
				// result matches key i.
				for (int i=0; i<keyVector.size(); i++)
				{
					String key = (String) keyVector.elementAt(i);
					contextVector.add(dataStore.fetchContext(key));
				}

				dataStore.commit();

				// initialize the actual datatype returned by this method.
				AttributeDetail detail = new AttributeDetail();
				detail.setGeneric(generic);
				detail.setContextVector(contextVector);
				detail.setOperator(Config.getOperator());
				return detail;
			}
			catch(InvalidKeyPassedException keyex)
			{
				// Each handler rolls back and ignores rollback errors, so the original exception
				// is the one the caller sees; exceptions that are not RegistryException are
				// wrapped in one.
				try { dataStore.rollback(); } catch(Exception se){}
				log.warn(keyex.getMessage());
				throw keyex;
			}
			catch(RegistryException regex)
			{
				try { dataStore.rollback(); } catch(Exception se){}
				log.warn(regex.toString());
				throw regex;
			}
			catch(Exception ex)
			{
				try { dataStore.rollback(); } catch(Exception se){}
				log.warn(ex.toString());
				throw new RegistryException(ex);
			}
			finally
			{
				// Runs on success and on failure alike, so the store is released even after commit
				// or rollback.
				if (dataStore != null)
					dataStore.release();
			}
	}

	/** Testing **/
	public static void main(String[] args) throws RegistryException
	{
		GetContextDetailFunction get_contextDetail = new GetContextDetailFunction();
		GetContextDetailDocument pDoc = GetContextDetailDocument.Factory.newInstance();
		GetContextDetail gcontextDetail = pDoc.addNewGetContextDetail();
		String[] arr = new String[1];
		arr[0] = "A843EE10-4508-11DA-AB75-C1DB9A0EE37C";

		GetAuthTokenDocument tDoc = GetAuthTokenDocument.Factory.newInstance();
		GetAuthToken token = tDoc.addNewGetAuthToken();
		token.setUserID("uddi_user");
		token.setCred("changeIt");

		GetAuthTokenFunction gettoken = new GetAuthTokenFunction();
		AuthInfo authinfo = null;
		try
		{
			// If obtaining the token fails, authinfo stays null and the request is still sent with
			// it.
			authinfo = gettoken.execute(token);
		}
		catch(RegistryException ex)
		{
			ex.printStackTrace();
		}

		gcontextDetail.setAuthInfo(authinfo);
		gcontextDetail.setAttributeKeyArray(arr);

		System.out.println(pDoc.xmlText());
		// The request is round-tripped through its XML text, exercising the same string entry
		// point a remote caller uses.
		String context_detail = get_contextDetail.get_contextDetail(pDoc.xmlText());

		ContextDetailDocument cDoc = null;
		try
		{
			cDoc = ContextDetailDocument.Factory.parse(context_detail);

		}
		catch(XmlException ex)
		{
			ex.printStackTrace();
		}

		ContextDetail cdetail = cDoc.getContextDetail();
		Attribute[] attribute_arr = cdetail.getContextBagArray();

		for(int i = 0; i < attribute_arr.length; i++)
		{
			Attribute context = attribute_arr[i];
			System.out.println("context key = " + context.getAttributeKey());
			System.out.println("context => session key = " + context.getSessionKey());
			System.out.println("context => service key = " + context.getServiceKey());
			System.out.println("context => name =        " + context.getName());
			System.out.println("context value = " + context.getValue());
			System.out.println("context version = " + context.getVersion());
			Lease lease = context.getLease();
			// The lease is optional on an attribute, so its infinite flag is printed only when one
			// is present.
			if(lease != null)
				System.out.println("context is infinite = " + lease.getIsInfinite());
		}
	}
}
