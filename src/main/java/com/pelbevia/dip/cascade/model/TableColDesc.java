/*
 * Describes one column of a table: its name, type code, length, whether it belongs to the primary
 * key, whether it accepts null, and its comment.
 */
package com.pelbevia.dip.cascade.model;

/**
 * 表字段描述
 */
public class TableColDesc {

	private String name; // 字段名
	/**
	 * Primitive ints and booleans default to 0 and false, so an unset description reads as type 0,
	 * length 0, not a key and not nullable.
	 */
	private int type; // 字段类型
	private int typelen; // 字段长度
	private boolean primarykey; // 是否主键
	private boolean nullable; // 是否可为空
	private String comments; // 注释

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

	public int getTypelen() {
		return typelen;
	}

	public void setTypelen(int typelen) {
		this.typelen = typelen;
	}

	public boolean isPrimarykey() {
		return primarykey;
	}

	public void setPrimarykey(boolean primarykey) {
		this.primarykey = primarykey;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}
}
