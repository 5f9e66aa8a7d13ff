/*
 * Turns a received TLQ message into a routing job and forwards its file to the next node. The
 * constructor decodes each string property of the message from Base64 into a field. doRouter
 * copies the fields back into a property map and checks the current-limit gate. It then asks the
 * shared route tree for the next hop's IP and port, resolves the file inside the configured
 * receive directory, and sends it through a TLQ sender. Current-limit state lives in the shared
 * DbMsgLoopContext map under the key flowId + subId + "routermsg", and doRouter and the two
 * current-limit methods read and update that entry.
 */
package com.pelbevia.router.task;

import com.pelbevia.dbmsg.DbMsgLoopContext;
import com.pelbevia.dip.beans.Currrent4Prop;
import com.pelbevia.dip.channel.SenderCreater;
import com.pelbevia.dip.channel.api.ISender;
import com.pelbevia.dip.channel.beans.TLQMsgInfo;
import com.pelbevia.dip.channel.cons.Configuraction;
import com.pelbevia.dip.channel.record.TLQBreakPoint;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.PlatFormBase64;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteMsg;
import com.pelbevia.tlq.base.TlqMessage;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouterTask implements Serializable{
	private static final long serialVersionUID = 6212094230235121449L;
	private static final Logger logger = LoggerFactory.getLogger(RouterTask.class);
	private String flowId;
	private String subId;
	private Long msgId;
	private String fileName;
	/**
	 * Carried under the property key "tlq_f_msg" both when it is read and when it is sent on.
	 */
	private String fmsgSign;
	private String fmsg;
	/**
	 * Carried under the property key "destsource", not under a key matching the field name.
	 */
	private String difMsg;
	private String orderlyFlag;
	private int seq;
	private int tpm;
	private long queryBatchTime;
	private long subBatchTime;
	/**
	 * Defaults to 1 when the property is absent, while the other numeric fields default to 0.
	 */
	private int isZip;
	private int isSsl;
	private int dataNum;
	private int dataType;
	/**
	 * The constructor never sets this, so it stays 0 unless a setter fills it before doRouter.
	 */
	private long fileSize;
	private String from;
	private String to;
	private String channelId;
	private String routePath;
	private String mngNodeId;
	/**
	 * destNodeId and destServerId are not read from the message; only their setters fill them, and
	 * doRouter passes them to the route lookup.
	 */
	private String destNodeId;
	private String destServerId;
	private String cascadeType;

	public RouterTask() {}

	/**
	 * Builds a task from message properties, using deCodeKeyStr for each one, so a missing, empty
	 * or undecodable property becomes null. Numeric keys are decoded twice: once for the null
	 * check and once for parsing. A non-numeric decoded value makes parseInt or parseLong throw,
	 * which fails construction.
	 */
	public RouterTask(TlqMessage msgInfo) throws Exception {
		this.flowId = deCodeKeyStr(msgInfo, "flowId");
		this.subId = deCodeKeyStr(msgInfo, "subId");
		// msgId is required: a null from deCodeKeyStr makes Long.valueOf throw
		// NumberFormatException.
		this.msgId = Long.valueOf(deCodeKeyStr(msgInfo, "msgId"));
		this.fileName = deCodeKeyStr(msgInfo, "FILE_NAME");
		this.fmsgSign =deCodeKeyStr(msgInfo,"tlq_f_msg");
		this.fmsg = deCodeKeyStr(msgInfo,"fmsg");
		this.difMsg =deCodeKeyStr(msgInfo,"destsource");
		this.seq = deCodeKeyStr(msgInfo,"seq")==null?0:Integer.parseInt(deCodeKeyStr(msgInfo,"seq"));
		this.tpm = deCodeKeyStr(msgInfo,"tpm")==null?0:Integer.parseInt(deCodeKeyStr(msgInfo,"tpm"));
		this.queryBatchTime = deCodeKeyStr(msgInfo,"queryBatchTime")==null?0:Long.parseLong(deCodeKeyStr(msgInfo,"queryBatchTime"));
		this.subBatchTime = deCodeKeyStr(msgInfo,"subBatchTime")==null?0:Long.parseLong(deCodeKeyStr(msgInfo,"subBatchTime"));
		// The ternary yields the same value either way, so orderlyFlag is simply the decoded value
		// or null.
		this.orderlyFlag = deCodeKeyStr(msgInfo,"orderlyFlag")==null?null:deCodeKeyStr(msgInfo,"orderlyFlag");
		this.isZip = deCodeKeyStr(msgInfo,"isZip")==null?1:Integer.parseInt(deCodeKeyStr(msgInfo,"isZip"));;
		this.isSsl = deCodeKeyStr(msgInfo,"isSsl")==null?0:Integer.parseInt(deCodeKeyStr(msgInfo,"isSsl"));;
		this.dataType = deCodeKeyStr(msgInfo,"dataType")==null?0:Integer.parseInt(deCodeKeyStr(msgInfo,"dataType"));;
		this.dataNum = deCodeKeyStr(msgInfo,"dataNum")==null?0:Integer.parseInt(deCodeKeyStr(msgInfo,"dataNum"));;
		this.from = deCodeKeyStr(msgInfo,"from");
		this.to = deCodeKeyStr(msgInfo,"to");
		this.channelId = deCodeKeyStr(msgInfo,"channelId");
		this.routePath = deCodeKeyStr(msgInfo,"routePath");
		this.mngNodeId = deCodeKeyStr(msgInfo,"mngNodeId");
		this.cascadeType = deCodeKeyStr(msgInfo,"cascadeType");
	}

	public String getFmsgSign() {
		return this.fmsgSign;
	}

	public void setFmsgSign(String fmsgSign) {
		this.fmsgSign = fmsgSign;
	}

	public String getFmsg() {
		return this.fmsg;
	}

	public void setFmsg(String fmsg) {
		this.fmsg = fmsg;
	}

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFlowId() {
		return this.flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getDifMsg() {
		return this.difMsg;
	}

	public void setDifMsg(String difMsg) {
		this.difMsg = difMsg;
	}

	public int getSeq() {
		return this.seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getTpm() {
		return this.tpm;
	}

	public void setTpm(int tpm) {
		this.tpm = tpm;
	}

	public long getQueryBatchTime() {
		return this.queryBatchTime;
	}

	public void setQueryBatchTime(long queryBatchTime) {
		this.queryBatchTime = queryBatchTime;
	}

	public String getOrderlyFlag() {
		return this.orderlyFlag;
	}

	public void setOrderlyFlag(String orderlyFlag) {
		this.orderlyFlag = orderlyFlag;
	}


	public int getIsZip() {
		return isZip;
	}

	public void setIsZip(int isZip) {
		this.isZip = isZip;
	}

	public int getIsSsl() {
		return isSsl;
	}

	public void setIsSsl(int isSsl) {
		this.isSsl = isSsl;
	}

	public int getDataNum() {
		return dataNum;
	}

	public void setDataNum(int dataNum) {
		this.dataNum = dataNum;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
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

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getRoutePath() {
		return routePath;
	}

	public void setRoutePath(String routePath) {
		this.routePath = routePath;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public Long getMsgId() {
		return msgId;
	}

	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}

	public String getMngNodeId() {
		return mngNodeId;
	}

	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}

	public String getDestNodeId() {
		return destNodeId;
	}

	public void setDestNodeId(String destNodeId) {
		this.destNodeId = destNodeId;
	}

	public String getDestServerId() {
		return destServerId;
	}

	public void setDestServerId(String destServerId) {
		this.destServerId = destServerId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getSubBatchTime() {
		return subBatchTime;
	}

	public void setSubBatchTime(long subBatchTime) {
		this.subBatchTime = subBatchTime;
	}

	public String getCascadeType() {
		return cascadeType;
	}

	public void setCascadeType(String cascadeType) {
		this.cascadeType = cascadeType;
	}

	/**
	 * Returns false without sending when the current-limit slot belongs to another message, when
	 * the route has no IP, or when the file resolves outside the receive directory. Returns true
	 * after a send. Exceptions from the route tree, the configuration or the sender propagate to
	 * the caller.
	 */
	public boolean doRouter() throws Exception {
		Map<String, Object> prop = new HashMap<String, Object>();
		prop.put("flowId", this.flowId);
		// Optional string fields are added only when non-empty, so the receiver sees the key
		// missing rather than empty. The numeric fields and
		// from/to/channelId/routePath/mngNodeId/cascadeType are always put, even when null.
		if (StringUtils.isNotEmpty(this.subId)) {
			prop.put("subId", this.subId);
		}
		prop.put("msgId", this.msgId);
		if (StringUtils.isNotEmpty(this.fileName)) {
			prop.put("FILE_NAME", this.fileName);
		}
		if (StringUtils.isNotEmpty(this.difMsg)) {
			prop.put("destsource", this.difMsg);
		}
		if (StringUtils.isNotEmpty(this.fmsgSign)) {
			prop.put("tlq_f_msg", this.fmsgSign);
		}
		if (StringUtils.isNotEmpty(this.fmsg)) {
			prop.put("fmsg", this.fmsg);
		}
		if (StringUtils.isNotEmpty(this.orderlyFlag)) {
			prop.put("orderlyFlag", this.orderlyFlag);
		}
		prop.put("fileSize", this.fileSize);
		prop.put("seq", this.seq);
		prop.put("tpm", this.tpm);
		prop.put("queryBatchTime", this.queryBatchTime);
		prop.put("subBatchTime", this.subBatchTime);

		prop.put("isZip", this.isZip);
		prop.put("isSsl", this.isSsl);
		prop.put("dataNum", this.dataNum);
		prop.put("dataType", this.dataType);
		prop.put("from", this.from);
		prop.put("to", this.to);
		prop.put("channelId", this.channelId);
		prop.put("routePath", this.routePath);
		prop.put("mngNodeId", this.mngNodeId);
		prop.put("cascadeType", this.cascadeType);
		// While the gate is on (state 0), the message is tagged "currentLimit" and must claim the
		// slot by matching the stored msgId. A mismatch aborts before any routing. A successful
		// claim sets the state to 1.
		if (isCurrentLimitOn(this.flowId, this.subId)){
			prop.put("currentLimit","currentLimit");
			if (!markCurrentLimitSended(this.flowId,this.subId,this.msgId)){
				return false;
			}
		}

		ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
		// The route is looked up by subId, or by flowId when subId is null or the literal "null"
		// (see routerFlowId).
		RouteMsg routeMsg = tree.getNextNodeAndRoutePath(routerFlowId(this.flowId,this.subId), this.routePath,this.destNodeId,this.destServerId,false);
		String ip = routeMsg.getIp();
		int port = routeMsg.getPort();
		if (StringUtils.isEmpty(ip)) {
			logger.error("CachedMsgSendHandler putAndSend Ip is null!");
			return false;
		}
		// The destination queue manager and queue names come from the system configuration; only
		// the IP and port depend on the route.
		TLQMsgInfo tlqMsgInfo = new TLQMsgInfo(ip, port, MngAgent.getSysConfiger().getTlqSendQcuName(), MngAgent.getSysConfiger().getTlqSendQueueName(), "", '\000');

		String rcvfileDir = String.valueOf(MngAgent.getSysConfiger().getTlqRcvfileDir());
		// The file name is treated as relative to the receive directory. For example, with
		// directory /data/rcv, the name "a.dat" becomes /data/rcv/a.dat.
		String fullFileName = new StringBuilder(rcvfileDir).append(File.separator).append(this.fileName).toString();
		// Rejects names that normalize to a path outside the directory, such as "../x", and an
		// empty name, which resolves to the directory itself.
		if (!isInsideDir(rcvfileDir, fullFileName)) {
			logger.error("router file:[{}] is not inside receive dir:[{}]!", new Object[] { this.fileName, rcvfileDir });
			return false;
		}
		// From here on, fileName holds the joined path, so getFileName returns the prefixed name
		// after this call.
		this.fileName = fullFileName;
		tlqMsgInfo.setFileName(this.fileName);

		// Replies and faults are addressed back to this local node and server.
		tlqMsgInfo.getSysProp().put("faultTo", MngAgent.getSysConfiger().getLocalNodeCode());
		tlqMsgInfo.getSysProp().put("replyTo", MngAgent.getSysConfiger().getLocalNodeCode());
		tlqMsgInfo.getSysProp().put("replyServerId", MngAgent.getSysConfiger().getLocalServerId());
		tlqMsgInfo.getSysProp().put("faultServerId", MngAgent.getSysConfiger().getLocalServerId());
		tlqMsgInfo.getExtProp().putAll(prop);

		// The connection id comes from the breakpoint record for this msgId.
		tlqMsgInfo.setConnId(TLQBreakPoint.getInstance().getConnId(this.msgId));
		ISender sender = SenderCreater.createSender(Configuraction.TLQ_SENDER.getValue());
		sender.configure(null);
		sender.sendMsg(tlqMsgInfo);
		logger.debug("router file:[{}] to destNode :[{}] ok.", new Object[] { this.fileName, this.to });
		// A successful claim above has already set the state to 1, so this check only acts if the
		// entry's state is 0 again by now.
		if ((isCurrentLimitOn(this.flowId,this.subId))&&(!markCurrentLimitSended(this.flowId,this.subId,this.msgId))){
			return false;
		}
		return true;
	}
	/**
	 * Normalizes both paths to absolute form and requires the target to lie strictly below the
	 * base. Path.startsWith compares whole name elements, so /data/rcv2/f is not inside /data/rcv.
	 * A name like "a/../../etc" normalizes to /data/etc and fails.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		Path base = Paths.get(baseDir + File.separator).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * subId takes priority; a null subId, or the string "null", falls back to flowId.
	 */
	private String routerFlowId(String flowId,String subId){
		if (subId==null||"null".equals(subId)){
			return flowId;
		}
		return subId;
	}
	
	/**
	 * The key is built from String.valueOf(propId) + subId + "routermsg", so a null subId is
	 * appended as the text "null". The limit counts as on only when an entry exists and its state
	 * is 0.
	 */
	public boolean isCurrentLimitOn(String propId,String subId){
		Currrent4Prop currrent4Prop = DbMsgLoopContext.getInstance().getCurrentlimit().get(new StringBuilder(String.valueOf(propId)).append(subId).append("routermsg").toString());
		if (currrent4Prop!=null&&currrent4Prop.getCurrentState().get()==0){
			return true;
		}
		return false;
	}

	/**
	 * Returns true when no entry exists, which lets the send proceed, and logs an error. When the
	 * entry's msgId equals this one, it sets the state to 1 and returns true. For any other msgId
	 * it returns false.
	 */
	public boolean markCurrentLimitSended(String propId,String subId,long msgId){
		Currrent4Prop currrent4Prop = DbMsgLoopContext.getInstance().getCurrentlimit().get(new StringBuilder(String.valueOf(propId)).append(subId).append("routermsg").toString());
		if (currrent4Prop!=null){
			if (msgId==currrent4Prop.getMsgId()){
				logger.debug("Current Limit propId:[{}],subId:[{}],msgId[{}] sended success!",new Object[] { propId,subId,msgId });
				DbMsgLoopContext.getInstance().getCurrentlimit().get(new StringBuilder(String.valueOf(propId)).append(subId).append("routermsg").toString()).getCurrentState().set(1);
				return true;
			}
			logger.info("Current Limit propId:[{}],subId:[{}],msgId[{}],currentMsgId[{}] is not same!",new Object[] { propId,subId,msgId,currrent4Prop.getMsgId() });
			return false;
		}
		logger.error("Current Limit propId:[{}],subId:[{}],msgId[{}] can not found!",new Object[] { propId,subId,msgId });
		return true;
	}
	/**
	 * Returns null for an empty raw value and for any exception during lookup or decoding, logging
	 * the exception at info level. The raw, still encoded value is logged at debug level before
	 * decoding.
	 */
	public String deCodeKeyStr(TlqMessage msgInfo ,String keyStr){
		try{
			String valStr = msgInfo.getStringProperty(keyStr);
			logger.debug("key:[{}],value:[{}]", new Object[] { keyStr, valStr });
			if (StringUtil.isEmptyStr(valStr)) {
				return null;
			}
			return PlatFormBase64.deCodetoString(valStr);
		}catch(Exception e){
			logger.info("deCode occurs error:",e);
			return null;
		}
	}
}
