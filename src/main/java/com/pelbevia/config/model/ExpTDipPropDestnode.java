/*
 * Records one destination of a task run: the task and data source it belongs to, the destination
 * node, its status, and the destination domain and route path. JAXB maps it by field to the
 * ExpTDipPropDestnode element, and the accessors only pass values through.
 */
package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 功能：任务执行的实体类信息
 **/
@XmlRootElement(name = "ExpTDipPropDestnode")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpTDipPropDestnode implements Serializable {
	/**
	 * Kept fixed so that serialized destination records remain compatible with this class.
	 */
	private static final long serialVersionUID = -3339934758964552009L;
	//任务id
	private String task_id;
	//数据库id
	private String datasource_id;
	//目的节点id
	private String dest_node_id;
	//当前状态
	private Integer status;
	//序号
	private String dbid;
	//记录状态
	private Integer record_state;

	//目的域的MNG的主机IP
	private String dest_domain_id;

	//目的域上级的路由信息
	private String routePath;


	public String getTask_id() {
		return task_id;
	}

	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}

	public String getDatasource_id() {
		return datasource_id;
	}

	public void setDatasource_id(String datasource_id) {
		this.datasource_id = datasource_id;
	}

	public String getDest_node_id() {
		return dest_node_id;
	}

	public void setDest_node_id(String dest_node_id) {
		this.dest_node_id = dest_node_id;
	}

	/**
	 * Both status and record_state are boxed Integers and return null until set.
	 */
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	/**
	 * Held as a String, not a number, so any ordering or arithmetic needs an explicit conversion
	 * by the caller.
	 */
	public String getDbid() {
		return dbid;
	}

	public void setDbid(String dbid) {
		this.dbid = dbid;
	}

	public Integer getRecord_state() {
		return record_state;
	}

	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}

	public String getRoutePath() {
		return routePath;
	}

	public void setRoutePath(String routePath) {
		this.routePath = routePath;
	}

	public String getDest_domain_id() {
		return dest_domain_id;
	}

	public void setDest_domain_id(String dest_domain_id) {
		this.dest_domain_id = dest_domain_id;
	}

}
