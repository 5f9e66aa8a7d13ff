package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable bean. A UserInfo set on it must also be serializable, or writing the object throws
 * NotSerializableException.
 */
public class PubResource implements Serializable {
	
	/**
	 * Fixed so that earlier serialized forms stay readable. Altering it makes them fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 7321535579908392629L;
	

	private String id;
	

	private String logicNodeId;
	

	private String code;
	

	private String name;
	

	private int type;
	

	private int reply;
	

	private int deployed;
		
	
	private String deployFileName;
	
	
	private String resourceDesc;
	
	
	/**
	 * The getter hands out this same Date, so edits made through it change the bean.
	 */
	private Date updateTime;
	
	
	private UserInfo userInfo;
	
	
	/**
	 * The int fields default to 0 when never set, so 0 is also what an unset state reads as.
	 */
	private int recordState;
	
	
	private String createNodeId;
	
	
	private String remark;
	
	
	/**
	 * The accessors are getLife_time and setLife_time, so bean-property tools see the property
	 * name life_time, underscore included.
	 */
	private int life_time;
	
	
	/**
	 * An Integer, unlike the other numeric fields, so it stays null when no port was set. Unboxing
	 * a null into an int throws NullPointerException.
	 */
	private Integer port;
	
	private String mngNodeId;
	
	private int auditType;
	
	private int shenpiType;
	
	private String pubScope;
	
	private int pubScopeType;
	
	private int isCheck;
	private String userId;
	private String createUser;
	private int triggerFlag;
	
	/**
	 * @return the id
	 */
	
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}
	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * @return the reply
	 */
	public int getReply() {
		return reply;
	}
	/**
	 * @param reply the reply to set
	 */
	public void setReply(int reply) {
		this.reply = reply;
	}
	/**
	 * @return the deployed
	 */
	public int getDeployed() {
		return deployed;
	}
	/**
	 * @param deployed the deployed to set
	 */
	public void setDeployed(int deployed) {
		this.deployed = deployed;
	}
	/**
	 * @return the deployFileName
	 */
	public String getDeployFileName() {
		return deployFileName;
	}
	/**
	 * @param deployFileName the deployFileName to set
	 */
	public void setDeployFileName(String deployFileName) {
		this.deployFileName = deployFileName;
	}
	/**
	 * @return the resourceDesc
	 */
	public String getResourceDesc() {
		return resourceDesc;
	}
	/**
	 * @param resourceDesc the resourceDesc to set
	 */
	public void setResourceDesc(String resourceDesc) {
		this.resourceDesc = resourceDesc;
	}
	/**
	 * @return the updateTime
	 */
	public Date getUpdateTime() {
		return updateTime;
	}
	/**
	 * @param updateTime the updateTime to set
	 */
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	/**
	 * @return the userInfo
	 */
	public UserInfo getUserInfo() {
		return userInfo;
	}
	/**
	 * @param userInfo the userInfo to set
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	/**
	 * @return the recordState
	 */
	public int getRecordState() {
		return recordState;
	}
	/**
	 * @param recordState the recordState to set
	 */
	public void setRecordState(int recordState) {
		this.recordState = recordState;
	}
	/**
	 * @return the createNodeId
	 */
	public String getCreateNodeId() {
		return createNodeId;
	}
	/**
	 * @param createNodeId the createNodeId to set
	 */
	public void setCreateNodeId(String createNodeId) {
		this.createNodeId = createNodeId;
	}
	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}
	/**
	 * @param remark the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public int getLife_time() {
		return life_time;
	}
	public void setLife_time(int life_time) {
		this.life_time = life_time;
	}
	public Integer getPort() {
		return port;
	}
	public void setPort(Integer port) {
		this.port = port;
	}
	public String getMngNodeId() {
		return mngNodeId;
	}
	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}
	public int getAuditType() {
		return auditType;
	}
	public void setAuditType(int auditType) {
		this.auditType = auditType;
	}
	public int getShenpiType() {
		return shenpiType;
	}
	public void setShenpiType(int shenpiType) {
		this.shenpiType = shenpiType;
	}
	public String getPubScope() {
		return pubScope;
	}
	public void setPubScope(String pubScope) {
		this.pubScope = pubScope;
	}
	public int getPubScopeType() {
		return pubScopeType;
	}
	public void setPubScopeType(int pubScopeType) {
		this.pubScopeType = pubScopeType;
	}
	public int getIsCheck() {
		return isCheck;
	}
	public void setIsCheck(int isCheck) {
		this.isCheck = isCheck;
	}
	public String getLogicNodeId() {
		return logicNodeId;
	}
	public void setLogicNodeId(String logicNodeId) {
		this.logicNodeId = logicNodeId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getCreateUser() {
		return createUser;
	}
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}
	public int getTriggerFlag() {
		return triggerFlag;
	}
	public void setTriggerFlag(int triggerFlag) {
		this.triggerFlag = triggerFlag;
	}
}
