/*
 * Reads the schema list of one database through JDBC metadata and writes it into a JDOM document
 * as an alias element. readFromDB opens a fresh connection from the DBConnection settings, lists
 * schemas (or catalogs when no schemas come back) and replaces schemaList only after the read
 * succeeds. addToXmlDoc then writes one schema element per entry; tables appear only if each
 * Schema has read them beforehand. The static open and close helpers are also used by Schema.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database;

import com.pelbevia.tongintegrator.adaptor.dbmapping.database.util.DBConnection;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.util.MetadataException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metadata of one database alias: its schemas, read through JDBC metadata, and their XML form.
 */
public class Alias {

	private static final Logger logger = LoggerFactory.getLogger(Alias.class);

	private String aliasName;

	private DBConnection connection;

	private List<Schema> schemaList = new ArrayList<Schema>();

	/**
	 * Without a connection, the schema list can only come from setSchemaList.
	 */
	public Alias(String aliasName) {
		this.aliasName = aliasName;
	}

	public Alias(String aliasName, DBConnection connection) {
		this.aliasName = aliasName;
		this.connection = connection;
	}

	/**
	 * Reads the schema names. A database that lists no schemas (MySQL) gives its catalogs
	 * instead.
	 */
	public void readFromDB() throws MetadataException {
		// Filled into a local list, so a failed read keeps the previous schemaList.
		List<Schema> list = new ArrayList<Schema>();
		Connection conn = open(connection);
		try {
			DatabaseMetaData md = conn.getMetaData();
			ResultSet rs = md.getSchemas();
			while (rs.next()) {
				list.add(new Schema(rs.getString("TABLE_SCHEM"), false, connection));
			}
			rs.close();
			// No schemas came back, so catalogs are read instead; the true flag makes each Schema
			// pass its name as the catalog when it reads tables.
			if (list.isEmpty()) {
				rs = md.getCatalogs();
				while (rs.next()) {
					list.add(new Schema(rs.getString("TABLE_CAT"), true, connection));
				}
				rs.close();
			}
		} catch (SQLException e) {
			throw new MetadataException("read schemas of [" + connection.getDatabaseURL() + "] error", e);
		} finally {
			// Runs on success and on the MetadataException path, so a connection is never left
			// open by this method.
			close(conn);
		}
		schemaList = list;
	}

	public List<Schema> getSchemaList() {
		return schemaList;
	}

	public void setSchemaList(List<Schema> schemaList) {
		this.schemaList = schemaList;
	}

	/**
	 * Adds &lt;alias name&gt; with one &lt;schema name&gt; per schema under parent; level 1 or more
	 * also writes the tables read for each schema.
	 */
	public void addToXmlDoc(Document doc, Element parent, int level) {
		Element aliasElement = new Element("alias");
		aliasElement.setAttribute("name", aliasName);
		for (Schema schema : schemaList) {
			// level is reduced to a flag: 0 gives bare schema elements, and 1 or 2 both add each
			// schema's tables.
			aliasElement.addContent(schema.toXmlElement(level > 0));
		}
		parent.addContent(aliasElement);
	}

	/**
	 * Any failure, from a missing driver class to a refused login, is wrapped in a
	 * MetadataException that names the URL.
	 */
	static Connection open(DBConnection dbConn) throws MetadataException {
		try {
			Class.forName(dbConn.getJdbcDriverClass());
			return DriverManager.getConnection(dbConn.getDatabaseURL(), dbConn.getUserName(), dbConn.getPassword());
		} catch (Exception e) {
			throw new MetadataException("connect to [" + dbConn.getDatabaseURL() + "] error", e);
		}
	}

	/**
	 * Close errors are only logged, so they cannot hide a result already read or an exception
	 * already thrown.
	 */
	static void close(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			logger.error("close connection error:", e);
		}
	}
}
