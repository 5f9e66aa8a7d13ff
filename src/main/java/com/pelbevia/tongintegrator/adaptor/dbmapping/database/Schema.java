/*
 * Holds one schema or catalog name and the tables read for it through JDBC metadata, and turns it
 * into a schema XML element. readFromDB opens its own connection through Alias's helpers and swaps
 * in the new table map only after a successful read. toXmlElement(true) lists whatever was read
 * last, which is nothing if readFromDB has not yet run.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database;

import com.pelbevia.tongintegrator.adaptor.dbmapping.database.util.DBConnection;
import com.pelbevia.tongintegrator.adaptor.dbmapping.database.util.MetadataException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * One schema (or, for MySQL, catalog) of a database and its tables.
 */
public class Schema {

	private String schemaName;

	// true when the database names it as a catalog (MySQL databases)
	private boolean catalog;

	private DBConnection connection;

	// table name -> table type (TABLE/VIEW)
	private Map<String, String> tables = new LinkedHashMap<String, String>();

	public Schema(String schemaName, boolean catalog, DBConnection connection) {
		this.schemaName = schemaName;
		this.catalog = catalog;
		this.connection = connection;
	}

	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * Reads the schema's tables, and its views too when withViews is set.
	 */
	public void readFromDB(boolean withViews) throws MetadataException {
		String[] types = withViews ? new String[] { "TABLE", "VIEW" } : new String[] { "TABLE" };
		Map<String, String> map = new LinkedHashMap<String, String>();
		Connection conn = Alias.open(connection);
		try {
			// The catalog flag decides which argument carries the name; the other is null, which
			// in JDBC means that argument is not used to narrow the search. "%" matches every
			// table name.
			ResultSet rs = conn.getMetaData().getTables(catalog ? schemaName : null, catalog ? null : schemaName, "%", types);
			while (rs.next()) {
				map.put(rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"));
			}
			rs.close();
		} catch (SQLException e) {
			throw new MetadataException("read tables of schema [" + schemaName + "] error", e);
		} finally {
			Alias.close(conn);
		}
		// Replaced only after a full read, so a failure leaves the earlier tables in place.
		tables = map;
	}

	Element toXmlElement(boolean withTables) {
		Element schemaElement = new Element("schema");
		schemaElement.setAttribute("name", schemaName);
		if (withTables) {
			for (Map.Entry<String, String> table : tables.entrySet()) {
				Element tableElement = new Element("table");
				tableElement.setAttribute("name", table.getKey());
				tableElement.setAttribute("type", table.getValue());
				schemaElement.addContent(tableElement);
			}
		}
		return schemaElement;
	}
}
