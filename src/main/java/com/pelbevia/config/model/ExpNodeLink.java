/*
 * Serializable bean for one directed link between a sending and a receiving logic node, plus a
 * link type, a channel id and audit fields, marshalled by JAXB under root ExpNodeLink. Field
 * access makes each field an XML element named as the field. Accessors only read and assign.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** 发送节点->接收节点 的连接
 */
@XmlRootElement(name = "ExpNodeLink")  
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpNodeLink implements Serializable {

	/* field: */
	
	private static final long serialVersionUID = 5730299440558567754L;
	private String id;
	private String update_user;
	private Date update_time;
	private String remark;
	/**
	 * Receiving end of the link, stored as a plain id string with no check against existing nodes.
	 */
	private String rcv_logic_node_id;
	private String name;
	private Integer record_state;
	private String create_node_id;
	/**
	 * Sending end of the link; together with rcv_logic_node_id it gives the direction.
	 */
	private String snd_logic_node_id;
	private String link_type;
	/**
	 * Spelled channal_id, as are its getter and setter; the XML element and bean property use this
	 * spelling, so renaming it means changing all three.
	 */
	private String channal_id;
	private String mng_node_id;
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
		// The Date instance is shared with the caller rather than copied.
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
	public String getRcv_logic_node_id() {
		return rcv_logic_node_id;
	}
	/**
	 * set
	 */
	public void setRcv_logic_node_id(String rcv_logic_node_id) {
		this.rcv_logic_node_id = rcv_logic_node_id;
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
	public Integer getRecord_state() {
		// Nullable Integer; no accepted values are enforced here.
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
	public String getSnd_logic_node_id() {
		return snd_logic_node_id;
	}
	/**
	 * set
	 */
	public void setSnd_logic_node_id(String snd_logic_node_id) {
		this.snd_logic_node_id = snd_logic_node_id;
	}
	/**
	 * get
	 */
	public String getLink_type() {
		return link_type;
	}
	/**
	 * set
	 */
	public void setLink_type(String link_type) {
		this.link_type = link_type;
	}
	/**
	 * get
	 */
	public String getChannal_id() {
		return channal_id;
	}
	/**
	 * set
	 */
	public void setChannal_id(String channal_id) {
		this.channal_id = channal_id;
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
	
}
