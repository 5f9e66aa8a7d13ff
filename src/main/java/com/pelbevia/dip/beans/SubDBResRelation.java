/*
 * Holds one relation row attached to a sub-database resource table: an id, two relation parts, an
 * operator, a record state, a remark and the id of the table that owns the row. It only stores
 * values through getters and setters.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;

public class SubDBResRelation implements Serializable {

	/**
	 * A fixed explicit id, so serialized data stays compatible only while the class keeps fields
	 * that match on both sides.
	 */
	private static final long serialVersionUID = 1701834163201407997L;
	
	private String id;
	private String relConPart1;
	private String relConPart2;
	private String operator;
	/**
	 * An int that defaults to 0 when setRecordState is never called.
	 */
	private int recordState;
	private String remark;
	/**
	 * Holds only the related table's id string, not an object, so the bean does not load or check
	 * the table it refers to.
	 */
	private String subDbResTableId;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getRelConPart1() {
		return relConPart1;
	}
	public void setRelConPart1(String relConPart1) {
		this.relConPart1 = relConPart1;
	}
	public String getRelConPart2() {
		return relConPart2;
	}
	public void setRelConPart2(String relConPart2) {
		this.relConPart2 = relConPart2;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public int getRecordState() {
		return recordState;
	}
	public void setRecordState(int recordState) {
		this.recordState = recordState;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getSubDbResTableId() {
		return subDbResTableId;
	}
	public void setSubDbResTableId(String subDbResTableId) {
		this.subDbResTableId = subDbResTableId;
	}
	

}
