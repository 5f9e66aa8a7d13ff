/*
 * Describes one business database connection: its type, JDBC driver class, URL, user, password,
 * schema and owning node. It is Serializable, so instances can be written out as Java objects.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;

/**
 * A business database (table datasource).
 */
public class Datasource implements Serializable {

	/**
	 * Changing this value makes instances serialized before the change fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -3404776799363897813L;

	private String id;
	private String name;
	private String dbType;
	private String driver;
	private String url;
	private String dbUser;
	/**
	 * Stored exactly as it is set, because this bean neither encodes nor decodes the password.
	 */
	private String dbPwd;
	private String schemaName;
	private String nodeId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public String getDbUser() {
		return dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPwd() {
		return dbPwd;
	}

	public void setDbPwd(String dbPwd) {
		this.dbPwd = dbPwd;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
}
