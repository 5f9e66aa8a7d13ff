/*
 * Holds one subscription resource: its identity, code and name, type, node and routing
 * identifiers, deployment and approval state, listening port and address, and several cross-domain
 * subscription fields. It is bound to the ExpSubResource XML root by field, so every instance
 * field becomes an element named after the field, including the fields declared below the methods.
 * All accessors just assign or return a value, with no validation and no link between fields.
 */
package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 功	能:<br> 订阅的实体类
 **/
@XmlRootElement(name = "ExpSubResource")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpSubResource implements Serializable {
	/**
	 * Fixed ID so that serialized subscription resources stay readable while the field layout
	 * remains compatible.
	 */
	private static final long serialVersionUID = -7255259220023944546L;
	
	// id
	private String id;
	// 编码
	private String code;
	// 名称
	private String name;
	// 类型
	private Integer type; //1:LABEL 2:近程队列 3:远程分发 4:本地队列 5:分级传送发布
	// 操作者
	private String update_user;
    // 创建者
    private String create_node_id;

	// 备注
	private String remark;
	// 导出标识
	private Integer status;
	// 接入节点id
	private String logic_node_id;
    // 发布资源id
    private String pub_resource_id;
    // 交换路径
    private String exchange_path;
    // 下游路由节点id
    private String route_node_down_ids;

    /*是否响应 0不响应，1响应*/
	private Integer reply;

	
	// 修改时间
	private java.util.Date update_time;
	// 记录状态
	private Integer record_state;

	// 发布状态
	private Integer deployed;
	// 发布文件名
	private String deploy_file_name;

	//订阅机器监听端口
	private Integer port;


	/**
	 * Stored as a plain string and used only by its own getter and setter in this class.
	 */
	private String mng_node_id;

	/**
	 * Boxed, so an unset port returns null, and unboxing it to int without a check throws
	 * NullPointerException; nothing here limits it to the 0–65535 port range.
	 */
	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUpdate_user() {
		return update_user;
	}

	public void setUpdate_user(String update_user) {
		this.update_user = update_user;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPub_resource_id() {
		return pub_resource_id;
	}

	public void setPub_resource_id(String pub_resource_id) {
		this.pub_resource_id = pub_resource_id;
	}

	/**
	 * Reads the approval field declared lower down, which Java allows for fields declared anywhere
	 * in the class. Any Integer is accepted, not just the codes listed in that field's comment.
	 */
	public Integer getApproval() {
		return approval;
	}

	public void setApproval(Integer approval) {
		this.approval = approval;
	}

	public String getMng_node_id() {
		return mng_node_id;
	}

	public void setMng_node_id(String mng_node_id) {
		this.mng_node_id = mng_node_id;
	}

	/**
	 * Deployment state and deployment file name are independent fields; setting one does not
	 * update the other.
	 */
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

	public String getLogic_node_id() {
		return logic_node_id;
	}

	public void setLogic_node_id(String logic_node_id) {
		this.logic_node_id = logic_node_id;
	}

	public String getExchange_path() {
		return exchange_path;
	}

	public void setExchange_path(String exchange_path) {
		this.exchange_path = exchange_path;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Integer getType() {
		return type;
	}

	/**
	 * Any Integer is stored, including null and values outside the listed codes.
	 */
	public void setType(Integer type) {
		this.type = type;
	}

	public String getCreate_node_id() {
		return create_node_id;
	}

	public void setCreate_node_id(String create_node_id) {
		this.create_node_id = create_node_id;
	}

	public String getRoute_node_down_ids() {
		return route_node_down_ids;
	}

	public void setRoute_node_down_ids(String route_node_down_ids) {
		this.route_node_down_ids = route_node_down_ids;
	}

	/**
	 * sub_ip is declared just after this pair of accessors, and the address string is stored
	 * without any format check.
	 */
	public String getSub_ip() {
		return sub_ip;
	}

	public void setSub_ip(String sub_ip) {
		this.sub_ip = sub_ip;
	}

	// ip地址
	private String sub_ip;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getAudit_type() {
		return audit_type;
	}

	public void setAudit_type(Integer audit_type) {
		this.audit_type = audit_type;
	}

	public java.util.Date getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(java.util.Date update_time) {
		this.update_time = update_time;
	}

	// 审核类型
	private Integer audit_type;
	// 审核状态(订阅) 0待审核 1未通过 2已通过
	private Integer approval;
	// 创建人
	private String creat_user;
	//域间订阅类型
	private Integer subHistory;
	//域间订阅数据走向
	private String sub_domain_id;
	//URL
	private String routePath;

	//域间订阅标记是正常数据还是RDS数据，主要用于RDS应用
	private Integer isRds;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the boxed flag, so callers see null when the response mode was never set, rather
	 * than the 0 listed in the field comment.
	 */
	public Integer getReply() {
		return reply;
	}

	public void setReply(Integer reply) {
		this.reply = reply;
	}

	public Integer getRecord_state() {
		return record_state;
	}

	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}

	public Integer getSubHistory() {
		return subHistory;
	}

	public void setSubHistory(Integer subHistory) {
		this.subHistory = subHistory;
	}

	public String getCreat_user() {
		return creat_user;
	}

	public void setCreat_user(String creat_user) {
		this.creat_user = creat_user;
	}

	public String getSub_domain_id() {
		return sub_domain_id;
	}

	public void setSub_domain_id(String sub_domain_id) {
		this.sub_domain_id = sub_domain_id;
	}

	public String getRoutePath() {
		return routePath;
	}

	public void setRoutePath(String routePath) {
		this.routePath = routePath;
	}

	/**
	 * Unlike most fields here, subHistory, routePath and isRds use camelCase, and with field
	 * access those exact spellings become the XML element names.
	 */
	public Integer getIsRds() {
		return isRds;
	}

	public void setIsRds(Integer isRds) {
		this.isRds = isRds;
	}
}
