/*
 * Holds metadata for one export run as a serializable bean: when it ran, how many items, where the
 * output went, and which node and config type it covered. It also keeps several groups of IDs,
 * each as a single string. Every field starts null, and the accessors read or write fields
 * directly with no validation.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

public class ExportRecord implements Serializable {

	/**
	 * A fixed version ID means Java serialization does not derive one from the class shape, so
	 * adding fields alone does not reject previously serialized records.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 主键id
	 */
	private String id;
	
	/**
	 * 导出时间
	 */
	private Date exportTime;
	
	/**
	 *  导出数量
	 */
	private Integer exportCount;
	
	/**
	 * 类型
	 */
	private String type;
	
	/**
	 * 导出路径
	 */
	private String exportUrl;
	
	/**
	 * 节点ID
	 */
	private String nodeId;
	
	/**
	 * 配置类型
	 */
	private String configType;
    
	/**
	 * 数据源IDS
	 */
	private String datasourceIds;
	
	/**
	 * 任务IDS
	 */
	private String taskIds;
	
	/**
	 * 属性IDS
	 */
	private String propIds;
	
	/**
	 * 发布IDS
	 */
	private String pubIds;
	
	/**
	 * 订阅IDS
	 */
	private String subIds;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Date getExportTime() {
		return exportTime;
	}
	/**
	 * The Date reference is stored as given, so a caller who later mutates that Date also changes
	 * this record.
	 */
	public void setExportTime(Date exportTime) {
		this.exportTime = exportTime;
	}
	public Integer getExportCount() {
		return exportCount;
	}
	/**
	 * The count is an Integer and may be null, so callers unboxing it must check first.
	 */
	public void setExportCount(Integer exportCount) {
		this.exportCount = exportCount;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getExportUrl() {
		return exportUrl;
	}
	public void setExportUrl(String exportUrl) {
		this.exportUrl = exportUrl;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getConfigType() {
		return configType;
	}
	public void setConfigType(String configType) {
		this.configType = configType;
	}
	public String getDatasourceIds() {
		return datasourceIds;
	}
	/**
	 * All the ID-group fields hold several IDs in one String; this class never splits or checks
	 * them.
	 */
	public void setDatasourceIds(String datasourceIds) {
		this.datasourceIds = datasourceIds;
	}
	public String getTaskIds() {
		return taskIds;
	}
	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
	}
	public String getPropIds() {
		return propIds;
	}
	public void setPropIds(String propIds) {
		this.propIds = propIds;
	}
	public String getPubIds() {
		return pubIds;
	}
	public void setPubIds(String pubIds) {
		this.pubIds = pubIds;
	}
	public String getSubIds() {
		return subIds;
	}
	public void setSubIds(String subIds) {
		this.subIds = subIds;
	}
	
	
}
