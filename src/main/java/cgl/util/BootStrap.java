/*
 * Loads a Properties object once and caches it in a static field, so later calls return the cached
 * object and ignore their file name. A filesystem path is tried first, then a classpath resource
 * of the same name, and an exception is thrown when neither exists.
 */
package cgl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BootStrap 
{
	
	private static Properties singletonProperties = null;

	public static Properties loadProperties(String fileName) throws Exception {
		
		if (singletonProperties == null) {
			if (fileName == null) {
				throw new NullPointerException("File name cannot be null.");
			}
			try {
				File file = new File(fileName);
				if (file.exists()) {
					singletonProperties = new Properties();
					singletonProperties.load(new FileInputStream(file));
					System.out.println("[Debug-1] Properties file loaded!");
					return singletonProperties;
				}
			} catch (IOException ioe) {
				// Do nothing
			} catch (Exception e) {
				throw e;
			}
			
			try {
				// The leading slash makes the name resolve from the classpath root rather than
				// relative to this class's package.
				InputStream is = BootStrap.class.getResourceAsStream("/"+fileName);
				if (is != null) {
					singletonProperties = new Properties();
					singletonProperties.load(is);
					System.out.println("[Debug-2] Properties file loaded!");
				}
			} catch (Exception e) {
				throw e;
			}
			// Reached when neither the file nor the resource was found.
			if (singletonProperties == null) {
				throw new Exception();
			}
		}
		return singletonProperties;
	}
	
	public static void main(String[] args)
	{
		try
		{
			Properties p = loadProperties("wsctx_bootsrap.properties");
			System.out.println(p);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
