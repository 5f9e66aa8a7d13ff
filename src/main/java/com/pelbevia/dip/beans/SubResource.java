/*
 * Holds the settings of one sub-resource: identity and type, the managing and creating node, route
 * information, deployment state with file name and port, audit and approval values, owner and
 * creator, the linked publish resource id, exchange type, history subscription flag and area. It
 * only stores values through getters and setters and has no logic of its own.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.util.Date;

public class SubResource implements Serializable {
	/**
	 * The explicit serialVersionUID keeps serialized instances compatible across builds only while
	 * the fields on both sides still match.
	 */
	private static final long serialVersionUID = 5563084431945184959L;
	
	private String id;
	private String code;
	private String name;
	/**
	 * 资源类型
	 */
	private int type;
	
	/** 管理节点id */
	private String mngNodeId;
		
	/**
	 * Held as one String and never split or checked here; any list format inside it is up to the
	 * code that reads it.
	 */
	private String routeNodeDownIds;
	/**
	 * The int fields here (type, reply, recordState, deployed, auditType, approval, subHistory)
	 * default to 0, so 0 also means "never set".
	 */
	private int reply;
	private Date updateTime;
	private int recordState;
	private String createNodeId;
	private String remark;
	/**是否部署*/
	private int deployed;
	/** 部署文件名 **/
	private String deployFileName;
	/** 服务接口配置的端口号 **/
	private Integer port;
	/** 服务化接口 审计类型 */
	private int auditType;
	private int approval;
	/**
	 * A separate field from creatUser; setting one does not set the other.
	 */
	private String userId;
	
	/**
	 * 逻辑删除Id
	 */
	private String logicId;
	
	/**
	 * 关联的服务端子资源id
	 */
	private String pubresourceId;
	
	/**
	 * 服务化接口，分布式访问还是配置中访问 
	 */
	private String exchangeType;
	
	/**
	 * 作为创建用户
	 */
	private String creatUser;
	
	/**是否订阅历史数据*/
	private int subHistory;

    /**所属区域*/
    private String areaId;
    

	/**
	 * 记录子资源的路由轨迹
	 */
	private String routePath;
	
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
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getMngNodeId() {
		return mngNodeId;
	}
	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}
	public String getRouteNodeDownIds() {
		return routeNodeDownIds;
	}
	public void setRouteNodeDownIds(String routeNodeDownIds) {
		this.routeNodeDownIds = routeNodeDownIds;
	}
	public int getReply() {
		return reply;
	}
	public void setReply(int reply) {
		this.reply = reply;
	}
	/**
	 * A java.util.Date stored by reference, with no copy made in the setter or the getter.
	 */
	public Date getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	public int getRecordState() {
		return recordState;
	}
	public void setRecordState(int recordState) {
		this.recordState = recordState;
	}
	public String getCreateNodeId() {
		return createNodeId;
	}
	public void setCreateNodeId(String createNodeId) {
		this.createNodeId = createNodeId;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public int getDeployed() {
		return deployed;
	}
	public void setDeployed(int deployed) {
		this.deployed = deployed;
	}
	/**
	 * port is an Integer, so this returns null when no port was set; unboxing it into an int then
	 * throws NullPointerException.
	 */
	public Integer getPort() {
		return port;
	}
	public void setPort(Integer port) {
		this.port = port;
	}
	public int getAuditType() {
		return auditType;
	}
	public void setAuditType(int auditType) {
		this.auditType = auditType;
	}
	public int getApproval() {
		return approval;
	}
	public void setApproval(int approval) {
		this.approval = approval;
	}
	public String getDeployFileName() {
		return deployFileName;
	}
	public void setDeployFileName(String deployFileName) {
		this.deployFileName = deployFileName;
	}

	public String getLogicId() {
		return logicId;
	}

	public void setLogicId(String logicId) {
		this.logicId = logicId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPubresourceId()
	{
		return pubresourceId;
	}

	public void setPubresourceId(String pubresourceId)
	{
		this.pubresourceId = pubresourceId;
	}

	/**
	 * Here exchangeType is a String, while ResTask keeps an int with the same name, so moving
	 * values between the two beans needs a conversion.
	 */
	public String getExchangeType()
	{
		return exchangeType;
	}

	public void setExchangeType(String exchangeType)
	{
		this.exchangeType = exchangeType;
	}

	public String getCreatUser() {
		return creatUser;
	}

	public void setCreatUser(String creatUser) {
		this.creatUser = creatUser;
	}

	public String getRoutePath() {
		return routePath;
	}

	public void setRoutePath(String routePath) {
		this.routePath = routePath;
	}

	public int getSubHistory() {
		return subHistory;
	}

	public void setSubHistory(int subHistory) {
		this.subHistory = subHistory;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}
	
	
}
