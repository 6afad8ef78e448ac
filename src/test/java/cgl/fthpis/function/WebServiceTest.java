/*
 * Starts one Axis SimpleAxisServer on a free port for the whole class, then drives its services
 * with hand-built SOAP posts from call. The token test feeds the returned AuthInfo straight into a
 * save of two context entries and checks the keys issued. The fault test relies on call's status
 * assertion turning an HTTP 500 into an AssertionError. The WSDL test fetches each service's
 * description. The static server and port are shared by every test and are set by startHost before
 * any test runs.
 */
package cgl.fthpis.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cgl.fthpis.datatype.Attribute;
import cgl.fthpis.datatype.AuthInfo;
import cgl.fthpis.datatype.AuthInfoDocument;
import cgl.fthpis.datatype.ContextDetailDocument;
import cgl.fthpis.datatype.GetAuthTokenDocument;
import cgl.fthpis.datatype.SaveContext;
import cgl.fthpis.datatype.SaveContextDocument;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML operations served by the Axis host of server-config.wsdd, called over SOAP.
 */
public class WebServiceTest {

	static SimpleAxisServer server;
	static int port;

	@BeforeClass
	public static void startHost() throws Exception {
		server = new SimpleAxisServer();
		// Port 0 lets the OS pick a free port; it is read back before the socket goes to the
		// server so call and the WSDL test can build their URLs.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		server.setServerSocket(socket);
		server.start(true);
	}

	@AfterClass
	public static void stopHost() {
		server.stop();
	}

	@Test
	public void tokenThenSaveContextOverSoap() throws Exception {
		GetAuthTokenDocument tokenDoc = GetAuthTokenDocument.Factory.newInstance();
		tokenDoc.addNewGetAuthToken().setUserID("uddi_user");
		tokenDoc.getGetAuthToken().setCred("changeIt");
		AuthInfo authInfo = AuthInfoDocument.Factory.parse(
				call("GetAuthTokenFunction", "get_authToken", tokenDoc.xmlText())).getAuthInfo();
		assertEquals("uddi_user", authInfo.getPublisherID());
		assertTrue(authInfo.getValue().startsWith("authToken:"));

		SaveContextDocument saveDoc = SaveContextDocument.Factory.newInstance();
		SaveContext save = saveDoc.addNewSaveContext();
		// The save is authorised with the token just issued, so this test needs the token call to
		// succeed first.
		save.setAuthInfo(authInfo);
		for (String name : new String[] {"ws-a", "ws-b"}) {
			Attribute context = save.addNewContextBag();
			context.setName(name);
			context.setValue("value of " + name);
			context.setVersion("1");
		}
		Attribute[] saved = ContextDetailDocument.Factory.parse(
				call("SaveContextFunction", "save_context", saveDoc.xmlText())).getContextDetail().getContextBagArray();
		assertEquals(2, saved.length);
		for (Attribute context : saved) {
			// A key is "uuid:" plus 36 uppercase hex digits and dashes, the length of a standard
			// UUID such as 8-4-4-4-12 grouping.
			assertTrue(context.getAttributeKey().matches("uuid:[0-9A-F-]{36}"));
		}
	}

	@Test
	public void unknownUserGetsAFaultOverSoap() throws Exception {
		GetAuthTokenDocument tokenDoc = GetAuthTokenDocument.Factory.newInstance();
		tokenDoc.addNewGetAuthToken().setUserID("no_such_user");
		tokenDoc.getGetAuthToken().setCred("changeIt");
		// call asserts status 200 before reading the reply, so a SOAP fault answered with 500
		// fails there, and JUnit's message reads "expected:<200> but was:<500>".
		AssertionError status = assertThrows(AssertionError.class,
				() -> call("GetAuthTokenFunction", "get_authToken", tokenDoc.xmlText()));
		assertTrue(status.getMessage(), status.getMessage().contains("but was:<500>"));
	}

	@Test
	public void wsdlListsEachOperation() throws Exception {
		// Each pair is a service path and the operation name its WSDL must list.
		String[][] services = {{"GetAuthTokenFunction", "get_authToken"}, {"SaveContextFunction", "save_context"},
				{"GetContextDetailFunction", "get_contextDetail"}, {"DeleteContextFunction", "delete_context"},
				{"SaveAttributeFunction", "save_attribute"}, {"GetAttributeDetailFunction", "get_attributeDetail"},
				{"DeleteAttributeFunction", "delete_attribute"}};
		for (String[] service : services) {
			HttpURLConnection http = (HttpURLConnection) new URL(
					"http://localhost:" + port + "/axis/services/" + service[0] + "?wsdl").openConnection();
			try (InputStream in = http.getInputStream()) {
				String wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(service[0], wsdl.contains("<wsdl:operation name=\"" + service[1] + "\""));
			}
		}
	}

	/** Posts an RPC call whose one argument is the XML document, and returns the document answered. */
	static String call(String service, String operation, String xml) throws Exception {
		// Escaping sends the document as the text of arg rather than as child elements, so the
		// operation receives one string; "&" is replaced first so the entities added after it are
		// not escaped again, e.g. "<a>" becomes "&lt;a&gt;".
		String escaped = xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><"
				+ operation + "><arg>" + escaped + "</arg></" + operation + "></soapenv:Body></soapenv:Envelope>";
		HttpURLConnection http = (HttpURLConnection) new URL(
				"http://localhost:" + port + "/axis/services/" + service).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		http.setRequestProperty("SOAPAction", "\"\"");
		try (OutputStream out = http.getOutputStream()) {
			out.write(envelope.getBytes(StandardCharsets.UTF_8));
		}
		// Checked before getInputStream, which throws on an error status, so a fault gives a
		// readable assertion instead of an IOException.
		assertEquals(200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// The answer sits in an element named after the operation plus "Return", e.g.
			// get_authTokenReturn; its text is the returned XML, unescaped by the parser, ready
			// for a Factory to parse.
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()))
					.getElementsByTagName(operation + "Return").item(0).getTextContent();
		}
	}
}
