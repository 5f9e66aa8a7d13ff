package com.pelbevia.dip.channel.beans;

import com.google.gson.Gson;
import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.tlq.base.TlqMessage;
import com.pelbevia.tlq.base.TlqMsgOpt;

import java.util.HashMap;
import java.util.Map;

public class TLQReceiptInfo {
	
	private String type;
	private String propId;
	private String subId;
	private String from;
	private String to;
	private long msgId;
	private String operateState;
	private String nodeId;
	
	private final String ip;
	private final int port;
	private final String qcuName;
	private final String queName;
	private final String selector;
	private final char removeFileFlag;
	
	public TLQReceiptInfo(String ip ,int port,String qcuName,String queName,String selector, char removeFileFlag){
		this.ip = ip;
		this.port = port;
		this.qcuName = qcuName;
		this.queName = queName;
		this.selector = selector;
		this.removeFileFlag = removeFileFlag;
	}

	public TlqMessage getReceiptMessage() throws Exception {
		TlqMessage msgInfo = new TlqMessage();
		msgInfo.MsgType = '\0';

		Map<String,Object> map = new HashMap<String,Object>();
		map.put("type", this.getType());
		map.put("propId", this.getPropId());
		map.put("subId", this.getSubId());
		map.put("msgId", String.valueOf(this.getMsgId()));
		map.put("operateState", this.getOperateState());
		map.put("nodeId", this.getNodeId());
		map.put("from", this.from);
		map.put("to", this.to);
		String json = JsonHelper.toJson(map);
		byte[] bb = json.getBytes(DxpContext.getSystemCodec());
		msgInfo.setMsgData(bb);
		
		msgInfo.Persistence = '\u0001';
		
		msgInfo.Priority  = 4;
		
		msgInfo.Expiry = -1;
		
		return msgInfo;
	}
	
	public TlqMsgOpt getReceiptOp(){
		TlqMsgOpt msgOpt = new TlqMsgOpt();
		msgOpt.Selector = this.getSelector();
		msgOpt.RemoveFileFlag = this.getRemoveFileFlag();
		msgOpt.QueName = this.getQueName();
		return msgOpt;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public String getOperateState() {
		return operateState;
	}

	public void setOperateState(String operateState) {
		this.operateState = operateState;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getQcuName() {
		return qcuName;
	}

	public String getQueName() {
		return queName;
	}

	public String getSelector() {
		return selector;
	}

	public char getRemoveFileFlag() {
		return removeFileFlag;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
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
	
	public String toStr(){
		Gson gson = new Gson();
		return gson.toJson(this);
	}

}
