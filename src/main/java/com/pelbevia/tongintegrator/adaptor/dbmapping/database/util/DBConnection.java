/*
 * A mutable holder for one database connection's settings: alias, connection name, JDBC driver
 * class and driver name, URL, user name, password, a connected flag and a default schema. The
 * string fields start as empty strings. The default schema starts as null and goes through trim
 * when set. clone builds the copy through the seven-argument constructor and then copies the
 * connected flag, so the copy's default schema is null.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.util;

/**
 * DBConnection 数据库连接对象<br>
 * 包括jdbc驱动程序、数据库URL、用户信息<br>
 */
public class DBConnection implements Cloneable {

	// 别名(alias,注意不是别名列表alias name list)
	protected String aliasName = "";

	// 数据库连接名称
	protected String databaseName = "";

	// jdbc驱动类
	protected String jdbcDriverClass = "";

	// 数据库URL
	protected String databaseURL = "";

	// 用户名
	protected String userName = "";

	// 用户密码
	protected String password = "";

	// jdbc驱动程序名称
	protected String jdbcDriverName = "";

	/**
	 * Changed only through setConnected or clone; nothing in this class opens or checks a real
	 * connection.
	 */
	protected boolean connected = false;

	/**
	 * 默认user schema
	 */
	protected String defaultSchema = null;

	public DBConnection() {
	}

	/**
	 * The argument order puts the driver name (jdbcName) before the driver class (jdbcDriver).
	 * Callers, clone included, must keep that order or the two fields are swapped.
	 */
	public DBConnection(String aliasName, String connectionName,
			String jdbcName, String jdbcDriver, String jdbcURL,
			String userName, String password) {
		this.aliasName = aliasName;
		this.databaseName = connectionName;
		this.jdbcDriverClass = jdbcDriver;
		this.jdbcDriverName = jdbcName;
		this.databaseURL = jdbcURL;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Same as the seven-argument constructor without the alias, so aliasName keeps its initial
	 * empty string.
	 */
	public DBConnection(String connectionName, String jdbcName,
			String jdbcDriver, String jdbcURL, String userName, String password) {
		this.databaseName = connectionName;
		this.jdbcDriverClass = jdbcDriver;
		this.jdbcDriverName = jdbcName;
		this.databaseURL = jdbcURL;
		this.userName = userName;
		this.password = password;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getJdbcDriverClass() {
		return jdbcDriverClass;
	}

	public void setJdbcDriverClass(String jdbcDriver) {
		this.jdbcDriverClass = jdbcDriver;
	}

	public String getDatabaseURL() {
		return databaseURL;
	}

	public void setDatabaseURL(String jdbcURL) {
		this.databaseURL = jdbcURL;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public Object clone() {
		// The arguments follow the constructor's order, with jdbcDriverName before
		// jdbcDriverClass. The new object shares the same String instances, which cannot change.
		DBConnection dbConn = new DBConnection(aliasName, databaseName,
				jdbcDriverName, jdbcDriverClass, databaseURL, userName,
				password);
		dbConn.setConnected(connected);
		return dbConn;
	}

	public String getJdbcDriverName() {
		return jdbcDriverName;
	}

	public void setJdbcDriverName(String jdbcName) {
		this.jdbcDriverName = jdbcName;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getDefaultSchema() {
		return defaultSchema;
	}

	public void setDefaultSchema(String schema) {
		// Stores the trimmed value, so " dbo " becomes "dbo" and null becomes "". After this call,
		// getDefaultSchema never returns null.
		this.defaultSchema = trim(schema);
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
	
	
	 /**
	   * Check whether the string is null or not. If null then return a zero
	   * length string, else trim the string.
	   *
	   * @param                 strSource     A source string
	   *
	   * @return          String
	   */
	  public static String trim(String strSource)
	  {
		  // A null source gives a zero-length string instead of throwing, which lets
		  // setDefaultSchema accept null.
		  if (strSource == null)
	    {
	      return "";
	    }

	    return strSource.trim();
	}
}
