/*
 * Holds one import_record row: the export it came from, the source and target nodes, start and end
 * times, status text, and the flag and data for the linked-migration case, all bound field by
 * field to XML through JAXB.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table import_record: one import of an export record into a target node.
 */
@XmlRootElement(name = "ImportRecord")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImportRecord implements Serializable {

	/**
	 * Fixed serialization id; changing it makes instances serialized earlier fail to load.
	 */
	private static final long serialVersionUID = 2759546848646496648L;

	private String id;
	/**
	 * Refers to the export record by id only; nothing in this class checks that the record exists.
	 */
	private String exportId;
	private String sourceNodeId;
	private String targetNodeId;
	/**
	 * Both times are nullable Dates, so a record can carry a start time with no end time.
	 */
	private Date importStartTime;
	private Date importEndTime;
	private String targetNodeRdsUser;
	private String operator;
	/**
	 * Free text; this class enforces no set of allowed values.
	 */
	private String status;
	private String remark;
	/**
	 * Primitive int, so it is never null: a new instance, or an XML file without this element,
	 * gives 0, which is not the flagged value 1.
	 */
	private int isMatch; // 1: 关联迁移
	private String matchData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getExportId() {
		return exportId;
	}

	public void setExportId(String exportId) {
		this.exportId = exportId;
	}

	public String getSourceNodeId() {
		return sourceNodeId;
	}

	public void setSourceNodeId(String sourceNodeId) {
		this.sourceNodeId = sourceNodeId;
	}

	public String getTargetNodeId() {
		return targetNodeId;
	}

	public void setTargetNodeId(String targetNodeId) {
		this.targetNodeId = targetNodeId;
	}

	public Date getImportStartTime() {
		return importStartTime;
	}

	public void setImportStartTime(Date importStartTime) {
		this.importStartTime = importStartTime;
	}

	public Date getImportEndTime() {
		return importEndTime;
	}

	public void setImportEndTime(Date importEndTime) {
		this.importEndTime = importEndTime;
	}

	public String getTargetNodeRdsUser() {
		return targetNodeRdsUser;
	}

	public void setTargetNodeRdsUser(String targetNodeRdsUser) {
		this.targetNodeRdsUser = targetNodeRdsUser;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getIsMatch() {
		return isMatch;
	}

	public void setIsMatch(int isMatch) {
		this.isMatch = isMatch;
	}

	public String getMatchData() {
		return matchData;
	}

	public void setMatchData(String matchData) {
		this.matchData = matchData;
	}
}
