/*
 * Carries a snapshot of one queue's settings and usage as plain mutable fields. TLQ72Helper's
 * query methods fill it: they set name and type, copy the configured message count, message size
 * and buffer, and derive the current count and used space by subtracting the remaining figures the
 * queue reports.
 */
package com.pelbevia.dip.mng.manager.tlq72;

public class QueueRuntimeInfo {

	private String name;
	private String type;
	private int msgNum;
	/**
	 * Messages held now: the configured msgNum minus the reported remaining message count, e.g.
	 * 1000 - 950 = 50.
	 */
	private int currentNum;
	private int msgSize;
	private int queueBuffer;
	private int queSpaceSize;// unit K
	/**
	 * Used space in the same K unit as queSpaceSize, found by subtracting the reported remaining
	 * persistent space from queSpaceSize.
	 */
	private int usedSpaceSize;

	public QueueRuntimeInfo() {

		this.name = null;
		this.type = null;
		this.msgNum = 0;
		this.currentNum = 0;
		this.msgSize = 0;
		this.queueBuffer = 0;
	    this.queSpaceSize = 0;
		this.usedSpaceSize = 0;
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getMsgNum() {
		return msgNum;
	}

	public void setMsgNum(int msgNum) {
		this.msgNum = msgNum;
	}

	public int getCurrentNum() {
		return currentNum;
	}

	public void setCurrentNum(int currentNum) {
		this.currentNum = currentNum;
	}

	public int getMsgSize() {
		return msgSize;
	}

	public void setMsgSize(int msgSize) {
		this.msgSize = msgSize;
	}

	public int getQueueBuffer() {
		return queueBuffer;
	}

	public void setQueueBuffer(int queueBuffer) {
		this.queueBuffer = queueBuffer;
	}

	public int getQueSpaceSize() {
		return queSpaceSize;
	}

	public void setQueSpaceSize(int queSpaceSize) {
		this.queSpaceSize = queSpaceSize;
	}

	public int getUsedSpaceSize() {
		return usedSpaceSize;
	}

	public void setUsedSpaceSize(int usedSpaceSize) {
		this.usedSpaceSize = usedSpaceSize;
	}

	
	
}
