/*
 * Serializable bean describing one join condition on a public database resource table: two
 * condition parts, each with a type code, an operator between them, and links to the resource and
 * its table. JAXB marshals it under root ExpPubDbResRelation, whose lowercase "b" differs from the
 * class name. Field access makes each field an XML element named as the field.
 */
package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 公共数据库表关联条件
 * 实体类。
 */
@XmlRootElement(name = "ExpPubDbResRelation")  
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpPubDBResRelation implements Serializable {

	/* field: */

	private static final long serialVersionUID = -7659505475605752336L;
	private String id;
	/**
	 * Stored as a plain string; nothing here restricts it to a known set of operators.
	 */
	private String operator;
	/**
	 * pub_db_resource id
	 */
	private String pub_db_resource_id;
	/**
	 * record_state
	 */
	private Integer record_state;
	private String remark;
	/**
	 * The capitalized field names become XML element names unchanged, such as RelConPart1, under
	 * field access.
	 */
	private String RelConPart1;
	private String RelConPart2;
	/**
	 * 1：普通字段，2：资源表字段
	 */
	private Integer RelConPart2_type;
	/**
	 * pub_db_res_table_id
	 */
	private String pub_db_res_table_id;
	/**
	 * 1：普通字段，2：资源表字段
	 */
	private Integer RelConPart1_type;

	/* method: */
	
	/**
	 * get
	 */
	public String getId() {
		return id;
	}
	/**
	 * set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * get
	 */
	public String getRemark() {
		return remark;
	}
	/**
	 * set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}
	/**
	 * get
	 */
	public String getRelConPart1() {
		return RelConPart1;
	}
	/**
	 * set
	 */
	public void setRelConPart1(String relConPart1) {
		// The assignment needs no "this." because the parameter differs from the field in case.
		RelConPart1 = relConPart1;
	}
	/**
	 * get
	 */
	public String getRelConPart2() {
		return RelConPart2;
	}
	/**
	 * set
	 */
	public void setRelConPart2(String relConPart2) {
		RelConPart2 = relConPart2;
	}
	/**
	 * get
	 */
	public String getPub_db_resource_id() {
		return pub_db_resource_id;
	}
	/**
	 * set
	 */
	public void setPub_db_resource_id(String pub_db_resource_id) {
		this.pub_db_resource_id = pub_db_resource_id;
	}
	/**
	 * get
	 */
	public String getPub_db_res_table_id() {
		return pub_db_res_table_id;
	}
	/**
	 * set
	 */
	public void setPub_db_res_table_id(String pub_db_res_table_id) {
		this.pub_db_res_table_id = pub_db_res_table_id;
	}
	/**
	 * get
	 */
	public String getOperator() {
		return operator;
	}
	/**
	 * set
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}
	/**
	 * get
	 */
	public Integer getRecord_state() {
		return record_state;
	}
	/**
	 * set
	 */
	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}
	/**
	 * get
	 */
	public Integer getRelConPart2_type() {
		// Returns null when the type was never set, so callers must handle that as well as the
		// codes 1 and 2.
		return RelConPart2_type;
	}
	/**
	 * set
	 */
	public void setRelConPart2_type(Integer relConPart2_type) {
		RelConPart2_type = relConPart2_type;
	}
	/**
	 * get
	 */
	public Integer getRelConPart1_type() {
		return RelConPart1_type;
	}
	/**
	 * set
	 */
	public void setRelConPart1_type(Integer relConPart1_type) {
		RelConPart1_type = relConPart1_type;
	}


}
