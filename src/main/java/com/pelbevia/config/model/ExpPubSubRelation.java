/*
 * Records the link between a subscribing resource and a publishing resource, with an exchange
 * path, a sync flag, a delete flag and who changed it and when. JAXB binds the fields to XML and
 * the class is Serializable; it only stores values.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ExpPubSubRelation")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpPubSubRelation implements Serializable {
	
	private static final long serialVersionUID = 6602625158247522056L;
	//主键
	private  String    id;
	//更新者
	private  String    update_user;
	//订阅资源ID
	private  String    sub_id;
	//发布资源ID
	private String    pub_id;
	//日期
	private  Date    update_time;
	//同步标识，0-不需同步，1-需要同步
	private int    syn_state;
	//删除标识 0-正常，1-删除
	private int    record_state;
	
	//交换路径
	private String exchange_path;
	
	/**
	 * syn_state and record_state are primitive ints. A fresh instance, or XML that omits them,
	 * therefore reads as 0, which under the codes above means no sync is needed and the record is
	 * not deleted.
	 */
	public int getSyn_state() {
		return syn_state;
	}
	public void setSyn_state(int syn_state) {
		this.syn_state = syn_state;
	}
	public int getRecord_state() {
		return record_state;
	}
	public void setRecord_state(int record_state) {
		this.record_state = record_state;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUpdate_user() {
		return update_user;
	}
	public void setUpdate_user(String update_user) {
		this.update_user = update_user;
	}
	public String getSub_id() {
		return sub_id;
	}
	public void setSub_id(String sub_id) {
		this.sub_id = sub_id;
	}
	public String getPub_id() {
		return pub_id;
	}
	public void setPub_id(String pub_id) {
		this.pub_id = pub_id;
	}
	public Date getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}
	/**
	 * The exchange path is stored as given, with no format check.
	 */
	public String getExchange_path() {
		return exchange_path;
	}
	public void setExchange_path(String exchange_path) {
		this.exchange_path = exchange_path;
	}
	
	
	
}
