/*
 * Mutable holder of a server's name, credentials and address. startServer fills it, naming the
 * server "AUTO_SYNC", and hands it to ServerUtil. The strings stay null and the port stays 0 until
 * they are set.
 */
package com.pelbevia.dip.comm.core.api;

/**
 * 服务端配置: 名称、用户名、密码、地址和端口
 */
public class ServerConf {

	private String servername;
	private String username;
	private String password;
	private String ip;
	private int port;

	public String getServername() {
		return servername;
	}

	public void setServername(String servername) {
		this.servername = servername;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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
}
