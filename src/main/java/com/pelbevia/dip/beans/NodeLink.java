/*
 * A link from a sending to a receiving logical node, with its type, the node that first created
 * it, a remark and an optional channel id. Fields start null except record_state, which starts at
 * 1, so a new instance already carries that state before any setter runs.
 */
package com.pelbevia.dip.beans;

import java.util.Date;

public class NodeLink {
	private String id = null; // 主键 
	private String name = null; // 名称
	/**
	 * This bean does not enforce uniqueness of the sender and receiver pair; two instances may
	 * hold the same ids.
	 */
	private String snd_logic_node_id= null; // 发送端逻辑节点(唯一鍵)
	private String rcv_logic_node_id = null; // 接收（交换）端逻辑节点(唯一键)	
	private String create_node_id = null; // 第一次创建者节点
	private String link_type = null; // 链路类型	
	private String remark = null; // 备注
	private int record_state = 1; // 记录状态
	private String update_user = null; // 修改人
	private Date update_time = null; // 修改时间
	/**
	 * channal_id has no initializer, unlike the fields above. As an object field it still starts
	 * null, so the difference has no effect.
	 */
	private String channal_id; // 链路关联的信道是id
	
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSnd_logic_node_id() {
		return snd_logic_node_id;
	}
	public void setSnd_logic_node_id(String sndLogicNodeId) {
		snd_logic_node_id = sndLogicNodeId;
	}
	public String getRcv_logic_node_id() {
		return rcv_logic_node_id;
	}
	public void setRcv_logic_node_id(String rcvLogicNodeId) {
		rcv_logic_node_id = rcvLogicNodeId;
	}
	public String getCreate_node_id() {
		return create_node_id;
	}
	public void setCreate_node_id(String createNodeId) {
		create_node_id = createNodeId;
	}
	public String getLink_type() {
		return link_type;
	}
	public void setLink_type(String linkType) {
		link_type = linkType;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public int getRecord_state() {
		return record_state;
	}
	public void setRecord_state(int recordState) {
		record_state = recordState;
	}
	public String getUpdate_user() {
		return update_user;
	}
	public void setUpdate_user(String updateUser) {
		update_user = updateUser;
	}
	public Date getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(Date updateTime) {
		update_time = updateTime;
	}
	public String getChannal_id() {
		return channal_id;
	}
	public void setChannal_id(String channal_id) {
		this.channal_id = channal_id;
	}
	
	
	
}
