/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * Definition of a send connection: it carries its send queue's messages to the broker at
 * ConnPort (the host is not looked at). ConnStatus 1 = started, 0 = stopped.
 */
package com.pelbevia.tlq.admin.conf;

public class SendConn extends ConfObject {

	public void setConnName(String name) {
		set("ConnName", name);
	}

	public void setHostName(String host) {
		set("HostName", host);
	}

	public void setConnPort(int port) {
		set("ConnPort", port);
	}

	public void setSendQueName(String name) {
		set("SendQueName", name);
	}

	public void setConnStatus(int status) {
		set("ConnStatus", status);
	}

	public void setConnType(int type) {
		set("ConnType", type);
	}

	public void setLineType(String lineType) {
		set("LineType", lineType);
	}

	public void setDiscInterval(int seconds) {
		set("DiscInterval", seconds);
	}

	public void setBeatInterval(int seconds) {
		set("BeatInterval", seconds);
	}

	public Attribute getHostName() {
		return get("HostName");
	}

	public Attribute getConnPort() {
		return get("ConnPort");
	}
}
