package cgl.util.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.juddi.datastore.jdbc.Database;
import org.apache.juddi.util.Config;

/**
 * Hands out JDBC connections. Loading this class hands jUDDI's settings
 * (juddi.properties on the classpath) to jUDDI's Config, which jUDDI's own
 * store, its authenticator and Config.getOperator() read.
 */
public class ConnectionManager {

	static {
		InputStream is = ConnectionManager.class.getResourceAsStream("/juddi.properties");
		if (is != null) {
			try {
				Properties juddiProps = new Properties();
				juddiProps.load(is);
				Config.addProperties(juddiProps);
			} catch (IOException e) {
				throw new ExceptionInInitializerError(e);
			}
		}
	}

	/**
	 * Connects with jUDDI's settings: juddi.jdbcDriver, juddi.jdbcUrl,
	 * juddi.jdbcUsername and juddi.jdbcPassword.
	 */
	public static Connection aquireConnection() throws SQLException {
		return Database.aquireConnection();
	}

	/**
	 * Connects with the cgl.fthpis.jdbcDriver, cgl.fthpis.jdbcURL,
	 * cgl.fthpis.jdbcUser and cgl.fthpis.jdbcPassword properties.
	 */
	public static Connection aquireConnection(Properties props) throws SQLException {
		String driver = props.getProperty("cgl.fthpis.jdbcDriver");
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new SQLException("Could not locate JDBC Driver '" + driver + "' in classpath: " + e.getMessage());
		}
		return DriverManager.getConnection(props.getProperty("cgl.fthpis.jdbcURL"),
				props.getProperty("cgl.fthpis.jdbcUser"), props.getProperty("cgl.fthpis.jdbcPassword"));
	}
}
