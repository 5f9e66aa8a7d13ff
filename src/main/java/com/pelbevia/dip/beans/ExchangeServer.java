/*
 * Describes one physical server of a node: its name, owning node, JMX management port, managing
 * node, record state and update time. The field names use underscores to match the column names,
 * so the getters and setters must keep the same spelling.
 */
package com.pelbevia.dip.beans;

import java.util.Date;

/**
 * Row of table server (a physical server of a node), mapped by column name (dbutils).
 */
public class ExchangeServer {

	private String id;
	private String name;
	private String node_id;
	/**
	 * A primitive int, so an unset port is 0 and never null.
	 */
	private int mng_agent_port; // JMX管理端口
	private String mng_node_id;
	private int record_state;
	private Date update_time;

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

	public String getNode_id() {
		return node_id;
	}

	public void setNode_id(String node_id) {
		this.node_id = node_id;
	}

	public int getMng_agent_port() {
		return mng_agent_port;
	}

	public void setMng_agent_port(int mng_agent_port) {
		this.mng_agent_port = mng_agent_port;
	}

	public String getMng_node_id() {
		return mng_node_id;
	}

	public void setMng_node_id(String mng_node_id) {
		this.mng_node_id = mng_node_id;
	}

	public int getRecord_state() {
		return record_state;
	}

	public void setRecord_state(int record_state) {
		this.record_state = record_state;
	}

	public Date getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}
}
