/*
 * Mutable carrier for one cached outgoing message: where it goes, its batch and sequence numbers,
 * its payload form, and its transport flags. Only msgid gets a value at construction; every other
 * field keeps its Java default until a setter runs. So numeric fields read 0 and strings read null
 * when nobody set them.
 */
package com.pelbevia.dip.message;

import com.pelbevia.cache.utils.CacheKeyUtils;

import java.sql.Timestamp;

public class DbCacheMsg {

	/**
	 * Each new instance takes a fresh key from CacheKeyUtils when it is created. setMsgid can
	 * replace it, for example to rebuild a message with a known id.
	 */
	private long msgid = CacheKeyUtils.getUniqueKey();
	private String propid;
	private String subId;
	private String dataFileName;
	private int seq;
	private int tpm;// 原推送命令批次号
	private int packageDataNum;// 实际打包数据数量
	private String destSourceId;
	private int msgState;
	/**
	 * Both batch times default to 0 until set.
	 */
	private long queryBatchTime;
	private long subBatchTime;
	private Timestamp opTime;
	private String msgType;//消息类型：FILE表示文件传输;DATA表示数据消息发送
	private String attchMsg;
	private String destNodeId;
	private String destServerId;
	// 标记是否顺序控制，如果有顺序控制时，只发送一个 1/0
	private String orderlyFlag;
	/**
	 * Defaults to 0 until set.
	 */
	private int isSsl;
	/**
	 * Together with dataType's default of 0, a new instance reads as uncompressed data from the
	 * source side until these fields are set.
	 */
	private int isZip;//0:不压缩，1：压缩
	private int dataType;// 数据来源；0-源端；1-总线
	private long fileSize;

	private String cascadeType;//级联发送标记
	
	public long getMsgid() {
		return msgid;
	}
	public void setMsgid(long msgid) {
		this.msgid = msgid;
	}
	public String getPropid() {
		return propid;
	}
	public void setPropid(String propid) {
		this.propid = propid;
	}

	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public String getDestSourceId() {
		return destSourceId;
	}
	public void setDestSourceId(String destSourceId) {
		this.destSourceId = destSourceId;
	}
	public int getMsgState() {
		return msgState;
	}
	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}
	public Timestamp getOpTime() {
		return opTime;
	}
	public void setOpTime(Timestamp opTime) {
		this.opTime = opTime;
	}
	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	public String getAttchMsg() {
		return attchMsg;
	}
	public void setAttchMsg(String attchMsg) {
		this.attchMsg = attchMsg;
	}
	public String getDataFileName() {
		return dataFileName;
	}
	public void setDataFileName(String dataFileName) {
		this.dataFileName = dataFileName;
	}
	public String getDestNodeId() {
		return destNodeId;
	}
	public void setDestNodeId(String destNodeId) {
		this.destNodeId = destNodeId;
	}

	public int getPackageDataNum() {
		return packageDataNum;
	}
	public void setPackageDataNum(int packageDataNum) {
		this.packageDataNum = packageDataNum;
	}
	public String getSubId() {
		return subId;
	}
	public void setSubId(String subId) {
		this.subId = subId;
	}

	public long getQueryBatchTime() {
		return queryBatchTime;
	}
	public void setQueryBatchTime(long queryBatchTime) {
		this.queryBatchTime = queryBatchTime;
	}
	public long getSubBatchTime() {
		return subBatchTime;
	}
	public void setSubBatchTime(long subBatchTime) {
		this.subBatchTime = subBatchTime;
	}
	public int getTpm() {
		return tpm;
	}
	public void setTpm(int tpm) {
		this.tpm = tpm;
	}
	public String getOrderlyFlag() {
		return orderlyFlag;
	}
	public void setOrderlyFlag(String orderlyFlag) {
		this.orderlyFlag = orderlyFlag;
	}
	public int getIsSsl() {
		return isSsl;
	}
	public int getIsZip() {
		return isZip;
	}
	public void setIsSsl(int isSsl) {
		this.isSsl = isSsl;
	}
	public void setIsZip(int isZip) {
		this.isZip = isZip;
	}
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	public long getFileSize() {
		return fileSize;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public String getDestServerId() {
		return destServerId;
	}
	public void setDestServerId(String destServerId) {
		this.destServerId = destServerId;
	}
	public String getCascadeType() {
		return cascadeType;
	}
	public void setCascadeType(String cascadeType) {
		this.cascadeType = cascadeType;
	}
	
}
