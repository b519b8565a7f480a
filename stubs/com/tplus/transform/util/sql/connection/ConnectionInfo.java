// Stand-in for the server runtime's connection settings: one <connection> of a db.xml file.
package com.tplus.transform.util.sql.connection;

import java.io.Serializable;
import java.util.Properties;

@SuppressWarnings("serial")
public class ConnectionInfo implements Serializable {

	String name;
	String driverClass;
	String url;
	String userName;
	String password;
	boolean autoCommit;
	final Properties properties = new Properties();

	public String getName() {
		return name;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public String getURL() {
		return url;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public String getProperty(String property) {
		return properties.getProperty(property);
	}

	public int getIntProperty(String property, int defaultValue) {
		String value = getProperty(property);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public int getPositiveIntProperty(String property, int defaultValue) {
		int value = getIntProperty(property, defaultValue);
		return value < 0 ? defaultValue : value;
	}

	/** The JDBC properties handed to Driver.connect. */
	public Properties getDriverProperties() {
		Properties driverProperties = new Properties();
		if (userName != null) {
			driverProperties.setProperty("user", userName);
		}
		if (password != null) {
			driverProperties.setProperty("password", password);
		}
		return driverProperties;
	}
}
