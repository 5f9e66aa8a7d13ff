/*
 * Pairs one database's connection settings with an Alias that reads and holds its schema metadata,
 * using the one name for both of the connection's name arguments.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping;

import com.pelbevia.tongintegrator.adaptor.dbmapping.database.Alias;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.util.DBConnection;

/**
 * 数据库别名：连接信息及其元数据(schema列表)
 */
public class DBAlias extends DBConnection {

	private Alias metadata;

	/**
	 * @param name 别名
	 * @param type 数据库类型
	 */
	public DBAlias(String name, String type, String driver, String url, String user, String pwd) {
		super(name, name, type, driver, url, user, pwd);
		// The Alias gets this object as its connection, so its metadata reads use these settings.
		metadata = new Alias(name, this);
	}

	public Alias getMetadata() {
		return metadata;
	}
}
