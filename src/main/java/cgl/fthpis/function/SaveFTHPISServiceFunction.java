/*
 * Declares a logger, a Properties field left null and a main method with an empty body.
 */
package cgl.fthpis.function;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveFTHPISServiceFunction {
	private static Log log = LogFactory.getLog(SaveFTHPISServiceFunction.class);
	Properties bootstrap = null;

	public static void main(String[] args) {
		
	}
}
