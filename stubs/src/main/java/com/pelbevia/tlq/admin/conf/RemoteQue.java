/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * Definition of a remote queue: a put on it goes to its send queue, bound for DestQueName.
 */
package com.pelbevia.tlq.admin.conf;

public class RemoteQue extends ConfObject {

	public void setRemoteQueName(String name) {
		set("RemoteQueName", name);
	}

	public void setDestQueName(String name) {
		set("DestQueName", name);
	}

	public void setSendQueName(String name) {
		set("SendQueName", name);
	}

	public void setDefPersistence(int persistence) {
		set("DefPersistence", persistence);
	}
}
