/*
 * Sends messages cached in the msg_cache table to the next route hop over a TLQ sender, one oldest
 * pending row per call, and then cleans up once receipts arrive. handMsg picks the lowest-msgid
 * row in state 1, builds a header from its attch_msg JSON and columns, and sends the file it
 * names. It also records the flow in flowMap, which a background TimeoutReceipt thread scans for
 * flows that have waited too long. Receipt events of type "send" come back through handleEvent. On
 * success, NormalTask deletes every sent row (state 2) up to the receipted msgid, along with its
 * file when no longer used, and writes monitor logs. The flowMap timestamps and the inherited
 * receipt lock are the state shared by the sending calls, the receipt tasks and the timeout
 * thread.
 */
package com.pelbevia.dbmsg.handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.context.CorePool;
import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.DataMonitorLog;
import com.pelbevia.dip.beans.FileMonitorLog;
import com.pelbevia.dip.beans.Prop4Receipt;
import com.pelbevia.dip.channel.SenderCreater;
import com.pelbevia.dip.channel.api.ISender;
import com.pelbevia.dip.channel.beans.TLQMsgInfo;
import com.pelbevia.dip.channel.beans.TLQReceiptInfo;
import com.pelbevia.dip.channel.cons.Configuraction;
import com.pelbevia.dip.channel.cons.OperateState;
import com.pelbevia.dip.channel.cons.TaskType;
import com.pelbevia.dip.channel.observer.Observer;
import com.pelbevia.dip.channel.observer.ObserverEvent;
import com.pelbevia.dip.channel.receipt.ReceiptHandler;
import com.pelbevia.dip.channel.record.TLQBreakPoint;
import com.pelbevia.dip.database.FilePubDBHandle;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.moni.component.NodeMonitorComponent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.util.DbCacheMsgUtils;
import com.pelbevia.dip.util.ExceptionUtil;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.MngAgentUtils;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteMsg;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.router.message.ServerChannalEnmu;
import com.pelbevia.tlq.base.TlqException;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送缓存消息并处理其回执。
 *
 */
public class CachedMsgSendHandler extends AbstractCachedMsgHandler implements Observer{

	private final Logger logger = LoggerFactory.getLogger(CachedMsgSendHandler.class);
	/**
	 * Keyed by propId alone, or by propId and subId joined with "->". An entry is added only when
	 * the key is absent, so its stored time is the first time the flow was seen since the entry
	 * was last removed. Entries are removed by reLoadFlowTime and by the timeout thread. A
	 * ConcurrentHashMap is used because handler calls, receipt tasks and the timeout thread all
	 * touch the map.
	 */
	private Map<String, Prop4Receipt> flowMap;
	/**
	 * Milliseconds. A flow becomes eligible for a timeout receipt only after gapTimes*THRITY ms
	 * have passed since its recorded time. For example, a configured gap of 2 gives 2000 ms, which
	 * is then multiplied by THRITY.
	 */
	private Long gapTimes;
	/**
	 * Milliseconds. The timeout thread sleeps cycleTimes*THREE between scans.
	 */
	private Long cycleTimes;
	/**
	 * The order matters: flowMap must exist before recordFlow runs, and cycleTimes and gapTimes
	 * must be assigned before the thread starts, because the thread's first action unboxes
	 * cycleTimes. Each construction starts one more timeout thread.
	 */
	public CachedMsgSendHandler(){
		//维护一个无阻塞、线程安全的流程记录缓存
		flowMap = new ConcurrentHashMap<String, Prop4Receipt>();
		// Rows already in state 2 at startup are seeded into flowMap so their flows can still get
		// timeout receipts. The result is null if the query failed.
		List<Map<String, Object>> result = querySendedMsgs();
		if(result!=null&&result.size()>0){
			for(Map<String,Object> msgInfo : result){//将启动的时候存在的流程数据添加到缓存中
				// An empty sub_id produces a bare propId key in recordFlow.
				String propId = (String) msgInfo.get("propid");
				String subId = (String) msgInfo.get("sub_id");
				recordFlow(propId,subId);
			}
		}
		// Configured values are in seconds; a value of 10 becomes 10000 ms.
		cycleTimes = MngAgent.getSysConfiger().getReceiverCycleTimes()*1000L;
		gapTimes = MngAgent.getSysConfiger().getReceiverGapTimes()*1000L;
		new TimeoutReceipt().start();
	}

	/*
	 * message flow spliter
	 */
	private final String spliter = "->";
	/**
	 * 返回当前handler类型。
	 * @return
	 */
	@Override
	public String getHandlerType() {
		// Used as the msg_type filter in the timeout, delete and delCacheMsg queries, so only rows
		// of type "resend" are cleaned up by this handler.
		return "resend";
	}




	/**
	 * 处理指定流程、指定目的节点的数据
	 * @param propId 流程Id
	 */
	@Override
	public void handMsg(String propId,String destId,String msgType,String subId,String cascadeType) {
		// Sends at most one message per call.
		handMsgOrderly(propId,destId,msgType,subId,cascadeType);
		// recordFlow runs after the send attempt, even when nothing was pending. It never
		// refreshes the time of an existing entry.
		recordFlow(propId,subId);
	}

	private void handMsgOrderly(String propId, String destId,
			String msgType, String subId, String cascadeType) {
		 // Kept outside the try block so the catch can still read FILE_NAME and dataType. If
		 // failure happens before the header is built, the map is empty: String.valueOf turns the
		 // absent values into "null" and dataType falls back to 0.
		 Map<String,Object> bussinessHeader = new HashMap<String,Object>();
			try {
				// The join with res_prop adds isSsl and orderlyFlag. "order by msgid asc limit 1"
				// always selects the oldest pending row.
				String sql = "select m.msgid,m.attch_msg ,m.seq,m.tpm,m.queryBatchTime,m.subBatchTime,m.data_num,m.dest_node_id,m.dest_server_id,m.data_type,m.file_size,r.isSsl,m.isZip ,r.orderlyFlag from msg_cache m,res_prop r where m.propid=r.dbid and m.propid=? and m.dest_node_id=? and m.msg_type=? and m.msg_state=1";
				Object[] object = {propId,destId,msgType};
				// The subId filter is appended only for a non-empty subId, and the parameter array
				// is rebuilt so its length matches the placeholders.
				if(!StringUtil.isEmptyStr(subId)){
					sql+=" and m.sub_id=?";
					object = new Object[]{propId,destId,msgType,subId};
				}
				sql+=" order by msgid asc limit 1";
				Map<String, Object> jsonMap = SystemJdbcTemplate.findOnly(sql,object);
				// Falls back to msg_cache alone when no res_prop row matches the propid. The
				// header then gets isSsl "0" and orderlyFlag null from the defaults in
				// generateBussinessHeader.
				if(jsonMap==null || jsonMap.size()==0 ){
					sql = "select m.msgid,m.attch_msg,m.data_num,m.seq,m.tpm,m.dest_node_id,m.dest_server_id,m.queryBatchTime,m.subBatchTime,m.isZip,m.data_type,m.file_size from msg_cache m where m.propid=? and m.dest_node_id=? and m.msg_type=? and m.msg_state=1";
					object = new Object[]{propId,destId,msgType};
					if(!StringUtil.isEmptyStr(subId)){
						sql+=" and m.sub_id=?";
						object = new Object[]{propId,destId,msgType,subId};
					}
					sql+=" order by msgid asc limit 1";
					jsonMap = SystemJdbcTemplate.findOnly(sql,object);
				}
				// Nothing pending means no send, but the finally block still calls realeseMap.
				if(jsonMap==null || jsonMap.size()==0 ){
					return;
				}
				bussinessHeader = generateBussinessHeader(jsonMap, propId, subId, cascadeType);
				// The file lives under the TLQ temp path and is named by FILE_NAME from attch_msg.
				String filePath = FtpFileUtils.TLQTEMPPATH+String.valueOf(bussinessHeader.get("FILE_NAME"));
				Long msgId = (Long) bussinessHeader.get("msgId");
				// Double quotes are stripped from the path before checking it; delMsg does the
				// same, so both see the same file.
				File file = new File(filePath.replaceAll("\"", ""));
				boolean result = false;
				// When putAndSend returns false, markMsg is not called here, so the row is left as
				// this method found it.
				if(file.exists()){
					result = putAndSend(bussinessHeader, propId, subId, msgId, destId);
					// markMsg's boolean only chooses between a debug line and an error line; the
					// send result is not undone.
					if(result){
						//set msg state is sended.
						if(markMsg(msgId)){
							logger.debug(new StringBuilder("markMsg sucess : filePath:[").append(filePath).append("]").toString()
									+ "propId:["+propId+"]"+"subId:["+subId+"]"+"msgId:["+msgId+"]");
						}else{
							logger.error(new StringBuilder("markMsg error :filePath:[").append(filePath).append("]").toString()
									+ "propId:["+propId+"]"+"subId:["+subId+"]"+"msgId:["+msgId+"]");
						}
					}
				}else{
					// A missing file moves the row to the failed cache. Because the query always
					// returns the oldest state-1 row, leaving it in place would select the same
					// unsendable row on every call.
					logger.warn(new StringBuilder("not find send data file :filePath:[").append(filePath).append("]").toString()
							+ "propId:["+propId+"]"+"subId:["+subId+"]"+"msgId:["+msgId+"]");
                    DbCacheMsgUtils.moveToFailedCache(msgId);
					logger.warn(new StringBuilder("move this msg[").append(msgId).append("]to msg_failed_cache success.").toString());

				}

			} catch (Throwable e) {
				// Throwable is caught so that any failure, including errors, is reported to the
				// monitor rather than escaping handMsg.
				String errorContext="";
				if(e instanceof TlqException){
					TlqException te = (TlqException)e;
					logger.error("tlqcode:[{}],syscode:[{}],cause[{}]",new Object[]{te.getTlqErrno(),te.getSysErrno(),te.getErrorCode()});
					errorContext = new StringBuilder("tlqcode:[{").append(te.getTlqErrno()).append("}],syscode:[{")
							.append(te.getSysErrno()).append("}],cause[{").append(te.getErrorCode()).append("}]").toString();
				}else{
					logger.error("send data file fail :", e);
					errorContext = ExceptionUtil.getStackTraceStr(e);
				}
				String fileName = String.valueOf(bussinessHeader.get("FILE_NAME"));
				// The header stores dataType as a String, hence the parse.
				int dataType = bussinessHeader.get("dataType")==null?0:Integer.parseInt((String) bussinessHeader.get("dataType"));
				String mngNodeId = String.valueOf(bussinessHeader.get("mngNodeId"));
				sendErrorMonitor(propId, subId, fileName, dataType,mngNodeId,"文件发送失败",errorContext);
			}finally {
				// Always runs, whether the method sent, returned early or failed.
				realeseMap(propId, destId, msgType, subId);
			}
	}



	/**
	 * 发送文件
	 * @param bussinessHeader
	 */
	private boolean putAndSend(Map<String, Object> bussinessHeader, String flowId, String subId, long msgId, String destId) {
		// Resolves the next hop from the route tree and refuses to send when the flow is
		// receipt-locked or the current-limit mark fails. It then copies the header into the TLQ
		// message's extended properties and sends the file. It returns true only when the send and
		// any post-send current-limit mark succeed; exceptions are reported to the monitor and
		// yield false.
		boolean result = false;
		try {
			logger.debug(new StringBuilder("CachedMsgSendHandler putAndSend flowId:[").append(flowId).append("]")
					.append("-subId:[").append(subId).append("]")
					.append("-msgId:[").append(msgId).append("] : ")
					.append("from:[").append(bussinessHeader.get("from")).append("]|")
					.append("to:[").append(bussinessHeader.get("to")).append("]|")
					.append("channelId:[").append(bussinessHeader.get("channelId")).append("]").append("|")
					.append(new Date()).toString());
			//根据流程ID和节点ID获取路径表中的节点
			ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
			// dest_server_id is placed in the header by generateBussinessHeader from the msg_cache
			// column.
			String serverId = (String) bussinessHeader.get("dest_server_id");
			// The route is looked up under the subId when one is present, otherwise under the
			// flowId (see routerFlowId).
			String routePath = tree.findFlowRoutePath(routerFlowId(flowId, subId), 
					String.valueOf(bussinessHeader.get("from")),String.valueOf(bussinessHeader.get("to")),String.valueOf(bussinessHeader.get("channelId")));
			RouteMsg routeMsg= tree.getNextNodeAndRoutePath(routerFlowId(flowId, subId),routePath,destId,serverId,false);
			// An empty ip ends the attempt with false before anything is sent.
			String ip = routeMsg.getIp();
			//未找到下一跳地址
			if(StringUtils.isEmpty(ip)){
				logger.error("CachedMsgSendHandler putAndSend Ip is null!");
				return result;
			}
			int port= routeMsg.getPort();
			logger.debug(new StringBuilder("CachedMsgSendHandler putAndSend flowId:[").append(flowId).append("]")
					.append("-subId:[").append(subId).append("]")
					.append("-msgId:[").append(msgId).append("] : ")
					.append("ip:[").append(ip).append("]:port:[").append(port).append("]|")
					.append(new Date()).toString()
			);
			//TLQ address
			TLQMsgInfo tlqMsgInfo = new TLQMsgInfo(ip, port, MngAgent.getSysConfiger().getTlqSendQcuName(),
						MngAgent.getSysConfiger().getTlqSendQueueName(), "",(char)0);
			//设置要发送的文件
			tlqMsgInfo.setFileName(FtpFileUtils.TLQTEMPPATH+ (String) bussinessHeader.get("FILE_NAME"));
			//设置回执地址
			tlqMsgInfo.getSysProp().put("faultTo",MngAgent.getSysConfiger().getLocalNodeCode());//异常节点;
			// Reply and fault addresses are set to the local node and server so receipts are
			// directed back to this node.
			tlqMsgInfo.getSysProp().put("replyTo", MngAgent.getSysConfiger().getLocalNodeCode());
			tlqMsgInfo.getSysProp().put("replyServerId",MngAgent.getSysConfiger().getLocalServerId());
			tlqMsgInfo.getSysProp().put("faultServerId",MngAgent.getSysConfiger().getLocalServerId());
			//初始化扩展属性,将消息头信息设置到扩展属性中
			bussinessHeader.put("routePath", routePath);
			// prop4ReceiptState uses the same Boolean convention as NormalTask: false means the
			// flow is locked, while null or true allow the send.
			Boolean prop4ReceiptState = prop4ReceiptState(flowId,subId);
			// A false state means a receipt task holds the flow; returning false leaves the
			// message unsent and unmarked.
			if(prop4ReceiptState!=null && prop4ReceiptState == false){
				logger.warn("the flow[{}] subId[{}] is locked,can not send file."
						,new Object[]{flowId,subId});
				return false;
			}
			// When current limiting is on, the header is tagged and the sent-mark is attempted
			// before sending. If the mark fails, the method returns false and nothing is sent.
			if(isCurrentLimitOn(flowId, subId)){ //标记已执行限流
				bussinessHeader.put("currentLimit", "currentLimit");
				if(!markCurrentLimitSended(flowId,subId,msgId)){
					return false;
				}
			}
			// Copied after routePath and currentLimit are added, so both travel with the message.
			tlqMsgInfo.getExtProp().putAll(bussinessHeader);
			//设置续传断点ID
			tlqMsgInfo.setConnId(TLQBreakPoint.getInstance().getConnId(msgId));
			// A new sender is created and configured for every message.
			ISender sender = SenderCreater.createSender(Configuraction.TLQ_SENDER.getValue());
			sender.configure(null);
			// state is only logged. The result depends on whether sendMsg throws, not on this
			// value.
			int state = sender.sendMsg(tlqMsgInfo);
			logger.debug(new StringBuilder("CachedMsgSendHandler putAndSend flowId:[").append(flowId).append("]")
					.append("-subId:[").append(subId).append("]")
					.append("-msgId:[").append(msgId).append("] : ")
					.append("state:[").append(state).append("]|").append(new Date()).toString());
			//标记限流
			if(isCurrentLimitOn(flowId, subId) && !markCurrentLimitSended(flowId,subId,msgId)){ 
				// Reached only when current limiting is on and the repeated mark after the send
				// fails. The caller then skips markMsg. Otherwise the node's last send time is
				// updated.
				return false;
			}else{
				//写入最后一次成功发送文件的时间
				NodeMonitorComponent.getInstance().setLastSendTime(new Date());
			}
			result = true;
		} catch(Exception e) {
			// TLQ errors carry tlq, system and cause codes that are logged and sent to the
			// monitor. Other exceptions send the full stack trace instead.
			String errorContext="";
			if(e instanceof TlqException){
				TlqException te = (TlqException)e;
				// Errno 58 or 59 is logged at error level as a busy network; every other TLQ errno
				// is logged as a warning.
				if(te.getTlqErrno() == 58 || te.getTlqErrno()==59){
					logger.error("send [{}] failed, net is busy! tlqcode:[{}],syscode:[{}],cause[{}]",
							new Object[]{bussinessHeader.get("FILE_NAME"),te.getTlqErrno(),te.getSysErrno(),te.getErrorCode()});
				}else if(te.getTlqErrno() == 1017){//不记录error日志
					logger.warn("send [{}] failed, tlqcode:[{}],syscode:[{}],cause[{}]",
							new Object[]{bussinessHeader.get("FILE_NAME"),te.getTlqErrno(),te.getSysErrno(),te.getErrorCode()});
				}else{
					logger.warn("send [{}] failed, reason tlqcode:[{}],syscode:[{}],cause[{}]",
							new Object[]{bussinessHeader.get("FILE_NAME"),te.getTlqErrno(),te.getSysErrno(),te.getErrorCode()});
				}
				errorContext = new StringBuilder("tlqcode:[{").append(te.getTlqErrno()).append("}],syscode:[{")
                		.append(te.getSysErrno()).append("}],cause[{").append(te.getErrorCode()).append("}]").toString();
			}else{
				logger.error(new StringBuilder("send ").append(bussinessHeader.get("FILE_NAME")).append(" failed! for local error :").toString(), e);
				errorContext = ExceptionUtil.getStackTraceStr(e);
			}
			String fileName = String.valueOf(bussinessHeader.get("FILE_NAME"));
			// Safe to parse here because generateBussinessHeader always writes dataType.
			int dataType = Integer.parseInt((String) bussinessHeader.get("dataType"));
			String mngNodeId = String.valueOf(bussinessHeader.get("mngNodeId"));
			// Reports the failure as "resend" under FILEFLOW, DBFLOW or DBSUB, as chosen in
			// sendErrorMonitor.
			sendErrorMonitor(flowId, subId, fileName, dataType,mngNodeId,"文件发送失败",errorContext);
		}
		return result;
	}

	/**
	 * Starts from the attch_msg JSON map and overlays the row's columns. Numbers are stored as
	 * Strings, while msgId stays a Long because handMsgOrderly casts it back. A null column
	 * becomes "0", except isZip, which defaults to "1". For example, data_num null and isZip null
	 * give dataNum "0" and isZip "1".
	 */
	private Map<String,Object> generateBussinessHeader(Map<String, Object> jsonMap,String flowId,String subId,String cascadeType){
		String json = (String) jsonMap.get("attch_msg");
		Map<String,Object> bussinessHeader = JsonHelper.fromJson(json, Map.class);
		//添加属性值
		Long msgId = (Long) jsonMap.get("msgid");
		int dataNum = jsonMap.get("data_num")==null?0:(Integer)jsonMap.get("data_num");
		int seq = jsonMap.get("seq")==null?0:(Integer)jsonMap.get("seq");
		int tpm = jsonMap.get("tpm")==null?0:(Integer)jsonMap.get("tpm");
		long queryBatchTime = jsonMap.get("queryBatchTime")==null?0:(Long)jsonMap.get("queryBatchTime");
		long subBatchTime = jsonMap.get("subBatchTime")==null?0:(Long)jsonMap.get("subBatchTime");
		int isSsl = jsonMap.get("isSsl")==null?0:(Integer)jsonMap.get("isSsl");
		int isZip = jsonMap.get("isZip")==null?1:(Integer)jsonMap.get("isZip");
		int dataType = jsonMap.get("data_type")==null?0:(Integer)jsonMap.get("data_type");
		long fileSize = jsonMap.get("file_size")==null?0:(Long)jsonMap.get("file_size");
		// orderlyFlag stays null when the column is absent, which happens whenever the fallback
		// query without res_prop was used.
		String orderlyFlag = jsonMap.get("orderlyFlag")==null?null:String.valueOf(jsonMap.get("orderlyFlag"));
		bussinessHeader.put("cascadeType", cascadeType);
		bussinessHeader.put("seq", String.valueOf(seq));
		bussinessHeader.put("tpm", String.valueOf(tpm));
		bussinessHeader.put("dest_server_id", jsonMap.get("dest_server_id"));
		bussinessHeader.put("queryBatchTime", String.valueOf(queryBatchTime));
		bussinessHeader.put("subBatchTime", String.valueOf(subBatchTime));
		bussinessHeader.put("orderlyFlag", orderlyFlag);
		bussinessHeader.put("isZip", String.valueOf(isZip));
		bussinessHeader.put("isSsl", String.valueOf(isSsl));
		
		bussinessHeader.put("dataType", String.valueOf(dataType));
		bussinessHeader.put("fileSize", String.valueOf(fileSize));
		bussinessHeader.put("flowId", flowId);
		// subId is put only when non-empty, so a subId taken from attch_msg is otherwise left as
		// the JSON had it.
		if(!StringUtil.isEmptyStr(subId))
			bussinessHeader.put("subId", subId);
		bussinessHeader.put("msgId", msgId);
		bussinessHeader.put("dataNum", String.valueOf(dataNum));
		return bussinessHeader;
	}
	
	/**
	 * The literal string "null" counts as absent. For example, subId "null" and flowId "f1" give
	 * "f1"; subId "s1" gives "s1".
	 */
	private String routerFlowId(String flowId,String subId){
		if(subId!=null && !"null".equals(subId)){
			return subId;
		}
		return flowId;
	}

	/**
	 * 组装监控信息
	 * @param dataType 消息类型
	 * @param msgId
	 * @param dataNum
	 * @param propId
	 * @param queryBatchTime
	 * @param subBatchTime
	 * @param subId
	 * @param nodeId
	 * @param fileName 打包后的文件名
	 * @param packetSize
	 * @param packetNum
	 * @param mngNodeId
	 * @param tpm
	 * @param attch_msg
	 * @param destNodeId
	 */
	private void runMoniData(int dataType, long msgId, int dataNum, String propId,
			long queryBatchTime, long subBatchTime, String subId, String nodeId,
			String fileName, long packetSize, int packetNum,
			String mngNodeId, int tpm, String attch_msg,
			String destNodeId){
		// Builds at most one monitor log for a message removed after its receipt. dataType 0
		// writes a DataMonitorLog; dataType 1 writes a FileMonitorLog unless propId starts with
		// "rds_sub"; any other value writes nothing.
		String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
		//获取当前节点类型
		ManagerRouteTree tree = RouteTreeConext
				.getInstance().getManagerRouteTree();
		RouteNode localNode = tree.findById(localNodeId);
		// Without the local node in the route tree, no summary flag can be chosen, so no log is
		// written.
		if (localNode == null) {
			logger.error("当前节点不存在！！！");
			return ;
		}
		
		if (dataType == 0) {
			//生成当前表的日志消息
			DataMonitorLog dml = new DataMonitorLog();
			// The dbid is derived from the first 15 characters of the local node code.
			dml.setDbid(StringUtil.getRandomTableId(localNodeId.substring(0, 15)));// 以当前节点作为数据是产生中心
			dml.setPropId(propId);
			dml.setSubId(subId);
			dml.setQueryBatchTime(queryBatchTime);
			dml.setSubBatchTime(subBatchTime);
			dml.setOperationType("resend");
			dml.setOperationTime(new Date());
			dml.setOpertionNodeId(localNodeId); // 以当前节点作为操作节点
			dml.setPacketName(fileName);
			dml.setPacketSize(packetSize);
			dml.setPacketNum(packetNum);
			dml.setMngNodeId(mngNodeId);
			dml.setSendFlag(0);
			// Node type "M" selects summary flag 0; any other type selects 1.
			if ("M".equals(localNode.nodeInfo.type)) {
				dml.setSummerFlag(0);// 总对总
			} else {
				dml.setSummerFlag(1);// 子对总
			}
			dml.setCreateTime(new Date());
			dml.setToNodeId(mngNodeId);
			// Exceptions in this data branch are not caught here. They propagate into delMsg's try
			// block, which has already deleted the cache row.
			MngAgentUtils.addDataMonitor(dml,tpm,true);
		} else if (dataType == 1
				&& !propId.startsWith("rds_sub")) {
			//生成当前表的日志消息
			FileMonitorLog fml = new FileMonitorLog();
			// Only the file branch catches its own errors; a failure here is logged and the rest
			// of delMsg continues.
			try {
				fml.setDbid(StringUtil.getRandomTableId(localNodeId.substring(0,15)));
				fml.setMsgId(msgId);
				fml.setPropId(propId);
				fml.setQueryBatchTime(queryBatchTime);
				fml.setSubBatchTime(subBatchTime);
				fml.setOperationTime(new Date());
				fml.setOperationType("resend");
				// attch_msg is nested JSON: the outer map carries the FileMsg as a JSON string
				// under "fmsg", and that string is parsed again.
				Gson gson = new Gson();
				Map<String, Object> attachMap = gson.fromJson(attch_msg,
						new TypeToken<Map<String, Object>>() {
						}.getType());
				FileMsg fm = JsonHelper.fromJson(
						(String) attachMap.get("fmsg"), FileMsg.class);
				// The real file name is rebuilt from the stored bytes using the system codec, not
				// taken from the packet name.
				String realName = new String(fm.getNameBytes(),
						DxpContext.getSystemCodec());
				fml.setMngNodeId((String) attachMap.get("mngNodeId"));
				fml.setFileRealName(realName);
				fml.setPacketName(fileName);
				fml.setPacketSize(packetSize);
				fml.setPacketNum(packetNum);
				fml.setOpertionNodeId(localNodeId);
				if ("M".equals(localNode.nodeInfo.type)) {
					fml.setSummerFlag(0);// 总对总
				} else {
					fml.setSummerFlag(1);// 子对总
				}
				fml.setSrcNodeId(fm.getResNodeId());
				fml.setDestNodeId(destNodeId);
				fml.setSendFlag(0);
				fml.setCreateTime(new Date());
				fml.setToNodeId((String) attachMap.get("mngNodeId"));// 设置发送目标
				MngAgentUtils.addFileMonitor(fml);
			} catch (Exception e) {
				logger.error("add file monitor error:", e);
			}
		}
	}
	
	/*
	 * 获取一次缓存中所有未确认回执标识的消息流数据
	 */
	private List<Map<String, Object>> querySendedMsgs() {
		// Returns null instead of throwing when the query fails; the constructor is the only
		// caller.
		String sql = "select m.propid,m.sub_id,m.msgid,m.msg_state,m.attch_msg from msg_cache m where m.msg_state=2";
		try {
			return SystemJdbcTemplate.findList(sql, null);
		} catch (Exception e) {
			logger.error("CachedMsgSendHandler QuerySendedMsgs Occurs Error", e);
		}
		return null;
	}
	
	/**
	 * recode the flow and time from the msg you want to handle
	 * @param propId
	 * @param subId
	 */
	private String recordFlow(String propId, String subId) {
		// A null propId is treated as "" so the key can still be built.
		if(propId==null){
			propId = "";
		}

		// For example, propId "p1" with subId "s1" gives key "p1->s1", and an empty subId gives
		// "p1".
		StringBuffer sb = new StringBuffer(propId);
		if(!StringUtil.isEmptyStr(subId)){
			sb.append(spliter+subId);
		}
		String flowId = sb.toString();
		// Only absent keys get a new Prop4Receipt with the current time, so repeated sends do not
		// postpone the timeout.
		if(!flowMap.containsKey(flowId)){
			flowMap.put(flowId, new Prop4Receipt(propId, subId, System.currentTimeMillis()));
		}
		return flowId;
	}
	
	/**
	 * Builds the same key as recordFlow and removes the entry. The next handMsg then records a
	 * fresh time, which is how a receipt restarts the flow's timeout window.
	 */
	@Override
	public String reLoadFlowTime(String propId, String subId){
		if(propId==null){
			propId = "";
		}
		StringBuffer sb = new StringBuffer(propId);
		if(!StringUtil.isEmptyStr(subId)){
			sb.append(spliter+subId);
		}
		String flowId = sb.toString();
		logger.debug("flowMap remove flowId[{}] success.",new Object[]{flowId});
		flowMap.remove(flowId);
		return flowId;
	}
	

	/**
	 * 周期性地为长时间未收到回执的流程发送超时回执。
	 */
	class TimeoutReceipt extends Thread{
		/**
		 * A thread that never exits. Each pass sleeps, then checks every flowMap entry older than
		 * gapTimes*THRITY. If the flow has a sent row of type "resend", a wait-timeout receipt is
		 * issued for the oldest such row.
		 */
		public TimeoutReceipt(){
			super.setName("CachedMsgSendHandler-TimeoutReceipt");
		}
		@Override
		public void run() {
			while(true){
				try {
					// The sleep sits inside the try, so a failure during a scan is logged and the
					// loop simply starts the next cycle.
					Thread.sleep(cycleTimes*THREE);
					if(flowMap!=null && flowMap.size()>0){
						// ConcurrentHashMap iterators are weakly consistent, so entries added or
						// removed by other threads during the scan do not throw
						// ConcurrentModificationException.
						Set<Map.Entry<String, Prop4Receipt>> entrySet = flowMap.entrySet(); 
						Iterator<Map.Entry<String, Prop4Receipt>> iterator = entrySet.iterator();  
						while (iterator.hasNext()) {
							Map.Entry<String, Prop4Receipt> entry = iterator.next(); 
							//if current time less than 30 times gap time,the flow can not handle timeout receipt.
							long currentTimeMillis = System.currentTimeMillis();
							Prop4Receipt p4r = entry.getValue();
							long flowTimeMillis = p4r.getLastTime();
							// Entries younger than the threshold are skipped and checked again on
							// a later cycle.
							if(currentTimeMillis-flowTimeMillis<gapTimes*THRITY){
								continue;
							}
							String key = entry.getKey();
							String propId = null;
							String subId = null;
							// Splits the key back into propId and subId. For example, "p1->s1"
							// gives propId "p1" and subId "s1", while "p1" leaves subId null.
							if(key.contains(spliter)){
								String[] splits = key.split(spliter);
								propId = splits[0];
								subId = splits[1];
							}else{
								propId = key;
							}
							
							// Only state-2 rows of type "resend" are considered, oldest first.
							String sql = "select m.msgid,m.dest_node_id from msg_cache m where m.msg_type=? and m.propid=? and m.msg_state=2";
							Object[] object = {getHandlerType(),propId};
							if(!StringUtil.isEmptyStr(subId)){
								sql+=" and m.sub_id=?";
								object = new Object[]{getHandlerType(),propId,subId};
							}
							sql+=" order by msgid asc limit 1";
							Map<String, Object> map = SystemJdbcTemplate.findOnly(sql,object);
							// No sent row is waiting, so the flow no longer needs watching and its
							// entry is dropped.
							if(map==null || map.size()==0){
								logger.debug("CachedMsgSendHandler TimeoutReceipt FlowId:[{}],SubId:[{}] result is empty!",new Object[]{propId,subId});
								flowMap.remove(key);
							}else{
								logger.debug("CachedMsgSendHandler TimeoutReceipt FlowId:[{}],SubId:[{}],MsgId:[{}] Occurs Cycle Receipted Start",new Object[]{propId,subId,map.get("msgid")});
								// The receipt carries RECEIPTWAITTIMEOUT for the oldest sent msgid
								// and is addressed to that row's destination node.
								int receipt = doReceipt(propId,subId,(String)map.get("dest_node_id"),(Long)map.get("msgid"),OperateState.RECEIPTWAITTIMEOUT.getValue());
								logger.debug("CachedMsgSendHandler TimeoutReceipt FlowId:[{}],SubId:[{}],MsgId:[{}],State:[{}] Occurs Cycle Receipted Finish",new Object[]{propId,subId,map.get("msgid"),receipt});
								// Only a positive result removes the entry; otherwise the same
								// flow is retried on the next cycle.
								if(receipt>0){
									// decrementAndGet is evaluated as a log argument, so the
									// counter drops even when debug logging is off.
									logger.debug("this propId:[{}],subId:[{}] last times:[{}]",new Object[]{
											propId,subId,p4r.getAi().decrementAndGet()});
									flowMap.remove(key);
								}
							}
						}
					}
				} catch (Throwable e) {
					logger.error("CachedMsgSendHandler TimeoutReceipt Occurs Error", e);
				}
			}
				
		}
	
		/**
		 * Builds a receipt addressed to this node's own TLQ ip and port and the configured receipt
		 * queue. The type "send" is the one handleEvent accepts. Returns 0 without sending when
		 * the route tree, the local node or its TLQ ip is missing; otherwise it returns
		 * ReceiptHandler's result.
		 */
		private int doReceipt(String propId, String subId, String destNodeId, long msgId, String operateState) throws Exception{
			ManagerRouteTree managerRouteTree = RouteTreeConext.getInstance().getManagerRouteTree();
			String nodeId = MngAgent.getSysConfiger().getLocalNodeCode();
			if(managerRouteTree==null){
				logger.warn("CachedMsgSendHandler DoReceipt The ManagerRouteTree Is Null!");
				return 0;
			}
			RouteNode routeNode = managerRouteTree.findById(nodeId);
			if(routeNode==null){
				logger.warn("CachedMsgSendHandler DoReceipt The RouteNode Is Null!");
				return 0;
			}
			String ip = routeNode.findIp(ServerChannalEnmu.TLQ.toString(), MngAgent.getSysConfiger().getLocalServerId());
			if(StringUtil.isEmptyStr(ip)){
				logger.warn("CachedMsgSendHandler DoReceipt The Ip Is Null!");
				return 0;
			}
			int port = routeNode.findChannalPortByServerIP(ip,ServerChannalEnmu.TLQ.name());
			TLQReceiptInfo tlqReceiptInfo = new TLQReceiptInfo(ip,port,
					MngAgent.getSysConfiger().getTlqReceiptReceiveQcuName(),
					MngAgent.getSysConfiger().getTlqReceiptReceiveQueueName(), "",FtpFileUtils.getTlqFileState());
			tlqReceiptInfo.setType("send");
			tlqReceiptInfo.setTo(destNodeId);
			tlqReceiptInfo.setPropId(propId);
			tlqReceiptInfo.setSubId(subId);
			tlqReceiptInfo.setMsgId(msgId);
			tlqReceiptInfo.setOperateState(operateState);
			tlqReceiptInfo.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
			return ReceiptHandler.getInstance().receipt(tlqReceiptInfo,TaskType.TIMEOUTRECIPT.getValue());
		}
	}
	/**
	 * Runs on the receipt pool for each success receipt. It waits until the flow's receipt lock
	 * can be taken, deletes the acknowledged rows, then releases the lock and clears the flow's
	 * timeout entry.
	 */
	class NormalTask implements Runnable{
		private ObserverEvent event;
		
		public NormalTask(ObserverEvent event){
			this.event = event;
		}
		@Override
		public void run() {
			logger.debug("ObserverEvent:[{}].", new Object[]{event.toStr()});
			// A Boolean false means another task holds the flow; null or true ends the wait
			// immediately.
			Boolean prop4ReceiptState = lockProp4Receipt(event.getPropId(),event.getSubId());
			// Polls every 50 ms. Each round first checks the state without locking and tries
			// lockProp4Receipt only when the state is no longer false, looping again if that
			// attempt fails.
			while(prop4ReceiptState!=null && prop4ReceiptState == false){
				try {
					Thread.sleep(50);
				} catch (Exception e) {
					logger.error("error:",e);
				}
				prop4ReceiptState = prop4ReceiptState(event.getPropId(),event.getSubId());
				if(prop4ReceiptState!=null && prop4ReceiptState == false){
					continue;
				}else{
					prop4ReceiptState = lockProp4Receipt(event.getPropId(), event.getSubId());
					logger.debug("receipt state:[{}].", new Object[]{prop4ReceiptState});
					if(prop4ReceiptState!=null && prop4ReceiptState == false){
						continue;
					}else{
						logger.debug("try receipt lock success.");
						break;
					}
				}
			}
			// lockProp4Receipt is called once more after the loop, whichever way the loop ended.
			lockProp4Receipt(event.getPropId(), event.getSubId());
			logger.debug("lock success.");
			try {
				// When checkSendThread returns false the receipt is dropped and nothing is
				// deleted, but the finally block still releases the lock and clears the flow time.
				if(checkSendThread(event)){ //防止不必要的删除
					logger.debug("delete msg start.");
					// "<=" deletes every sent row up to and including the receipted msgid. For
					// example, with state-2 rows 5, 6 and 7 and a receipt for 6, rows 5 and 6 are
					// removed and 7 remains.
					delMsg(event.getPropId(), event.getSubId(), event.getMsgId(),event.getNodeId(),"<=");
					logger.debug("delete msg end.");
				}else{
					logger.warn("flowId:[{}] subId:[{}] tlq receipt msg drop.",new Object[]{event.getPropId(),event.getSubId()});
				}
			} catch (Exception e) {
				logger.error("error:",e);
			}finally{
				// Released in finally so a failed deletion cannot leave the flow locked against
				// putAndSend.
				realeseProp4Receipt(event.getPropId(), event.getSubId());
				reLoadFlowTime(event.getPropId(),event.getSubId());
			}
		}
	}
	/**
	 * Only "send" receipts are handled. The flow time and current limit are cleared first for
	 * every indication. Success is handed to the receipt pool asynchronously; fail, fluid-control
	 * and wait-timeout receipts run composite on the calling thread; anything else is only logged.
	 */
	@Override
	public void handleEvent(ObserverEvent event) {
		//删除包体及头部信息
		logger.debug("CachedMsgSendHandler ObserverEvent:"+event.toStr());
		if("send".equals(event.getType())){
			try{
				reLoadFlowTime(event.getPropId(),event.getSubId());//收到回执重新设置时间
				realeseProp4CurrentLimit(event.getPropId(), event.getSubId());
				if(OperateState.SUCCESS.getValue().equals(event.getIndication())){
					logger.debug("run NormalTask.");
					CorePool.open().getReceiptPool().execute(new NormalTask(event));
				}else if(OperateState.FAIL.getValue().equals(event.getIndication()) 
						|| OperateState.FLUIDCONTROL.getValue().equals(event.getIndication()) 
						|| OperateState.RECEIPTWAITTIMEOUT.getValue().equals(event.getIndication())){
					logger.debug("run CompositeTask.");
					composite(event);
				}else{
					logger.warn("CachedMsgSendHandler ObserverEvent indication is not match.:"+event.toStr());
				}
			}catch(Exception e){
				logger.error("CachedMsgSendHandler HandleEvent Occurs Error:",e);
				// No file name is known here, so dataType 0 makes sendErrorMonitor report DBFLOW
				// or DBSUB.
				sendErrorMonitor(event.getPropId(), event.getSubId(), null, 0, null,"文件发送完成处理回执消息失败",ExceptionUtil.getStackTraceStr(e));
			}
		}
	}
	
	/**
	 * Returns true whether or not any rows matched, and false only when an exception escapes the
	 * loop.
	 */
	@Override
	protected boolean delMsg(String flowId, String subId,long msgId,String nodeId,String sign) {
		try {
			// sign is concatenated into the SQL as the comparison operator, so callers must pass
			// an operator such as "<=".
			String sql = "select m.propid,m.sub_id,m.msgid,m.msg_state,m.attch_msg,m.data_type,m.data_num,m.queryBatchTime,m.subBatchTime,m.file_size,m.tpm,m.dest_node_id from msg_cache m where m.msg_state=2 and m.msg_type = ? and m.propid = ? and m.msgid "+sign+" ?";
			Object[] object = {getHandlerType(),flowId,msgId};
			if(!StringUtil.isEmptyStr(subId)){
				sql+=" and m.sub_id=?";
				object = new Object[]{getHandlerType(),flowId,msgId,subId};
			}
			sql+=" order by msgid asc";
			// Rows come back in ascending msgid order, so cleanup and monitor logs follow send
			// order.
			List<Map<String, Object>> list = SystemJdbcTemplate.findList(sql,object);
			logger.debug("start delete msg.");
			if(list!=null && list.size()>0){
				logger.debug("delete msg size:[{}]",list.size());
				logger.debug("CachedMsgSendHandler HandleEvent Msg Size is : [{}]",list.size());
				for(Map<String, Object> map : list){
					long msgCacheId = (Long) map.get("msgid");
					// The file, monitor and flow-control steps run only for rows whose delete
					// reported success.
					if(delCacheMsg(flowId, subId,msgCacheId)){
						String json = (String) map.get("attch_msg");
						// The header is parsed with Gson into a generic map to read FILE_NAME and
						// mngNodeId.
						Map<String,Object> header = new Gson().fromJson(json,new TypeToken<Map<String, Object>>(){}.getType());
						String filePath = FtpFileUtils.TLQTEMPPATH+String.valueOf(header.get("FILE_NAME"));
						logger.debug("CachedMsgSendHandler HandleEvent Delete File|FlowId:[{}],SubId:[{}],MsgId:[{}],FileName:[{}] Start!",new Object[]{flowId,subId,msgCacheId,filePath});
						File file = new File(filePath.replaceAll("\"", ""));
						// The file is deleted only when it exists and fileUsedDecrease for its
						// name returns 0. Because of &&, no decrement is attempted when the file
						// is already gone.
						if(file.exists() && FilePubDBHandle.getInstance().fileUsedDecrease(String.valueOf(header.get("FILE_NAME"))) == 0){
							FileUtils.deleteQuietly(file);
							logger.debug("CachedMsgSendHandler HandleEvent Delete File|FlowId:[{}],SubId:[{}],MsgId:[{}],FileName:[{}] Success!",new Object[]{flowId,subId,msgCacheId,filePath});
						}else{
							logger.debug("can not delete the msg file now.");
						}
						long queryBatchTime = map.get("queryBatchTime")==null?0:(Long) map.get("queryBatchTime");
						long subBatchTime = map.get("subBatchTime")==null?0:(Long) map.get("subBatchTime");
						int dataNum = map.get("data_num")==null?0:(Integer) map.get("data_num");
						int dataType = map.get("data_type")==null?0:(Integer) map.get("data_type");
						int tpm = map.get("tpm")==null?0:(Integer) map.get("tpm");
						long fileSize = map.get("file_size")==null?0:((Long) map.get("file_size"));
						String attch_msg = (String) map.get("attch_msg");
						String destNodeId = (String) map.get("dest_node_id");
						logger.debug("record the msg detail dataType:[{}] msgCacheId:[{}] dataNum:[{}] flowId:[{}] queryBatchTime:[{}] subBatchTime:[{}]"+
								"subId:[{}] nodeId:[{}] fileName:[{}] fileSize:[{}] dataNum:[{}] mngNodeId:[{}] tpm:[{}] attchMsg:[{}] destNodeId:[{}]",
								new Object[]{dataType,msgCacheId,dataNum,flowId,queryBatchTime,subBatchTime,subId,nodeId,file.getName(),
								fileSize,dataNum,(String)header.get("mngNodeId"),tpm,attch_msg,destNodeId
								});
						// The file size and data count are passed as both the packet fields and
						// the message fields.
						CachedMsgSendHandler.this.runMoniData(dataType,msgCacheId,dataNum, flowId,
								queryBatchTime,
								subBatchTime, subId, nodeId, file.getName(),
								fileSize, dataNum, (String)header.get("mngNodeId"),tpm,attch_msg,destNodeId);
						logger.debug("record the msg detail success.");
						//移除流量控制
						ProcessSendProxy sendMeta = ProcessMetaManager.getSendMeta(flowId);
						if(sendMeta != null){
							sendMeta.removeFileSize(fileSize);
							logger.debug("remove the msg meta success.");
						}else {
							logger.info("ProcessSendProxy is null.");
						}
						
					}
				}
				// Both branches return true; a caller cannot tell "nothing deleted" from "rows
				// deleted".
				return true;
			}
			return true;
		} catch (Exception e) {
			logger.error("occurs", e);
		}
		return false;
	}
	
	/**
	 * Posts a "resend" failure to the monitor. The monitor type is FILEFLOW for dataType 1, DBFLOW
	 * when there is no subId, and DBSUB otherwise.
	 */
	private void sendErrorMonitor(String propId, String subId,
			String fileName, int dataType, String mngNodeId,String errorMsg,String context) {
		// The flow is named by subId when present. For example, propId "p1" with subId "s1"
		// reports "s1".
		String flowId = StringUtils.isEmpty(subId)?propId:subId;
		String mtype = "";
		if(dataType == 1){
			mtype = MoniObjects.FILEFLOW.getValue();
		}else if(StringUtils.isEmpty(subId)){
			mtype = MoniObjects.DBFLOW.getValue();
		}else{
			mtype = MoniObjects.DBSUB.getValue();
		}
		MngAgentUtils.flowExreactAndSendMonitor(null,"resend",errorMsg,context,fileName,flowId,mtype,mngNodeId);
	}
	/**
	 * Deletes the single state-2 row of type "resend" with this msgid. It returns true once the
	 * update runs, without checking how many rows were affected, and false only on an exception.
	 */
	private boolean delCacheMsg(String flowId, String subId,long msgId){
		try {
			String sql = "delete from msg_cache where msg_state=2 and msg_type = ? and propid = ? and msgid = ?";
			Object[] object = {getHandlerType(),flowId,msgId};
			if(!StringUtil.isEmptyStr(subId)){
				sql+=" and sub_id=?";
				object = new Object[]{getHandlerType(),flowId,msgId,subId};
			}
			logger.debug("CachedMsgSendHandler HandleEvent Delete Msg|FlowId:[{}],SubId:[{}],MsgId:[{}] Start!",new Object[]{flowId,subId,msgId});
			SystemJdbcTemplate.executeSqlupdate(sql,object);
			logger.debug("CachedMsgSendHandler HandleEvent Delete Msg|FlowId:[{}],SubId:[{}],MsgId:[{}] Success!",new Object[]{flowId,subId,msgId});
			return true;
		} catch (Exception e) {
			logger.error("error:",e);
		}
		return false;
	}
	
	/**
	 * Creates a fair lock, takes it only if it is free and releases it at once; it reads and
	 * changes none of the handler's state.
	 */
	public static void main(String[] args) {
		Lock lock = new ReentrantLock(true);  //参数为true表示为公平锁
		if(lock.tryLock()){  //尝试获取锁，如果当前线程无法获取则返回false
			lock.unlock();   //释放锁 
		}  
	}

	
}
