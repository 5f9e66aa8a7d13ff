/*
 * Holds one column's description taken from JDBC result-set metadata: the column name, its
 * java.sql.Types code, whether it is in the primary key, and its display size.
 * DatabaseTableTools.getTableColumns builds one per column, in result-set order.
 */
package com.pelbevia.datasync.model;

/**
 * 表字段元数据：字段名、java.sql.Types类型、是否主键、显示长度
 */
public class TableMetadata {

	private String name;

	private int type;

	/**
	 * Boxed, so it stays null after the no-argument constructor, while getTableColumns always
	 * passes true or false.
	 */
	private Boolean key;

	private int size;

	public TableMetadata() {

	}

	public TableMetadata(String name, int type, Boolean key, int size) {
		this.name = name;
		this.type = type;
		this.key = key;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Boolean getKey() {
		return key;
	}

	public void setKey(Boolean key) {
		this.key = key;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return "TableMetadata [name=" + name + ", type=" + type + ", key=" + key + ", size=" + size + "]";
	}

}
