/*
 * Describes one link from a main table to a child table: the key column read from each main row,
 * the child column it must equal, a list that child rows are appended to, and the child table's
 * column list, which is read lazily.
 */
package com.pelbevia.sysdatasync;

import com.pelbevia.sysdatasync.model.TableMetadata;
import com.pelbevia.sysdatasync.tools.DatabaseTableTools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主子表关联：主表mainTable的keyName对应子表childTable的foreignKey。
 * datas collects the child rows read for the main rows.
 */
public class TableRelation {

	private String mainTableName;

	private String keyName;

	private String childTableName;

	private String foreignKeyName;

	/**
	 * Callers get this same list from getDatas() and add to it directly, and nothing here ever
	 * clears it, so reusing one relation for a second read keeps the earlier rows.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();

	private List<TableMetadata> childMetaList;

	public TableRelation(String mainTableName, String keyName, String childTableName, String foreignKeyName) {
		this.mainTableName = mainTableName;
		this.keyName = keyName;
		this.childTableName = childTableName;
		this.foreignKeyName = foreignKeyName;
	}

	public String getKeyName() {
		return keyName;
	}

	public String getChildTableName() {
		return childTableName;
	}

	public String getForeignKeyName() {
		return foreignKeyName;
	}

	public List<Map<String, String>> getDatas() {
		return datas;
	}

	/**
	 * The child table's columns, read once from the database on first use.
	 */
	public List<TableMetadata> getChildMetaList() throws SQLException {
		// A failed read leaves the field null, so the next call queries the database again.
		if (childMetaList == null) {
			try {
				childMetaList = DatabaseTableTools.getTableColumns(childTableName);
			} catch (SQLException e) {
				throw e;
			} catch (Exception e) {
				// Any other exception becomes an SQLException naming both tables.
				throw new SQLException("Read columns of " + childTableName + " (child of " + mainTableName + ") failed.", e);
			}
		}
		return childMetaList;
	}

}
