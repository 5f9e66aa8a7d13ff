package com.pelbevia.dip.mng.manager.tlq72;

/**
 * Snapshot of one send connection: its name, the host and port it connects to, and whether it is
 * linked.
 */
public class SndConnRuntimeInfo {

	private String name;
	private String host;
	private int port;
	private boolean link;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isLink() {
		return link;
	}

	public void setLink(boolean link) {
		this.link = link;
	}
}
