package com.pelbevia.datasync.model;

import com.pelbevia.dip.mng.server.MngAgent;

public class ServerVo {

	/**
	 * 服务器id
	 */
	private String serverId;

	/**
	 * 数据同步服务ip
	 */
	private String ip;

	/**
	 * 数据同步服务端口(AUTO_SYNC)
	 */
	private int port;

	/**
	 * No caller sets the credentials; they are the ones MngAgent starts the sync server with.
	 */
	private String userName = MngAgent.getSysConfiger().getSyncUser();

	private String password = MngAgent.getSysConfiger().getSyncPwd();

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

}
