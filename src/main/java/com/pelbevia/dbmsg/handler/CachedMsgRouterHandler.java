/*
 * Moves cached router messages out of the msg_cache table one at a time and cleans them up when
 * receipts arrive. handMsg takes the oldest pending row (msg_state 1) for a flow, destination and
 * message type. It rebuilds a RouterTask from the row's JSON, checks that the file is in the TLQ
 * receive directory and that the flow's receipt lock is free, then routes the task and marks the
 * row. Each routed flow is kept in flowMap with a timestamp, under the key "propId->subId", or
 * propId alone when there is no subId. A background thread sends a timeout receipt for the oldest
 * in-flight (msg_state 2) message of any flow that has waited too long. handleEvent takes receipt
 * events: success events queue a NormalTask, which deletes the receipted messages, their files and
 * writes monitor logs, while failure-type events go to composite.
 */
package com.pelbevia.dbmsg.handler;

import com.pelbevia.context.CorePool;
import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.DataMonitorLog;
import com.pelbevia.dip.beans.FileMonitorLog;
import com.pelbevia.dip.beans.Prop4Receipt;
import com.pelbevia.dip.channel.beans.TLQReceiptInfo;
import com.pelbevia.dip.channel.cons.OperateState;
import com.pelbevia.dip.channel.cons.TaskType;
import com.pelbevia.dip.channel.observer.Observer;
import com.pelbevia.dip.channel.observer.ObserverEvent;
import com.pelbevia.dip.channel.receipt.ReceiptHandler;
import com.pelbevia.dip.database.FilePubDBHandle;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.receive.ProcessReceiveProxy;
import com.pelbevia.dip.schedule.source.message.DestsourceInfo;
import com.pelbevia.dip.util.ExceptionUtil;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.MngAgentUtils;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.router.message.ServerChannalEnmu;
import com.pelbevia.router.task.RouterTask;
import com.pelbevia.tlq.base.TlqException;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As an Observer, it gets receipt events through handleEvent, and only events of type "route" are
 * acted on.
 */
public class CachedMsgRouterHandler extends AbstractCachedMsgHandler implements Observer{

	// 日志打印
	private Logger logger = LoggerFactory.getLogger(CachedMsgRouterHandler.class);
	// 存放流的容器
	private ConcurrentHashMap<String, Prop4Receipt> flowMap;
	/**
	 * Both values are in milliseconds. A flow counts as timed out once its age reaches
	 * gapTimes*THRITY, and the timeout thread sleeps cycleTimes*THREE between scans.
	 */
	private Long gapTimes;
	private Long cycleTimes;
	
	/**
	 * The constructor seeds flowMap with every flow that already has msg_state 2 rows. That way,
	 * messages still in flight from before construction also get timeout receipts. Their
	 * timestamps are the construction time.
	 */
	public CachedMsgRouterHandler(){
		super();
		flowMap=new ConcurrentHashMap<String, Prop4Receipt>();
		List<Map<String, Object>> result = querySendedMsgs();
		if(result!=null&&result.size()>0){
			for(Map<String, Object> msgInfo:result){
				String propId = (String) msgInfo.get("propid");
				String subId = (String) msgInfo.get("sub_id");
				recordFlow(propId, subId);
			}
		}
		// The configured values are multiplied by 1000, so 5 becomes 5000 ms. They must be set
		// before the thread starts on the next line, because run() unboxes them at once.
		cycleTimes = MngAgent.getSysConfiger().getReceiverCycleTimes()*1000L;
		gapTimes = MngAgent.getSysConfiger().getReceiverGapTimes()*1000L;
		new TimeoutReceipt().start();
	}
	
	/**
	 * Joins propId and subId into a flow key. For example, "p1" and "s1" give "p1->s1".
	 */
	private final String spliter = "->";
	@Override
	public String getHandlerType() {
		return "routermsg";
	}
	
	/*
	 * handle msg
	 * propId:流id
	 * destId:目标节点
	 * msgType:消息类型
	 * subId:订阅id
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void handMsg(String propId, String destId, String msgType, String subId, String cascadeType) {
		// The subId filter is added only when subId is non-empty, and the parameter array is
		// rebuilt to match the extra placeholder.
		try {
			String sql = "select msgid,sub_id,dest_server_id,attch_msg,data_type,file_size from msg_cache " +
					"where propid=? and dest_node_id=? and msg_type=? and msg_state = 1";
			Object[] object = {propId,destId,msgType};
			if(!StringUtil.isEmptyStr(subId)){
				sql += " and sub_id=?";
				object = new Object[]{propId,destId,msgType,subId};
			}
			// Ascending msgid with limit 1 means each call handles at most the single oldest
			// pending message, so messages of one flow go out in order.
			sql+=" order by msgid asc limit 1";
			List<Map<String, Object>> list = SystemJdbcTemplate.queryRowsFromDB(sql, object);	
			for(Iterator<Map<String, Object>> it = list.iterator();it.hasNext();){
				Map<String, Object> jsonMap = it.next();
				it.remove();
				Long msgId = (Long) jsonMap.get("msgid");
				String json = (String) jsonMap.get("attch_msg");
				String serverId = (String) jsonMap.get("dest_server_id");
				RouterTask rt = JsonHelper.fromJson(json, RouterTask.class);
				rt.setMsgId(msgId);
				rt.setDestNodeId(destId);
				rt.setDestServerId(serverId);
				//这里设置一个值，后面用到了
				rt.setFileSize(jsonMap.get("file_size")==null?0:((Long)jsonMap.get("file_size")).longValue());
				String mngNodeId = rt.getMngNodeId();
				int dataType = jsonMap.get("data_type")==null?0:((Integer) jsonMap.get("data_type")).intValue();

				try{
					if(existSendFile(rt)) {
						// A null state means the flow has no receipt-lock entry, and the message
						// is routed. Only an explicit false holds it back.
						Boolean prop4ReceiptState = prop4ReceiptState(propId, subId);
						boolean doRouter = false;
						// A flow whose receipt lock is held is not routed. The message stays
						// pending and a later call sends it.
						if(prop4ReceiptState != null && !prop4ReceiptState){
							logger.warn("the flow[{}] subId[{}] is locked,can not send file.",propId,subId);
						}else{
							doRouter = rt.doRouter();
						}
						// markMsg runs only when doRouter returns true. Otherwise the row keeps
						// msg_state 1 and the same message is selected again on the next call.
						if(doRouter) {
							markMsg(msgId);
						}
					}else{
						//文件缺失时也改变消息的状态，不再等待无法发送的消息
						markMsg(msgId);
						logger.error("CachedMsgRouterHandler handMsg process :[{}] lost file :[{}] no reason. ", rt.getFlowId(), rt.getFileName());
					}
				} catch(Exception e){
					String errorContext = "";
					if(e instanceof TlqException){
						TlqException te = (TlqException) e;
						logger.error("TLQ errorCode:[{}],sysErrno:[{}],tlqErrno:[{}],cause:[{}]",te.getErrorCode(),te.getSysErrno(),te.getTlqErrno(),te.getCause());
						errorContext = "syscode:"+te.getSysErrno()+",tlqcode:"+te.getTlqErrno()+",cause:"+te.getErrorCode();
					}else{
						logger.error("CachedMsgRouterHandler HandMsg Occurs Error Detail:",e);
						errorContext = ExceptionUtil.getStackTraceStr(e);
					}
					routerErrorMonitor(propId, subId, rt.getFileName(), dataType, mngNodeId, "文件转发失败", errorContext);
					// After a routing failure, the loop ends without recordFlow, so a failed send
					// does not start the flow's timeout clock.
					break;
				}
				//记录流标识
				recordFlow(propId,subId);
			}
				
		}
		catch (Exception e) {
			logger.error("CachedMsgRouterHandler HandMsg Occurs Error :", e);
		}
		finally{
			// Runs on every exit path, including exceptions from the query itself.
			realeseMap(propId, destId, msgType, subId);
		}
	}
	
	/**
	 * Looks for the file under the TLQ receive directory. When the file is missing, it raises a
	 * monitor alarm and returns false. If the task carries difMsg, the alarm context holds the
	 * JSON of its detail. Any exception while building the alarm is logged, and false is still
	 * returned.
	 */
	private boolean existSendFile(RouterTask rt){
		File file = null;
		boolean b = false;
		try{
			String path = MngAgent.getSysConfiger().getTlqRcvfileDir() + File.separator + rt.getFileName();
			file = new File(path);
			String mngNodeId = rt.getMngNodeId();
			if(file.exists()){
				b = true;
			}else{
				b = false;
				if(StringUtils.isNotBlank(rt.getDifMsg())){
					String pmsg = "";
					DestsourceInfo dest = JsonHelper.fromJson(rt.getDifMsg(), DestsourceInfo.class);
					if(dest.getDetail() != null){
						pmsg = JsonHelper.toJson(dest.getDetail());
					}
					String context = "lost file :["+pmsg+"]";
					routerErrorMonitor(rt.getFlowId(), rt.getSubId(), rt.getFileName(), rt.getDataType(), mngNodeId, "转发缺少文件", context);
					pmsg = null;
					dest = null;
				}else{
					routerErrorMonitor(rt.getFlowId(), rt.getSubId(), rt.getFileName(), rt.getDataType(), mngNodeId, "转发缺少文件", "lost file["+rt.getFileName()+"]");
				}
			}
		}catch (Exception e) {
			logger.error("CachedMsgRouterHandler ExistSendFile send alarm error :",e);
		}finally{
			file = null;
		}
		return b;
	}
	
	/*
	 * 查询路由在发送的消息
	 */
	private List<Map<String, Object>> querySendedMsgs() {
		// Returns null instead of throwing when the query fails. The constructor treats null like
		// an empty result.
		String sql = "select m.propid,m.sub_id,m.msgid,m.msg_state,m.attch_msg from msg_cache m where m.msg_state=2";
		try {
			return SystemJdbcTemplate.findList(sql, null);
		} catch (Exception e) {
			logger.error("CachedMsgRouterHandler QuerySendedMsgs Occurs Error", e);
			return null;
		}
	}
	
	/*
	 * 记录流id 以及订阅id
	 */
	private String recordFlow(String propId,String subId) {
		// Builds the same key as reLoadFlowTime. With a null propId and subId "s1", the key is
		// "->s1". The entry is added only if absent, so the timestamp stays at the first record
		// until reLoadFlowTime or the timeout thread removes the entry.
		if(propId==null){
			propId = "";
		}
		StringBuffer sb = new StringBuffer(propId);
		if (!StringUtil.isEmptyStr(subId)) {
			sb.append(spliter + subId);
		}
		String flowId = sb.toString();
		if(!flowMap.containsKey(flowId)){
			flowMap.put(flowId, new Prop4Receipt(propId,subId,System.currentTimeMillis()));
		}
		return flowId;
	}
	
	/*
	 * 从容器中移除该流的时间记录
	 */
	@Override
	public String reLoadFlowTime(String propId,String subId) {
		// Must build exactly the key recordFlow builds, or the removal misses. After removal, the
		// next recordFlow for this flow restarts its timestamp.
		if(propId==null){
			propId = "";
		}
		StringBuffer sb = new StringBuffer(propId);
		if (!StringUtil.isEmptyStr(subId)) {
			sb.append(spliter + subId);
		}
		String flowId = sb.toString();
		logger.debug("flowMap remove flowId[{}] success.",flowId);
		flowMap.remove(flowId);
		return flowId;
	}
	
	
	/**
	 * 定时检查超时的流，查找事务id最小的在发送消息并发送超时回执
	 */
	class TimeoutReceipt extends Thread{

		/**
		 * A named thread started once from the constructor. It loops forever, and each scan runs
		 * after a sleep of cycleTimes*THREE.
		 */
		public TimeoutReceipt(){
			super.setName("CachedMsgRouterHandler-TimeoutReceipt");
		}
		
		@Override
		public void run() {
			while(true){
				try {
					// The sleep comes first, so the first scan happens one full cycle after
					// construction.
					Thread.sleep(cycleTimes*THREE);
					if(flowMap!=null&&flowMap.size()>0){
						Set<java.util.Map.Entry<String, Prop4Receipt>> entrySet = flowMap.entrySet();
						Iterator<java.util.Map.Entry<String, Prop4Receipt>> iterator = entrySet.iterator();
						// 遍历找出所有满足条件的key再去查找对应的事务id
						while(iterator.hasNext()){
							Map.Entry<String, Prop4Receipt> entry = iterator.next();
							long currentTimeMillis = System.currentTimeMillis();
							Prop4Receipt p4r = entry.getValue();
							long flowTimeMillis = p4r.getLastTime();
							// Only flows whose age, measured from their first record, has reached
							// gapTimes*THRITY are handled. Younger entries are left for later
							// scans.
							if(currentTimeMillis - flowTimeMillis >= gapTimes*THRITY ){
								String key = entry.getKey();
								//获取流id
								String propId = null;
								//获取子id
								String subId = null;
								// Splits the key back into its parts. For example, "p1->s1" gives
								// propId "p1" and subId "s1", while a key without the separator is
								// taken as propId only.
								if(key.contains(spliter)){
									String[] splits = key.split(spliter);
									propId = splits[0];
									subId = splits[1];
								}else{
									propId = key;
								}
								//获取事务id最小的消息的事务id
								String sql  = "select m.msgid,m.dest_node_id from msg_cache m where m.msg_type=? and m.propid=? and m.msg_state=2";
								Object[] object = {getHandlerType(),propId};
								if(!StringUtil.isEmptyStr(subId)){
									sql += " and m.sub_id=?";
									object = new Object[]{getHandlerType(),propId,subId};
								}
								sql+=" order by msgid asc limit 1";
								Map<String, Object> map = SystemJdbcTemplate.findOnly(sql, object);
								// With no in-flight message left, nothing awaits a receipt, so the
								// flow entry is dropped.
								if(map==null||map.size()==0){
									//删除该流对象
									flowMap.remove(key);
									logger.debug("CachedMsgRouterHandler TimeoutReceipt FlowId:[{}],SubId:[{}] result is empty!",propId,subId);
									continue;
								}
								logger.debug("CachedMsgRouterHandler TimeoutReceipt FlowId:[{}],SubId:[{}],MsgId:[{}] Occurs Cycle Receipted Start",propId,subId,map.get("msgid"));
								int receipt = doReceipt(propId, subId, (String) map.get("dest_node_id"), (Long) map.get("msgid"), OperateState.RECEIPTWAITTIMEOUT.getValue());
								logger.debug("CachedMsgRouterHandler TimeoutReceipt FlowId:[{}],SubId:[{}],MsgId:[{}],State:[{}] Occurs Cycle Receipted Finish",propId,subId,map.get("msgid"),receipt);
								// The entry is removed only when the receipt call reports a value
								// above 0. Otherwise the flow stays in flowMap and is retried on
								// the next scan.
								if(receipt > 0 ){
									//执行减一操作，并移除该流
									logger.debug("this propId:[{}],subId:[{}] last times:[{}]",propId,subId,p4r.getAi().decrementAndGet());
									flowMap.remove(key);
								}
							}
						}
					}
				} catch (Throwable e) {
					logger.error("CachedMsgRouterHandler TimeoutReceipt Occurs Error", e);
				}
			}
		}
		
		/**
		 * Addresses the receipt to the local node's TLQ channel on the local server, using the
		 * route tree. It returns 0 without sending if the route tree, the local node or its TLQ IP
		 * cannot be found. The type is "route", the same type handleEvent accepts.
		 */
		private int doReceipt(String propId,String subId,String destNodeId,long msgId,String operateState) throws Exception{
			//继续动态寻址，进行回执
			ManagerRouteTree managerRouteTree = RouteTreeConext.getInstance().getManagerRouteTree();
			if(managerRouteTree == null){
				// 日志记录
				logger.warn("CachedMsgRouterHandler DoReceipt The ManagerRouteTree Is Null!");
				return 0;
			}
			
			String nodeId = MngAgent.getSysConfiger().getLocalNodeCode();
			RouteNode routeNode = managerRouteTree.findById(nodeId);
			if(routeNode==null){
				logger.warn("CachedMsgRouterHandler DoReceipt The RouteNode Is Null!");
				return 0;
			}
			String ip = routeNode.findIp(ServerChannalEnmu.TLQ.toString(), MngAgent.getSysConfiger().getLocalServerId());
			if(StringUtil.isEmptyStr(ip)){
				logger.warn("CachedMsgRouterHandler DoReceipt The Ip Is Null!");
				return 0;
			}
			int port = routeNode.findChannalPortByServerIP(ip,ServerChannalEnmu.TLQ.name());
			
			TLQReceiptInfo tlqReceiptInfo = new TLQReceiptInfo(ip, port,MngAgent.getSysConfiger().getTlqReceiptReceiveQcuName(), 
					MngAgent.getSysConfiger().getTlqReceiptReceiveQueueName(),"", FtpFileUtils.getTlqFileState());
			
			//文件转发通道回执发送
			tlqReceiptInfo.setType("route"); 
			tlqReceiptInfo.setTo(destNodeId); //设置要回执的目标节点
			tlqReceiptInfo.setPropId(propId); //设置要回执的流id
			tlqReceiptInfo.setSubId(subId); //设置要回执的子流id
			tlqReceiptInfo.setMsgId(msgId); //设置要回执的消息id
			tlqReceiptInfo.setOperateState(operateState); //设置要回执的状态
			tlqReceiptInfo.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode()); //设置当前节点
			// The returned int is the value the caller tests with "receipt > 0".
			return ReceiptHandler.getInstance().receipt(tlqReceiptInfo, TaskType.TIMEOUTRECIPT.getValue());
		}
	}
	
	/**
	 * Runs on the receipt pool for a successful receipt. It takes the flow's receipt lock, deletes
	 * the receipted messages, then releases the lock and clears the flow's timestamp.
	 */
	class NormalTask implements Runnable {
		private ObserverEvent event;
		public NormalTask(ObserverEvent event) {
			this.event = event;
		}
		
		@Override
		public void run() {
			logger.debug("ObserverEvent:[{}].",event.toStr());
			// lockProp4Receipt returning false means the lock is taken. A null or true result lets
			// the task proceed at once.
			Boolean prop4ReceiptState = lockProp4Receipt(event.getPropId(),event.getSubId());
			// Polls every 50 ms. It first rechecks the state without locking, and tries to lock
			// only once the state is no longer false. It leaves the loop when a lock attempt
			// returns null or true.
			while(prop4ReceiptState!=null&&!prop4ReceiptState){
				try {
					Thread.sleep(50);
				} catch (Exception e) {
					logger.error("error:",e);
				}
				prop4ReceiptState = prop4ReceiptState(event.getPropId(),event.getSubId());
				if(prop4ReceiptState!=null&&!prop4ReceiptState){
					continue;
				}
				prop4ReceiptState = lockProp4Receipt(event.getPropId(),event.getSubId());
				logger.debug("receipt state:[{}].",prop4ReceiptState);
				if(prop4ReceiptState==null||prop4ReceiptState){
					logger.debug("try receipt lock success.");
					break;
				}
			}
			lockProp4Receipt(event.getPropId(),event.getSubId());
			logger.debug("lock success.");
			try {
				// 删除此次回执之前的所有消息
				//确定有线程在处理此流
				if(checkSendThread(event)){
					logger.debug("delete msg start.");
					// The "<=" sign removes every in-flight message of the flow up to and
					// including the receipted msgid, not just that one message.
					delMsg(event.getPropId(),event.getSubId(),event.getMsgId(),event.getNodeId(),"<=");
					logger.debug("delete msg end.");
				}else{
					logger.warn("flowId:[{}] subId:[{}] tlq receipt msg drop.",event.getPropId(),event.getSubId());
				}
			} catch (Exception e) {
				logger.error("error:",e);
			}finally{
				// Runs even if deletion throws, so the receipt lock is always freed and the flow's
				// timestamp is cleared.
				realeseProp4Receipt(event.getPropId(),event.getSubId());
				reLoadFlowTime(event.getPropId(),event.getSubId());
			}
		}

	}
	
	@Override
	public void handleEvent(ObserverEvent event) {
		logger.debug(new StringBuilder().append("CachedMsgRouterHandler ObserverEvent:").append(event.toStr()).toString());
		if("route".equals(event.getType())){
			 try {
				 //移除流的时间记录
				reLoadFlowTime(event.getPropId(),event.getSubId());
				//释放此流的限流标识
				realeseProp4CurrentLimit(event.getPropId(),event.getSubId());
				//根据处理方式进行对应的处理
				if(OperateState.SUCCESS.getValue().equals(event.getIndication())){
					logger.debug("run NormalTask.");
					CorePool.open().getReceiptPool().execute(new NormalTask(event));
				}
				else if(OperateState.FAIL.getValue().equals(event.getIndication())||
						OperateState.FLUIDCONTROL.getValue().equals(event.getIndication())||
						OperateState.RECEIPTWAITTIMEOUT.getValue().equals(event.getIndication())){
					logger.debug("run CompositeTask.");
					composite(event);
				}
				else{
					logger.warn(new StringBuilder().append("CachedMsgRouterHandler ObserverEvent indication is not match.:").append(event.toStr()).toString());
				}
			} catch (Exception e) {
				logger.error("CachedMsgRouterHandler HandleEvent Occurs Error", e);
				// No file name or management node is known here, so the alarm passes null for both
				// and 0 as dataType. With a non-empty subId, that alarm is classed as DBSUB.
				routerErrorMonitor(event.getPropId(), event.getSubId(), null, 0, null, "文件路由完成处理回执消息失败", ExceptionUtil.getStackTraceStr(e));
			}
		}
	}

	@Override
	protected boolean delMsg(String flowId,String subId,long msgId,String nodeId,String sign){
		try {
			String sql = "select m.msgid,m.msg_state,m.attch_msg,m.data_type,m.data_num,m.queryBatchTime,m.file_size,m.tpm,m.data_file_name,m.subBatchTime,m.dest_node_id from msg_cache m "
					+ "where m.msg_state=2 and m.msg_type=? and m.propid = ? and m.msgid "+sign+" ?";
			Object[] object={getHandlerType(),flowId,msgId};
			if(!StringUtil.isEmptyStr(subId)){
				sql+=" and m.sub_id=?";
				object=new Object[]{getHandlerType(),flowId,msgId,subId};
			}
			sql+=" order by msgid asc";	
			List<Map<String, Object>> list = SystemJdbcTemplate.findList(sql, object);
			logger.debug("start delete msg.");
			if(list!=null&&list.size()>0){
				logger.debug("delete msg size:[{}]",list.size());
				logger.debug("CachedMsgRouterHandler HandleEvent Msg Size is : [{}]",list.size());
				for(Map<String,Object> map:list){
					long msgCacheId=(Long) map.get("msgid");
					if(delCacheMsg(flowId,subId,msgCacheId)){				
						String json =(String) map.get("attch_msg");
						RouterTask rt = JsonHelper.fromJson(json, RouterTask.class);
						// Double quotes are stripped from the file name only when building the
						// path. fileUsedDecrease below gets the name as stored.
						File file = new File(MngAgent.getSysConfiger().getTlqRcvfileDir() + File.separator + rt.getFileName().replaceAll("\"", ""));
						logger.debug("CachedMsgRouterHandler HandleEvent Delete File|FlowId:[{}],SubId:[{}],MsgId:[{}],FileName:[{}] Start!",flowId,subId,msgCacheId,file.getAbsolutePath());
						// Because && short-circuits, the usage count is decreased only for an
						// existing file inside the receive directory. The file is deleted only
						// when that count reaches 0, so a file still used by other messages is
						// kept.
						if(file.exists() && isInRcvfileDir(file) && FilePubDBHandle.getInstance().fileUsedDecrease(rt.getFileName()) == 0){
							FileUtils.deleteQuietly(file);
						}else{
							logger.debug("can not delete the msg file now.");
						}
						logger.debug("CachedMsgRouterHandler HandleEvent Delete File|FlowId:[{}],SubId:[{}],MsgId:[{}],FileName:[{}] Success!",flowId,subId,msgCacheId,file.getAbsolutePath());
						logger.debug("record the msg detail flowId:[{}] msgCacheId:[{}] subId:[{}] map:[{}]",flowId,msgCacheId,subId,map);
						//向监控发日志
						addMonitorLog(flowId, msgCacheId, subId, map);
						ProcessReceiveProxy receiveMeta = ProcessMetaManager.getReceiveMeta(flowId, subId);
						if(receiveMeta!=null){
							// Subtracts the row's file_size from the flow's receive meta, with
							// null counted as 0.
							receiveMeta.removeFileSize(map.get("file_size")==null?0:((Long)map.get("file_size")).longValue());
							logger.debug("remove the msg meta success.");
						}else{
							logger.info("ProcessSendProxy is null.");
						}
						
					}
				}
				return true;
			}
			return true;
		} catch (Exception e) {
			logger.error("occurs",e);
			return false;
		}
	}
	
	/**
	 * 写监控的运行日志
	 */
	@SuppressWarnings("unchecked")
	private void addMonitorLog(String propId, long msgCacheId, String subId,
			Map<String,Object> jsonMap) {
		// Writes a file monitor log when data_type is 1, and a data monitor log otherwise. Flows
		// whose propId starts with "rds_sub" get no file log. Any exception, such as a null route
		// tree or a local node code shorter than 15 characters for substring(0,15), is logged and
		// the log is skipped.
		try{
			String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
			ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
			RouteNode localNode = tree.findById(localNodeId);
			if(localNode == null){
				logger.error("当前节点不存在！！！");
				return;
			}
			int dataType=jsonMap.get("data_type")==null?0:((Integer)jsonMap.get("data_type")).intValue();
			int dataNum = jsonMap.get("data_num")==null?0:((Integer)jsonMap.get("data_num")).intValue();
			int tpm = jsonMap.get("tpm")==null?0:((Integer)jsonMap.get("tpm")).intValue();
			long queryBatchTime = jsonMap.get("queryBatchTime")==null?0:(Long)jsonMap.get("queryBatchTime");
			long subBatchTime = jsonMap.get("subBatchTime")==null?0:(Long)jsonMap.get("subBatchTime");
			long fileSize = jsonMap.get("file_size")==null?0:(Long)jsonMap.get("file_size");
			String dataFile = jsonMap.get("data_file_name")==null?"":(String)jsonMap.get("data_file_name");
			RouterTask rt = JsonHelper.fromJson((String)jsonMap.get("attch_msg"), RouterTask.class);
			String destNodeId = (String)jsonMap.get("dest_node_id");
			// 1 表示文件类型
			if(dataType==1){
				//数据延时 监控
				if(!propId.startsWith("rds_sub")) {
					FileMonitorLog fml = new FileMonitorLog();
					fml.setDbid(StringUtil.getRandomTableId(localNodeId.substring(0,15)));
					fml.setMsgId(msgCacheId);
					fml.setPropId(propId);
					fml.setQueryBatchTime(queryBatchTime);
					fml.setSubBatchTime(subBatchTime);
					fml.setOperationTime(new Date());
					fml.setOperationType("routersend");
					FileMsg fm = JsonHelper.fromJson(rt.getFmsg(), FileMsg.class);
					// The file's real name is decoded from its stored bytes with the system codec.
					String realName = new String(fm.getNameBytes(),DxpContext.getSystemCodec());
					fml.setMngNodeId(rt.getMngNodeId());
					fml.setFileRealName(realName);
					fml.setPacketName(dataFile);
					fml.setPacketSize(fileSize);
					fml.setPacketNum(dataNum);
					fml.setOpertionNodeId(localNodeId);
					// The summer flag is 0 on a node of type "M" and 1 on any other node.
					if("M".equals(localNode.nodeInfo.type)){
						fml.setSummerFlag(0);
					}else{
						fml.setSummerFlag(1);
					}
					fml.setSendFlag(0);
					fml.setCreateTime(new Date());
					fml.setToNodeId(rt.getMngNodeId());
					fml.setSrcNodeId(fm.getResNodeId());
					fml.setDestNodeId(destNodeId);
					MngAgentUtils.addFileMonitor(fml);
				}
			}else{
				DataMonitorLog dml = new DataMonitorLog();
				dml.setDbid(StringUtil.getRandomTableId(localNodeId.substring(0,15)));
				dml.setPropId(propId);
				dml.setSubId(subId);
				dml.setQueryBatchTime(queryBatchTime);
				dml.setSubBatchTime(subBatchTime);
				dml.setOperationType("routersend");
				dml.setOperationTime(new Date());
				dml.setOpertionNodeId(localNodeId);
				dml.setPacketName(dataFile);
				dml.setPacketSize(fileSize);
				dml.setPacketNum(dataNum);
				dml.setMngNodeId(rt.getMngNodeId());
				dml.setSendFlag(0);
				if("M".equals(localNode.nodeInfo.type)){
					dml.setSummerFlag(0);
				}else{
					dml.setSummerFlag(1);
				}
				dml.setCreateTime(new Date());
				dml.setToNodeId(rt.getMngNodeId());
				// tpm is passed along with the data log, and a null tpm counts as 0.
				MngAgentUtils.addDataMonitor(dml, tpm, true);
			}
		}catch (Exception e) {
			logger.error("add router monitor log error:", e);
		}
		
	}
	
	/**
	 * The alarm's flow id is subId when it is non-empty, else propId. The monitor type is FILEFLOW
	 * for dataType 1. For other data types it is DBSUB when a subId is given, and DBFLOW
	 * otherwise.
	 */
	private void routerErrorMonitor(String propId,String subId,String fileName,int dataType,String mngNodeId,String errorMsg,String context){
		String  flowId= StringUtils.isEmpty(subId) ? propId : subId;
		String mtype = ""; 
		if(dataType == 1){
			mtype = MoniObjects.FILEFLOW.getValue();
		}else{
			if(StringUtils.isEmpty(subId)){
				mtype = MoniObjects.DBFLOW.getValue();
			}else{
				mtype = MoniObjects.DBSUB.getValue();
			}
		}
		MngAgentUtils.flowExreactAndSendMonitor(null, "routersend", errorMsg, context, fileName, flowId, mtype, mngNodeId);
	}
	
	private boolean isInRcvfileDir(File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling
		// such as "/data/rcv2/x" from matching the base "/data/rcv".
		String basePath = new File(MngAgent.getSysConfiger().getTlqRcvfileDir() + File.separator).getCanonicalPath();
		if(!basePath.endsWith(File.separator)){
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Deletes one router row in msg_state 2, with sub_id matched only when given. True means the
	 * statement ran without throwing, and false means it threw.
	 */
	private boolean delCacheMsg(String flowId,String subId,long msgId){
		try {
			String sql ="delete from msg_cache where msg_state=2 and msg_type = ? and propid = ? and msgid = ?";
			Object[] object = {getHandlerType(),flowId,msgId};
			if(!StringUtil.isEmptyStr(subId)){
				sql += " and sub_id=?";
				object = new Object[]{getHandlerType(),flowId,msgId,subId};
			}
			logger.debug("CachedMsgRouterHandler HandleEvent Delete Msg|FlowId:[{}],SubId:[{}],MsgId:[{}] Start!",flowId,subId,msgId);
			SystemJdbcTemplate.executeSqlupdate(sql, object);
			logger.debug("CachedMsgRouterHandler HandleEvent Delete Msg|FlowId:[{}],SubId:[{}],MsgId:[{}] Success!",flowId,subId,msgId);
			return true;
		} catch (Exception e) {
			logger.error("error:",e);
			return false;
		}
	}
		
}
