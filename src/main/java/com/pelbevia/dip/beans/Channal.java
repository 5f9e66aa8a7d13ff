/*
 * Describes one channel type with its default port, a record state and the last update time, as a
 * plain bean with no checks.
 */
package com.pelbevia.dip.beans;

import java.util.Date;

/**
 * Row of table channal, mapped by column name (dbutils).
 */
public class Channal {

	private String id; // 通道类型: TLQ/JMX/NIO/AUTO_SYNC
	/**
	 * Kept as a String here, unlike ServerChannal, which holds a server's port as an int.
	 */
	private String port; // 默认端口
	private int record_state;
	private Date update_time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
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
