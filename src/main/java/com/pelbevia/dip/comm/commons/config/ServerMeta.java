/*
 * Holds the connection settings for one peer: name, host, port, user, password and a per-message
 * length limit that defaults to 512 * 1024 bytes. Values come from a slash-separated string, from
 * the five-argument constructor or from setters. getID and toString build text keys from them.
 */
package com.pelbevia.dip.comm.commons.config;

import com.pelbevia.dip.comm.commons.DXPException;

public class ServerMeta {
	
	private String serverName;

	// 建立了连接的客户端的用户名  或者客户连接的服务器的名称
	private String userName;
	// 客户连接的密码
	private String passwd;

	// 连接对方的地址 ip 或者 域名
	private String serverAddress;

	// 连接对方的端口
	private int port;

	// 一次最大消息的长度
	private int MaxPackageLength = 512 * 1024;

	public ServerMeta() {
	}

	/**
	 * Splits on '/'. A single part sets only serverName; otherwise parts 1 to 4 give host, port,
	 * user and password, so "main/host1/8080/u/p" gives port 8080. A null input throws a
	 * NullPointerException that is caught here, which leaves every field at its default.
	 */
	public ServerMeta(String in) throws DXPException{
		try {
			String[] tmp = in.split("/");
			this.serverName = tmp[0];
			if (tmp.length == 1)
				return;
			this.serverAddress = tmp[1].trim();
			this.port = Integer.valueOf(tmp[2].trim()).intValue();
			this.userName = tmp[3].trim();
			this.passwd = tmp[4].trim();
		} catch (NullPointerException e) {
		}
	}

	public ServerMeta(String name, String passwd, String ip, int port, int max) {
		this.userName = name;
		this.passwd = passwd;
		this.serverAddress = ip;
		this.port = port;
		this.MaxPackageLength = max;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getMaxPackageLength() {
		return MaxPackageLength;
	}

	public void setMaxPackageLength(int maxPackageLength) {
		this.MaxPackageLength = maxPackageLength;
	}

	/**
	 * Built from host and port only, e.g. "host1_8080"; user and password do not change it.
	 */
	public String getID() {
		return this.serverAddress + "_" + this.port;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String toString() {
		if (serverAddress != null)
			return this.userName + "/" + this.serverAddress + "/" + this.port;
		else
			return this.userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * Compares host, port and password, but not user or server name.
	 */
	public boolean equal(ServerMeta client) {
		if (client.getServerAddress().equals(this.getServerAddress())
				&& client.getPort() == this.getPort()
				&& client.getPasswd().equals(this.getPasswd())
				)
		{
			return true;
		} else {
			return false;
		}

	}
}
