/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * Definition of a send queue: it holds messages until its send connection carries them.
 */
package com.pelbevia.tlq.admin.conf;

public class SendQue extends ConfObject {

	public void setSendQueName(String name) {
		set("SendQueName", name);
	}

	public void setDefDestQueName(String name) {
		set("DefDestQueName", name);
	}

	public void setDestQCUName(String name) {
		set("DestQCUName", name);
	}

	public void setMsgNum(int msgNum) {
		set("MsgNum", msgNum);
	}

	public void setMsgSize(int msgSize) {
		set("MsgSize", msgSize);
	}

	public void setSendQDataBuff(int buff) {
		set("SendQDataBuff", buff);
	}

	public void setQueSpaceSize(int kb) {
		set("QueSpaceSize", kb);
	}

	public void setDefPersistence(int persistence) {
		set("DefPersistence", persistence);
	}

	public Attribute getMsgNum() {
		return get("MsgNum");
	}

	public Attribute getMsgSize() {
		return get("MsgSize");
	}

	public Attribute getSendQDataBuff() {
		return get("SendQDataBuff");
	}

	public Attribute getQueSpaceSize() {
		return get("QueSpaceSize");
	}
}
