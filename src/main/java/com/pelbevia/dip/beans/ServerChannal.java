package com.pelbevia.dip.beans;

import java.util.Date;

/**
 * Row of table server_channal: the port a server uses for one channel, mapped by column name
 * (dbutils).
 */
public class ServerChannal {

	private String id;
	private String server_id;
	private String channal_id; // 以通道类型(TLQ/JMX/NIO/AUTO_SYNC)结尾
	private int port;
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

	public String getChannal_id() {
		return channal_id;
	}

	public void setChannal_id(String channal_id) {
		this.channal_id = channal_id;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public Date getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}
}
