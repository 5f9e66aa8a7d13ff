/*
 * Carries one receipt notification: its type, sender and receiver, the ids of the business message
 * and node, and an indication text. Subjects fill it through setters and pass it to observers, and
 * toStr renders it as JSON for logging.
 */
package com.pelbevia.dip.channel.observer;

import com.google.gson.Gson;

/**
 * 回执事件, 由Subject收到回执后通知给观察者
 */
public class ObserverEvent {

	private String type;
	private String from;
	private String to;
	private String propId;
	private String subId;
	private long msgId;
	private String indication;
	private String nodeId;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getPropId() {
		return propId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public String getIndication() {
		return indication;
	}

	public void setIndication(String indication) {
		this.indication = indication;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * A new Gson is built on each call. Gson leaves out null fields by default, but msgId is
	 * primitive and always appears, as 0 when never set.
	 */
	public String toStr() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
