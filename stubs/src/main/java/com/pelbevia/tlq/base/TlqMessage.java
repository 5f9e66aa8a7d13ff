/*
 * Stand-in for the TLQ message queue library (client API), which can't be had here.
 * A message as it is put to and taken from a queue of the on-disk store (see TlqStore).
 */
package com.pelbevia.tlq.base;

import java.util.HashMap;
import java.util.Map;

public class TlqMessage {

	/** 1 = file message (the data names the file), 0 = buffer message. */
	public char MsgType;
	public char Persistence;
	public int Priority;
	public int Expiry;
	/** Given by the store on put. */
	public byte[] MsgId;

	byte[] data;
	byte[] usrContext;
	Map<String, String> props = new HashMap<String, String>();

	public void setMsgData(byte[] data) {
		this.data = data;
	}

	public byte[] getMsgData() {
		return data;
	}

	public void setStringProperty(String key, String value) {
		props.put(key, value);
	}

	/** Null when the message has no such property. */
	public String getStringProperty(String key) {
		return props.get(key);
	}

	public void setUsrContext(byte[] usrContext) {
		this.usrContext = usrContext;
	}
}
