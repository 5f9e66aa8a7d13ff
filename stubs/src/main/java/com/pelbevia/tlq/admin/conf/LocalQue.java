/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * A local queue: the queue a message is finally taken from.
 */
package com.pelbevia.tlq.admin.conf;

public class LocalQue extends ConfObject {

	public Attribute getMsgNum() {
		return get("MsgNum");
	}

	public Attribute getMsgSize() {
		return get("MsgSize");
	}

	public Attribute getLocalQueDataBuff() {
		return get("LocalQueDataBuff");
	}

	public Attribute getQueSpaceSize() {
		return get("QueSpaceSize");
	}
}
