/*
 * Holds the connection settings read from the console's JSON (database type, driver, URL, user,
 * password and schema) without validating any of them.
 */
package com.pelbevia.dip.beans;

/**
 * Database connection sent by the console as JSON.
 */
public class DbMsg {

	private String dbType;
	private String driver;
	private String url;
	/**
	 * Named user and pwd here but dbUser and dbPwd in Datasource, so copying between the two beans
	 * by property name will not match these two fields.
	 */
	private String user;
	private String pwd; // AES加密
	private String schemaName;

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
}
