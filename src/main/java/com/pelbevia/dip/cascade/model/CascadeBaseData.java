/*
 * Holds the fields shared by cascade control and exchange records: record id, target code, type
 * flag, read state and creation time. The fields are protected, so subclasses set them directly.
 * Both ints default to 0, which by their notes means table data and not yet read.
 */
package com.pelbevia.dip.cascade.model;

import java.sql.Timestamp;

/**
 * 级联控制数据与交换数据的公共字段
 */
public class CascadeBaseData {

	protected String id; // 记录编号
	protected String targetCode; // 目标节点(机构)编码
	protected int type; // 类型(0：表数据，其它：文件)
	protected int operatStat; // 操作状态(0：未读取，1：已读取)
	protected Timestamp createTime; // 创建时间

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTargetCode() {
		return targetCode;
	}

	public void setTargetCode(String targetCode) {
		this.targetCode = targetCode;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOperatStat() {
		return operatStat;
	}

	public void setOperatStat(int operatStat) {
		this.operatStat = operatStat;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
