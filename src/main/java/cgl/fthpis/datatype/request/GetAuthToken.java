/*
 * Adds nothing to jUDDI's GetAuthToken but a type in this package.
 */
package cgl.fthpis.datatype.request;


public class GetAuthToken extends org.apache.juddi.datatype.request.GetAuthToken {

	public GetAuthToken() {
	}
}
