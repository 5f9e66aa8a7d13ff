/*
 * Ties one IP address to a server through server_id, with a record state and the last update time.
 * It makes no format check on the address.
 */
package com.pelbevia.dip.beans;

import java.util.Date;

/**
 * Row of table server_ip, mapped by column name (dbutils).
 */
public class ServerIp {

	private String id;
	private String server_id;
	private String ip;
	/**
	 * A primitive int, so it reads as 0 until it is set.
	 */
	private int record_state;
	private Date update_time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServer_id() {
		return server_id;
	}

	public void setServer_id(String server_id) {
		this.server_id = server_id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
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
