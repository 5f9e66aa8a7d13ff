/*
 * Stand-in for the CDC service client library (change data capture server reading a
 * database's change log), which can't be had here: the detail of one subscription,
 * its table and the columns subscribed, in order.
 */
package com.pelbevia.ti.cdc.common.subcription.model;

import java.util.ArrayList;
import java.util.List;

public class SubFilterConfig {

	private List<Table> tables = new ArrayList<Table>();

	public List<Table> getTables() {
		return tables;
	}

	public static class Table {
		private String schema;
		private String name;
		private List<Column> columns = new ArrayList<Column>();

		public Table(String schema, String name) {
			this.schema = schema;
			this.name = name;
		}

		public List<Column> getColumns() {
			return columns;
		}

		@Override
		public String toString() {
			return schema + "." + name + columns;
		}
	}

	public static class Column {
		private String name;
		private String type;

		public Column(String name, String type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		@Override
		public String toString() {
			return name + ":" + type;
		}
	}
}
