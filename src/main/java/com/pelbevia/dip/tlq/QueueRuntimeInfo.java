/*
 * Mutable snapshot of one queue's runtime figures: its name and type, message counts, message
 * size, buffer, total space and used space. Numbers start at 0 and strings at null. The setters
 * accept any value, and unlike the message beans this class is not Serializable.
 */
package com.pelbevia.dip.tlq;

public class QueueRuntimeInfo {

	private String name = null;
	private String type = null;
	private int msgNum = 0;
	private int currentNum = 0;
	private int msgSize = 0;

	private int queueBuffer = 0;
	private int queSpaceSize = 0;
	private int usedSpaceSize = 0;
	
	
	/**
	 * Leaves every field at its initial value, so an unfilled instance reads as name null with all
	 * counts 0.
	 */
	public QueueRuntimeInfo() {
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
