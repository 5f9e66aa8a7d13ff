package com.pelbevia.sysdatasync.tools;

import java.sql.Connection;

/**
 * Connection to the system database configured in conf/sysdbpool.properties.
 */
public class DBHelper {

	private static final DBHelper instance = new DBHelper();

	private DBHelper() {
	}

	public static DBHelper getInstance() {
		return instance;
	}

	public Connection getConnection() {
		return DatabaseTools.getConnectionDataBase();
	}

}
