/*
 * Bean for one exchange control record, adding publication, schema, catalog and status fields to
 * those inherited from CascadeBaseData. It exposes them through plain getters and setters.
 * toString renders all of them, inherited ones included. setSourceCode is the only setter that
 * alters its input.
 */
package com.pelbevia.dip.cascade.model;

import java.sql.Timestamp;

/**
 * 交换控制信息表数据对象
 *
 */
public class ControlData extends CascadeBaseData {

	private String pubId; // 控制按集成交换文件编号
	private String pubName; // 集成交换文件名称
	private String sourceCode; // 集成交换文件源节点
	private String dataSchema; // 集成交换数据schema
	private String bizCode; // 集成交换源输出编码
	private String catalogId; // 集成交换文件对应的目录ID
	/**
	 * Primitive, so an unset status reads as 0 rather than null.
	 */
	private int status; // 控制指令状态
	private String note; // 备注信息
	private Timestamp lastModifyTime; // 最后操作时间

	public String getPubId() {
		return pubId;
	}

	public void setPubId(String pubId) {
		this.pubId = pubId;
	}

	public String getPubName() {
		return pubName;
	}

	public void setPubName(String pubName) {
		this.pubName = pubName;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		// A null source code is stored as an empty string, so after any call to this setter
		// getSourceCode never returns null; before the first call the field is still null.
		if (null == sourceCode) {
			this.sourceCode = "";
		} else {
			this.sourceCode = sourceCode;
		}
	}

	public String getDataSchema() {
		return dataSchema;
	}

	public void setDataSchema(String dataSchema) {
		this.dataSchema = dataSchema;
	}

	public String getBizCode() {
		return bizCode;
	}

	public void setBizCode(String bizCode) {
		this.bizCode = bizCode;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Timestamp getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(Timestamp lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	@Override
	public String toString() {
		// Builds one bracketed line of name and value pairs in which id, targetCode, type,
		// operatStat and createTime come from the superclass, and unset object fields print as the
		// text null, for example ControlData[id=null,pubId=null,...].
		StringBuffer sb = new StringBuffer();

		sb.append("ControlData[")
				.append(new StringBuilder("id=").append(id).toString())
				.append(new StringBuilder(",pubId=").append(pubId).toString())
				.append(new StringBuilder(",pubName=").append(pubName).toString())
				.append(new StringBuilder(",sourceCode=").append(sourceCode)
						.toString()).append(new StringBuilder(",targetCode=").append(targetCode).toString())
				.append(new StringBuilder(",type=").append(type).toString())
				.append(new StringBuilder(",dataSchema=").append(dataSchema)
						.toString()).append(new StringBuilder(",bizCode=").append(bizCode).toString())
				.append(new StringBuilder(",catalogId=").append(catalogId)
						.toString()).append(new StringBuilder(",status=").append(status).toString())
				.append(new StringBuilder(",operatStatus").append(operatStat).toString()).append(new StringBuilder(",note=").append(note).toString())
				.append(new StringBuilder(",createTime=").append(createTime).toString())
				.append(new StringBuilder(",lastModifyTime=").append(lastModifyTime).toString()).append("]");

		return sb.toString();
	}
}
