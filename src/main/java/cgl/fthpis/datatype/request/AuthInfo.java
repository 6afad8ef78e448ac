package cgl.fthpis.datatype.request;


/**
 * A jUDDI AuthInfo that also names the publisher the token was issued to.
 */
public class AuthInfo extends org.apache.juddi.datatype.request.AuthInfo {

	String publisherID;

	public AuthInfo() {
	}

	public void setPublisherID(String publisherID) {
		this.publisherID = publisherID;
	}

	public String getPublisherID() {
		return publisherID;
	}
}
