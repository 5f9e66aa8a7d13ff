/*
 * Pairs a flow id with the next node id and the time of its last update. The setters assign
 * straight to the underscore-named fields, and the Date is kept by reference rather than copied.
 */
package com.pelbevia.dip.beans;

import java.util.Date;

/**
 * 
 * @Description: 流向路由
 */
public class FlowRoute {

	private String folw_id;
	private String next_node_id;
	private Date update_time;
	public String getFolw_id() {
		return folw_id;
	}
	public void setFolw_id(String folwId) {
		folw_id = folwId;
	}
	public String getNext_node_id() {
		return next_node_id;
	}
	public void setNext_node_id(String nextNodeId) {
		next_node_id = nextNodeId;
	}
	public Date getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(Date updateTime) {
		update_time = updateTime;
	}
	
}
