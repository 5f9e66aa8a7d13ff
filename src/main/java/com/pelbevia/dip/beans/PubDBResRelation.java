/*
 * One relation condition of a published database resource, made of two parts, each with an int
 * type code, joined by an operator string. It refers to its resource both through a PubDbResource
 * object and through pubDbResourceId, and to a table through pubDbResTableId. The setters keep
 * these separate, so setting the object does not update the id, and the two can disagree unless
 * the caller sets both.
 */
package com.pelbevia.dip.beans;

public class PubDBResRelation {

	private String id;
    private PubDbResource pubDbResource;
    private String relConPart1;
    /**
     * The part type codes are ints defaulting to 0; nothing here limits which codes are allowed.
     */
    private int relConPart1Type;
    private String relConPart2;
    private int relConPart2Type;
    private String operator;
    /**
     * recordState defaults to 0 here, unlike beans that initialise their record state to 1.
     */
    private int recordState;
    private String remark;
    private String pubDbResTableId;
    private String pubDbResourceId;
	
	public String getPubDbResTableId() {
		return pubDbResTableId;
	}
	public void setPubDbResTableId(String pubDbResTableId) {
		this.pubDbResTableId = pubDbResTableId;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public PubDbResource getPubDbResource() {
		return pubDbResource;
	}
	public void setPubDbResource(PubDbResource pubDbResource) {
		this.pubDbResource = pubDbResource;
	}
	public String getRelConPart1() {
		return relConPart1;
	}
	public void setRelConPart1(String relConPart1) {
		this.relConPart1 = relConPart1;
	}
	public int getRelConPart1Type() {
		return relConPart1Type;
	}
	public void setRelConPart1Type(int relConPart1Type) {
		this.relConPart1Type = relConPart1Type;
	}
	public String getRelConPart2() {
		return relConPart2;
	}
	public void setRelConPart2(String relConPart2) {
		this.relConPart2 = relConPart2;
	}
	public int getRelConPart2Type() {
		return relConPart2Type;
	}
	public void setRelConPart2Type(int relConPart2Type) {
		this.relConPart2Type = relConPart2Type;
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
	public String getPubDbResourceId() {
		return pubDbResourceId;
	}
	public void setPubDbResourceId(String pubDbResourceId) {
		this.pubDbResourceId = pubDbResourceId;
	}
	
}
