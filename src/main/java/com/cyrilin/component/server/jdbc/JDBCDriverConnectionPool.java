package com.cyrilin.component.server.jdbc;

import java.sql.Driver;
import java.sql.SQLException;

/**
 * Connection pool over the java.sql.Driver that the connection settings name, loaded through the
 * given class loader.
 */
@SuppressWarnings("serial")
public class JDBCDriverConnectionPool extends AbstractJDBCDriverConnectionPool {

	// A class loader does not serialize: after deserialization the driver loads through this
	// class's own loader.
	private transient ClassLoader loader;

	public JDBCDriverConnectionPool(ClassLoader loader) {
		this.loader = loader;
	}

	@Override
	protected void onInit() throws SQLException {
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Driver loadDriver() throws SQLException, InstantiationException, IllegalAccessException {
		try {
			// A null loader, as after deserialization, falls back to this class's loader;
			// initialize=true runs the driver's static initializer before the instance is made.
			return (Driver) Class.forName(connectionInfo.getDriverClass(), true, loader != null ? loader : JDBCDriverConnectionPool.class.getClassLoader()).newInstance();
		} catch (ClassNotFoundException e) {
			// Wrapped so callers see only SQLException; the message keeps the missing class name.
			throw new SQLException("Driver class not found " + e.getMessage(), e);
		}
	}
}
