/*
 * Runs one message-handling job on its own thread. It picks a CachedMsgHandler from the
 * DbMsgLoopContext singleton, using a key chosen from msgType and cascadeType, and passes it the
 * task's identifiers. When no handler is registered under that key, it logs an error and records a
 * true flag in the context's work map instead.
 */
package com.pelbevia.dbmsg.task;

import com.pelbevia.dbmsg.DbMsgLoopContext;
import com.pelbevia.dbmsg.handler.CachedMsgHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbMsgTask extends Thread{

	private static final Logger logger = LoggerFactory.getLogger(DbMsgTask.class);
	private String propId ;
	private String destId ;
	private String msgType ;
	private String orderlyFlag;
	private String subId;
	private String cascadeType;


	public DbMsgTask(String propId, String destId, String msgType,String subId,String cascadeType) {
		// The thread name is "DbMsgTask-" plus propId, e.g. "DbMsgTask-p1"; a null propId gives
		// "DbMsgTask-null".
		super.setName(new StringBuilder("DbMsgTask-").append(propId).toString());
		this.propId = propId ;
		this.destId = destId;
		this.msgType = msgType ;
		this.subId = subId ;
		this.cascadeType = cascadeType;//类型为“cascade”，后续根据类型查找不同的处理类
	}

	@Override
	public void run() {
		CachedMsgHandler deh = null;
		// Cascade messages of type destsource or tlqfdecode share the handler registered under the
		// cascadeType key; every other task is looked up by msgType. When cascadeType is
		// "cascade", msgType must be non-null or equals throws.
		if("cascade".equals(cascadeType) && (msgType.equals("destsource") || msgType.equals("tlqfdecode"))){
			deh = DbMsgLoopContext.getInstance().getEvent(cascadeType) ;
		}else {
			deh = DbMsgLoopContext.getInstance().getEvent(msgType) ;
		}
		if(deh != null){
			deh.handMsg(propId, destId,msgType,subId,cascadeType);
		}else{
			logger.error("can not find msgType:[{}] for propId:[{}]+destId:[{}].",msgType,propId, destId);
			// The key joins propId, destId, msgType and subId with no separator, e.g. "p1", "d2",
			// "x", "s" give "p1d2xs"; cascadeType is left out.
			DbMsgLoopContext.getInstance().getWorkProp().put(new StringBuilder(String.valueOf(propId)).append(destId).append(msgType).append(subId).toString(), true);
		}
	}

	public String getPropId() {
		return propId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

	public String getDestId() {
		return destId;
	}

	public void setDestId(String destId) {
		this.destId = destId;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public String getOrderlyFlag() {
		return orderlyFlag;
	}

	public void setOrderlyFlag(String orderlyFlag) {
		this.orderlyFlag = orderlyFlag;
	}

	public String getCascadeType() {
		return cascadeType;
	}

	public void setCascadeType(String cascadeType) {
		this.cascadeType = cascadeType;
	}
}
