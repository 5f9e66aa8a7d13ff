/*
 * Represents a published resource record. It holds identity and naming, the logical and management
 * nodes it belongs to, deployment and availability flags, a listening port, validity and approval
 * settings, the publication scope and audit fields. It is a JAXB root element with field access,
 * so field names become XML element names, and it implements Serializable for byte storage. Beyond
 * holding values behind getters and setters, it runs no logic, validates nothing and needs no
 * particular order of calls.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The class mixes Integer and int fields, and the difference matters. An Integer such as port or
 * status stays null when it is missing from the XML or never set. An int such as life_time or
 * is_check falls back to 0, which cannot be told apart from an explicit 0.
 */
@XmlRootElement(name = "ExpPubResource")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpPubResource implements Serializable {
	/**
	 * Must stay unchanged for previously serialized instances to deserialize; any change makes
	 * reading them fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -2418201675333653960L;

	// 主键
	private String id;
	// 资源编码
	private String code;
	// 发布资源名称
	private String name;
	// 归属逻辑节点Id
	private String logic_node_id;
	// 发布类型
	private Integer type;
	// 是否需要回收 0--不回收 1--回收
	private Integer reply;
	// 资源状态 0--不可用 1--可用
	private Integer status;
	// 是否已部署 0--未部署 1--已部署
	private Integer deployed;
	// 资源部署信息Json文件名
	private String deploy_file_name;
	// 资源描述
	private String resource_desc;
	//更新时间
	private Date   update_time;
	//更新人
	private String   update_user;
	// 记录状态 0--已删除 1--已启用 2--未启用
	private Integer record_state;
	// 管理域节点主键ID
	private String mng_node_id;
	// 发布资源所在节点编号，资源所在机器ip，部署后自动生成该数据
	private String create_node_id;
	// 备注
	private String remark;
	// 发布资源监听端口
	private Integer port;
	//有效期
	private int life_time;
	//有效期类型
	private int audit_type;
	//审批方式
	private Integer shenpi_type;
	//是否检测
	private int is_check;
	//发布目标类型（0:公开;1:定向发布）
	private int pub_scope_type;
	//发布人
	private String create_user;
	//当前用户拥有的节点列表
	private String currentnodeid;
	//triggerFlag标记
	private int triggerFlag;
	//소속 영역ID
	private String pub_domain_id;
	//发布范围 public,privte
	private String pub_scope;
	//是否是RDS 
	private Integer isRds;
	
	//getters and setters
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLogic_node_id() {
		return logic_node_id;
	}
	public void setLogic_node_id(String logic_node_id) {
		this.logic_node_id = logic_node_id;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public Integer getReply() {
		return reply;
	}
	public void setReply(Integer reply) {
		this.reply = reply;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public Integer getDeployed() {
		return deployed;
	}
	public void setDeployed(Integer deployed) {
		this.deployed = deployed;
	}
	public String getDeploy_file_name() {
		return deploy_file_name;
	}
	public void setDeploy_file_name(String deploy_file_name) {
		this.deploy_file_name = deploy_file_name;
	}
	public String getResource_desc() {
		return resource_desc;
	}
	public void setResource_desc(String resource_desc) {
		this.resource_desc = resource_desc;
	}
	public Date getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}
	public String getUpdate_user() {
		return update_user;
	}
	public void setUpdate_user(String update_user) {
		this.update_user = update_user;
	}
	public Integer getRecord_state() {
		return record_state;
	}
	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}

	public String getMng_node_id() {
		return mng_node_id;
	}
	public void setMng_node_id(String mng_node_id) {
		this.mng_node_id = mng_node_id;
	}
	public String getCreate_node_id() {
		return create_node_id;
	}
	public void setCreate_node_id(String create_node_id) {
		this.create_node_id = create_node_id;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	/**
	 * The port is stored as given; no range check keeps it between 0 and 65535, and null stands
	 * for no port.
	 */
	public Integer getPort() {
		return port;
	}
	public void setPort(Integer port) {
		this.port = port;
	}
	/**
	 * The validity value and its type are both primitives, so a resource whose XML omits them
	 * reads back as life_time 0 with audit_type 0.
	 */
	public int getLife_time() {
		return life_time;
	}
	public void setLife_time(int life_time) {
		this.life_time = life_time;
	}
	public int getAudit_type() {
		return audit_type;
	}
	public void setAudit_type(int audit_type) {
		this.audit_type = audit_type;
	}
	public Integer getShenpi_type() {
		return shenpi_type;
	}
	public void setShenpi_type(Integer shenpi_type) {
		this.shenpi_type = shenpi_type;
	}
	public int getIs_check() {
		return is_check;
	}
	public void setIs_check(int is_check) {
		this.is_check = is_check;
	}
	public int getPub_scope_type() {
		return pub_scope_type;
	}
	public void setPub_scope_type(int pub_scope_type) {
		this.pub_scope_type = pub_scope_type;
	}
	public String getCreate_user() {
		return create_user;
	}
	public void setCreate_user(String create_user) {
		this.create_user = create_user;
	}
	/**
	 * Kept as one String even though it describes a list of nodes; any splitting into individual
	 * ids happens outside this class.
	 */
	public String getCurrentnodeid() {
		return currentnodeid;
	}
	public void setCurrentnodeid(String currentnodeid) {
		this.currentnodeid = currentnodeid;
	}
	
	/**
	 * triggerFlag is a primitive int, so a new instance reports 0 before any setter runs.
	 */
	public int getTriggerFlag() {
		return triggerFlag;
	}
	public void setTriggerFlag(int triggerFlag) {
		this.triggerFlag = triggerFlag;
	}
	public String getPub_domain_id() {
		return pub_domain_id;
	}
	public void setPub_domain_id(String pub_domain_id) {
		this.pub_domain_id = pub_domain_id;
	}
	public String getPub_scope() {
		return pub_scope;
	}
	public void setPub_scope(String pub_scope) {
		this.pub_scope = pub_scope;
	}
	/**
	 * The field is a boxed Integer, so the getter keeps the get prefix, and both the bean property
	 * and the XML element are named isRds.
	 */
	public Integer getIsRds() {
		return isRds;
	}
	public void setIsRds(Integer isRds) {
		this.isRds = isRds;
	}
	
	
	
}
