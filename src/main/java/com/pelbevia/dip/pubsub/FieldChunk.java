/*
 * Holds one column description as plain strings: a name, a type name, six flag values and a dict
 * value. The constructor and setters do no parsing or checks. PubTableStructUtils.parseTableStruct
 * builds one of these per Field element with the nine-argument constructor. It copies each child
 * element's text as it is, so any field may be null when its element is absent. The flags keep
 * whatever text the XML carried rather than becoming booleans.
 */
package com.pelbevia.dip.pubsub;

public class FieldChunk {

	private String name;
	private String typename;

	private String isFilePath;
	private String isAuditField;
	private String isCustomField;
	private String isPk;
	private String isSign;
	private String isTime;
	private String dict;

	public FieldChunk() {
	}

	/**
	 * The parameter order puts isTime before isSign, which is the reverse of the field order.
	 * Positional callers must pass them in this order or the two values swap.
	 */
	public FieldChunk(String name, String typename, String isFilePath, String isAuditField, String isCustomField,
			String isPk, String isTime, String isSign, String dict) {
		this.name = name;
		this.typename = typename;
		this.isFilePath = isFilePath;
		this.isAuditField = isAuditField;
		this.isCustomField = isCustomField;
		this.isPk = isPk;
		this.isTime = isTime;
		this.isSign = isSign;
		this.dict = dict;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public String getIsFilePath() {
		return isFilePath;
	}

	public void setIsFilePath(String isFilePath) {
		this.isFilePath = isFilePath;
	}

	public String getIsAuditField() {
		return isAuditField;
	}

	public void setIsAuditField(String isAuditField) {
		this.isAuditField = isAuditField;
	}

	public String getIsCustomField() {
		return isCustomField;
	}

	public void setIsCustomField(String isCustomField) {
		this.isCustomField = isCustomField;
	}

	public String getIsPk() {
		return isPk;
	}

	public void setIsPk(String isPk) {
		this.isPk = isPk;
	}

	public String getIsSign() {
		return isSign;
	}

	public void setIsSign(String isSign) {
		this.isSign = isSign;
	}

	public String getIsTime() {
		return isTime;
	}

	public void setIsTime(String isTime) {
		this.isTime = isTime;
	}

	public String getDict() {
		return dict;
	}

	public void setDict(String dict) {
		this.dict = dict;
	}
}
