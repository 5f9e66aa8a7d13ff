/*
 * Serializable bean for one logic node, filled by ConfigDaoImpl's logic_node queries through the
 * inherited find and findOne, and marshalled by JAXB under root ExpLogicNode. With field access,
 * each field becomes an XML element named as the field, underscores included. Accessors only read
 * and assign, with no checks.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** 逻辑节点
 * 实体类。
 * 映射数据库表：logic_node。
 */
@XmlRootElement(name = "ExpLogicNode")  
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpLogicNode implements Serializable{
	/* field: */
	private static final long serialVersionUID = 1565100300684224679L;
	/**
	 * 节点id
	 */
	private String id;
	/**
	 * 节点名称
	 */
	private String name;
	/**
	 * 节点编码
	 */
	private String code;
	/**
	 * 节点类型
	 */
	private String type;
	/**
	 * 状态： 1 生效
	 */
	private Integer state;
	/**
	 * 上级节点
	 */
	private String parent_node_id;
	/**
	 * 管理节点
	 */
	private String mng_node_id;
	/**
	 * 集群端口
	 */
	private String cluster_port;
	/**
	 * 更新人
	 */
	private String update_user;
	/**
	 * 更新时间
	 */
	private Date update_time;
	/**
	 * 节点状态： 1 生效
	 */
	private Integer record_state;
	/**
	 * 初始化步骤
	 */
	private String init_progress;
	/**
	 * 创建节点
	 */
	private String create_node_id;
	/**
	 * visual_data, org_id and remark are plain strings with no format enforced; their setters
	 * store whatever is passed, null included.
	 */
	private String visual_data;
	private String org_id;
	private String remark;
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
	public String getName() {
		return name;
	}
	/**
	 * set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * get
	 */
	public String getCode() {
		return code;
	}
	/**
	 * set
	 */
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * get
	 */
	public String getType() {
		return type;
	}
	/**
	 * set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * get
	 */
	public String getCreate_node_id() {
		return create_node_id;
	}
	/**
	 * set
	 */
	public void setCreate_node_id(String create_node_id) {
		this.create_node_id = create_node_id;
	}
	/**
	 * get
	 */
	public String getMng_node_id() {
		return mng_node_id;
	}
	/**
	 * set
	 */
	public void setMng_node_id(String mng_node_id) {
		this.mng_node_id = mng_node_id;
	}
	/**
	 * get
	 */
	public String getOrg_id() {
		return org_id;
	}
	/**
	 * set
	 */
	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}
	/**
	 * get
	 */
	public Integer getState() {
		// state is an Integer, so null is possible when the value was never set.
		return state;
	}
	/**
	 * set
	 */
	public void setState(Integer state) {
		this.state = state;
	}
	/**
	 * get
	 */
	public String getUpdate_user() {
		return update_user;
	}
	/**
	 * set
	 */
	public void setUpdate_user(String update_user) {
		this.update_user = update_user;
	}
	/**
	 * get
	 */
	public Date getUpdate_time() {
		// Returns the stored Date instance itself, so a caller that mutates it changes this node.
		return update_time;
	}
	/**
	 * set
	 */
	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}
	/**
	 * get
	 */
	public String getCluster_port() {
		// The port is kept as a String; nothing here parses it or checks its range.
		return cluster_port;
	}
	/**
	 * set
	 */
	public void setCluster_port(String cluster_port) {
		this.cluster_port = cluster_port;
	}
	/**
	 * get
	 */
	public String getVisual_data() {
		return visual_data;
	}
	/**
	 * set
	 */
	public void setVisual_data(String visual_data) {
		this.visual_data = visual_data;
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
	public String getInit_progress() {
		return init_progress;
	}
	/**
	 * set
	 */
	public void setInit_progress(String init_progress) {
		this.init_progress = init_progress;
	}
	/**
	 * get
	 */
	public Integer getRecord_state() {
		// Nullable Integer; getAllLogicNodeIdAndNames returns only nodes whose record_state column
		// is 1.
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
	public String getParent_node_id() {
		// Holds another node's id as a plain string; no check ties it to an existing node or
		// guards against a cycle.
		return parent_node_id;
	}
	/**
	 * set
	 */
	public void setParent_node_id(String parent_node_id) {
		this.parent_node_id = parent_node_id;
	}
	
}
