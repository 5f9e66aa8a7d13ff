/*
 * Pulls messages from one TLQ queue in an endless loop and turns each into a DbCacheMsg for
 * DbCacheMsgUtils.cacheMsg, as a routed message, a received file or a data-source package.
 * configure must run first. It reads the queue settings, rebuilds the per-flow highest-msgId table
 * from the recorder's stored rows and starts the CycleReceipt thread. receiveMsg checks each
 * message for duplicates, pending compensation, ordering and flow control, writes the outcome
 * through the recorder and sends receipts through doReceipt, either at once or later from
 * CycleReceipt. flowMap is shared by the receive loop and that thread. Each message is handled
 * inside a TLQ transaction that the helpers commit or roll back.
 */
package com.pelbevia.dip.channel.spi;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.channel.beans.TLQReceiptInfo;
import com.pelbevia.dip.channel.cons.CompensateState;
import com.pelbevia.dip.channel.cons.Configuraction;
import com.pelbevia.dip.channel.cons.OperateState;
import com.pelbevia.dip.channel.cons.TaskType;
import com.pelbevia.dip.channel.receipt.ReceiptHandler;
import com.pelbevia.dip.channel.record.IRecorder;
import com.pelbevia.dip.channel.record.RecorderCreater;
import com.pelbevia.dip.channel.spi.tlq.TLQConnBean;
import com.pelbevia.dip.channel.spi.tlq.TLQConnBeanFactory;
import com.pelbevia.dip.error.MonitorUtils;
import com.pelbevia.dip.message.DbCacheMsg;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.moni.component.NodeMonitorComponent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.receive.ProcessReceiveMeta;
import com.pelbevia.dip.schedule.metaManager.meta.receive.ProcessReceiveProxy;
import com.pelbevia.dip.schedule.source.message.DestsourceInfo;
import com.pelbevia.dip.util.DbCacheMsgUtils;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.MngAgentUtils;
import com.pelbevia.dip.util.PlatFormBase64;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.router.message.ServerChannalEnmu;
import com.pelbevia.router.task.RouterTask;
import com.pelbevia.tlq.base.TlqException;
import com.pelbevia.tlq.base.TlqMessage;
import com.pelbevia.tlq.base.TlqMsgOpt;
import com.pelbevia.tlq.base.TlqQCU;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receiver for the TLQ channel; the state below is owned by one receive loop plus the CycleReceipt
 * thread started in configure.
 */
public class TLQReceiver extends AbstractReceiver {

	/**
	 * Task type passed to TLQConnBeanFactory when the connection is obtained or released.
	 */
	public static String DBTASK = TLQConnBeanFactory.DATABASE;
	public static String FILETASK = TLQConnBeanFactory.FILE;
	private Logger logger = LoggerFactory.getLogger(TLQReceiver.class);
	/**
	 * Joins flowId and subId into flowMap keys, e.g. "f1->s1"; CycleReceipt splits keys on the
	 * same text.
	 */
	private final String spliter = "->";
	
	/** tlq连接 */
	private TLQConnBean tlqConnBean = null;
	
	/**
	 * Key passed to releaseTlqConn by reloadQCU; configure never changes it.
	 */
	private String host = "localhost";//不用实现
	/** 通道名 */
	private String qcuName = "";
	/** 队列名 */
	private String queName = "";
	/**
	 * Persistent store of received-message rows with flowId, subId, msgId, compensateState,
	 * compensateTimes and supplementary; it drives duplicate checks, compensation and delayed
	 * receipts.
	 */
	private IRecorder recorder;
	
	/**
	 * 接收的tld消息
	 * */
	private TlqMessage msgInfo = null;

	/** 监听时间(ms) */
	private int waitInterval = -1;

	/**
	 * Taken from tlqConnBean at the start of receiveMsg and again in reloadQCU; getMessage and the
	 * tx helpers always use the current value.
	 */
	private TlqQCU tlqQcu = null;
	
	/**
	 * Flow key from recordFlow mapped to the last time in ms that the flow received a message; a
	 * ConcurrentHashMap because CycleReceipt iterates and removes while the receive loop writes.
	 */
	private ConcurrentHashMap<String,Long> flowMap;
	
	/**
	 * Key is propId and subId concatenated with no separator, so a null subId adds "null", e.g.
	 * "p1null"; the value is the highest msgId accepted so far for that flow.
	 */
	private Map<String,Long> seqMap;
	
	/**
	 * Both values are in milliseconds, derived in configure from second-based settings.
	 */
	private Long gapTimes;//定义多久刷新一次的间隔
	private Long cycleTimes;//设定定时器发送时间
	
	/**
	 * When false, txBegin, txCommit and txRollback do nothing; nothing shown here sets it to
	 * false.
	 */
	private volatile boolean isTranscation = true;
	
	/**
	 * Must run before receiveMsg; each call replaces flowMap and seqMap and starts another
	 * CycleReceipt thread.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void configure(Map<String, Object> map) throws Exception {
		
		// When the map has entries, waitInterval must be present as an Integer, because unboxing a
		// null throws.
		if (map != null && map.size() > 0) {
			this.qcuName = (String) map.get("qcuName");
			this.queName = (String) map.get("queName");
			this.waitInterval = (Integer) map.get("waitInterval");
		}
		
		flowMap = new ConcurrentHashMap<String,Long>();
		seqMap = new HashMap<String, Long>();
		recorder = RecorderCreater.createRecorder(Configuraction.DB_RECORDER.getValue());
		// list(null) returns the stored rows, which are replayed into seqMap. Non-compensation
		// rows keep the maximum msgId per flow. A REQUIRE_COMPENSATE row with msgId at or below
		// the stored value removes the key, and that lifts the ordering check for the flow.
		// Example: rows 5 SUCCESS then 3 REQUIRE_COMPENSATE give stored 5, then 5>=3 removes it.
		// The result depends on row order.
		List<Map<String, Object>> result = recorder.list(null);
		if (result != null && result.size() > 0) {
			for (Map<String, Object> record : result) {
				String propId = (String) record.get("flowId");
				String subId = (String) record.get("subId");
				// Also puts every stored flow into flowMap with the current time, so CycleReceipt
				// will later look at it for pending receipts.
				recordFlow(propId,blankStr(subId));
				String seqKey = propId + subId;
				Long msgId = (Long) record.get("msgId");
				String compensateState = (String) record.get("compensateState");
				if (CompensateState.REQUIRE_COMPENSATE.getValue().equals(compensateState)) {
					if (seqMap.containsKey(seqKey)) {
						Long preMsgId = seqMap.get(seqKey);
						if (preMsgId >= msgId) {
							seqMap.remove(seqKey);
						}
					}
					continue;
				}
				if (seqMap.containsKey(seqKey)) {
					Long preMsgId = seqMap.get(seqKey);
					if (preMsgId < msgId) {
						seqMap.put(seqKey,msgId);
					}
					continue;
				}
				seqMap.put(seqKey,msgId);
			}
		}
		// Example: a setting of 30 gives 30000 ms between CycleReceipt wake-ups.
		cycleTimes = MngAgent.getSysConfiger().getReceiverCycleTimes()*1000L;
		gapTimes = MngAgent.getSysConfiger().getReceiverGapTimes()*1000L;
		new CycleReceipt().start();
	}

	/*
	 * 接收TLQ文件和数据交换
	 * */
	@Override
	public Object receiveMsg(Object msgObj) throws Exception {
		// 判断信道的连接情况
		if (tlqConnBean == null || tlqConnBean.getTlqQcu() == null) {
			// Receives and processes messages until a TLQ failure exhausts the retries. The
			// connection bean is fetched only when missing or without a QCU, otherwise it is
			// reused.
			tlqConnBean = TLQConnBeanFactory.getInstance().getTqlConn(qcuName, DBTASK);
		}

		tlqQcu = tlqConnBean.getTlqQcu();
		// Counts consecutive TLQ failures; it is reset after every successful getMessage.
		int sendRetryTimes = 0;
		if(recorder == null){
		  recorder = RecorderCreater.createRecorder(Configuraction.DB_RECORDER.getValue());
		}
		while (true) {
			// These are declared per iteration outside the try so the TlqException handler can
			// build its monitor report from whatever was decoded before the failure.
			String propId = "";
			String subId = "";
			String mngNodeId="";
			String moniType="";
			String monitorFile="";
			String action = "";
			try {
				// The transaction is opened before getMessage so the read belongs to the commit or
				// rollback that ends this iteration.
				txBegin();
				msgInfo = new TlqMessage();
				TlqMsgOpt msgOpt = new TlqMsgOpt();
				msgOpt.QueName = queName;
				msgOpt.WaitInterval = waitInterval;
				msgOpt.OperateType = 0;
				tlqQcu.getMessage(msgInfo, msgOpt);
				sendRetryTimes = 0;
				NodeMonitorComponent.getInstance().setLastRcvTime(new Date());
				DbCacheMsg dcm = new DbCacheMsg();
				dcm.setOpTime(new Timestamp(new java.util.Date().getTime()));
				// Every property is Base64-decoded through deCodeKeyStr, which yields null when
				// the property is missing or empty.
				String fmsgSign = deCodeKeyStr(msgInfo, "tlq_f_msg");
				String to = deCodeKeyStr(msgInfo,"to");
				String from = deCodeKeyStr(msgInfo, "from");
				String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
				boolean neetRoute = true;
				// Routing is skipped only when "to" equals the local node code; a missing "to"
				// means the message is routed.
				if(localNodeId.equals(to)){
					neetRoute = false;
				}
				propId = deCodeKeyStr(msgInfo, "flowId");
				subId = deCodeKeyStr(msgInfo, "subId");
				mngNodeId = deCodeKeyStr(msgInfo, "mngNodeId");
				//路径使用到GBK中文
				monitorFile = new String(msgInfo.getMsgData(),"GBK");
				subId = blankStr(subId);
				String msgIdStr = deCodeKeyStr(msgInfo, "msgId");
				// A message without msgId is consumed: its files are deleted and the get is
				// committed, with no record written.
				if(StringUtils.isBlank(blankStr(msgIdStr))){
					//如果没有msgId则直接删除文件
					delRepeatFile();
					txCommit();
					continue;
				}
				Long msgId = Long.valueOf(msgIdStr);
				// Refreshes the flow's timestamp in flowMap even when the message is dropped
				// below.
				String flowId = recordFlow(propId,subId);
				// Duplicate messages remove their files and commit, so they leave the queue
				// without reprocessing.
				if (recorder.isRepeatRecord(propId, subId, msgId)) {
					logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is repeat msg!",new Object[]{propId,subId,msgId});
					delRepeatFile();
					txCommit();
					continue;
				}
				// A pending compensation row blocks the flow: only the message with the same msgId
				// is accepted, and others are dropped with their files. Example: pending msgId 12
				// with compensateTimes 2; msgId 12 updates the row to ALREADY_COMPENSATE with 3,
				// and msgId 13 is dropped. A failed update rolls back and the loop tries again.
				Map<String,Object> result = recorder.compensateRecord(propId, subId);
				boolean isCompensate = true;
				Map<String, String> supplementary = fillSupplementary(from, to);
				if (result != null && result.size() > 0) {
					long recordMsgId = (Long) result.get("msgId");
					if (recordMsgId != msgId.longValue()) {
						logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is dropped!",new Object[]{propId,subId,msgId});
						delRepeatFile();
						txCommit();
						continue;
					}
					int modifyRecord = modifyRecord(propId, subId, msgId, CompensateState.ALREADY_COMPENSATE.getValue(),
							(Integer) result.get("compensateTimes") + 1,gson().toJson(supplementary,new TypeToken<Map<String, String>>() {}.getType()));
					if (modifyRecord <= 0) {
						logger.info("flowId:[{}]、subId:[{}]、msgId:[{}]、compensateTimes:[{}] is failed to compensated!",new Object[]{propId,subId,msgId,(Integer) result.get("compensateTimes") + 1});
						txRollback();
						continue;
					} else {
						logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}]、compensateTimes:[{}] is success to compensated!",new Object[]{propId,subId,msgId,(Integer) result.get("compensateTimes") + 1});
					}
				} else {
					isCompensate = false;
				}
				// Drops messages whose msgId is not above the last accepted one for the flow; see
				// isProperSeq.
				if (!isProperSeq(msgInfo)) {
					logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is dropped,the seq is not proper!",new Object[]{propId,subId,msgId});
					delRepeatFile();
					txCommit();
					continue;
				}
				// Flow control is raised as an exception on purpose, so the catch below marks the
				// row REQUIRE_COMPENSATE and sends a FLUIDCONTROL receipt.
				boolean fluidControl = isFluidControl(propId,subId);
				try {
					if (fluidControl) {
						logger.info("flowId:[{}]、subId:[{}]、msgId:[{}] needed fluid-control!",new Object[]{propId,subId,msgId});
						throw new Exception("fluid-control");
					}
					
					fieldDbCacheMsg(dcm, msgInfo);
					// Splits the payload on a quote-space-quote sequence. With exactly two parts,
					// the second part gets a leading quote restored and is used as the path.
					// Example: "x" "y" gives the parts "x and y", and then "y".
					String[] msgdata = new String(msgInfo.getMsgData(),"GBK").split("\" \"");
					if (neetRoute) {
						// 进行路由的逻辑处理
						action = "routerrcv";
						// dataType 1 is reported as a file flow; otherwise the presence of subId
						// chooses a sub-flow or a flow type.
						if (dcm.getDataType() == 1) {
							moniType = MoniObjects.FILEFLOW.getValue();
						} else {
							if (StringUtils.isNotEmpty(subId)) {
								moniType = MoniObjects.DBSUB.getValue();
							}else{
								moniType = MoniObjects.DBFLOW.getValue();
							}
						}
						dcm.setMsgState(1);
						dcm.setMsgType("routermsg");
						// The RouterTask file name is replaced by the name part of the local path
						// when the two differ, so the cached attachment names the file as stored
						// on this node.
						RouterTask rt = new RouterTask(msgInfo);
						String fileName = null;
						if (msgdata.length == 2) {
							fileName = new StringBuilder().append("\"").append(msgdata[1]).toString();
						} else {
							fileName = new String(msgInfo.getMsgData(),"GBK");
						}
						File file = new File(fileName);
						if (!rt.getFileName().equals(file.getName())) {
							rt.setFileName(file.getName());
						}
						String attchMsg = JsonHelper.toJson(rt);
						dcm.setAttchMsg(attchMsg);
						dcm.setDataFileName(rt.getFileName());
						if (subId != null && !StringUtils.isBlank(subId)) {
							dcm.setPropid(propId);
							dcm.setSubId(subId);
						} else {
							dcm.setPropid(propId);
						}
						String msgid = new String(msgInfo.MsgId);
						msgid = msgid.substring(0, 2) + "_" + msgid.substring(3,msgid.length());
						logger.debug("recv route msg :[{}] from the process[{}],fmsgSign:[{}],neetRoute:[{}],queryBatchTime:[{}],seq:[{}].",
								new Object[]{new String(msgInfo.getMsgData(),"GBK"), dcm.getPropid(),fmsgSign,neetRoute,dcm.getQueryBatchTime(),dcm.getSeq()});
						// Routed messages go to the node named by the RouterTask, not the local
						// node.
						dcm.setDestNodeId(rt.getTo());
						DbCacheMsgUtils.cacheMsg(dcm);
					}else if (StringUtils.isNotEmpty(fmsgSign)) {//接收文件流程处理			
						// 文件交换
						action = "rcv";
						moniType = MoniObjects.FILEFLOW.getValue();
						String fmsg = deCodeKeyStr(msgInfo,"fmsg");
						FileMsg fm = JsonHelper.fromJson(fmsg,FileMsg.class);
						String srcPath = null;
						if (msgdata.length == 2) {
							srcPath = new StringBuilder().append("\"").append(msgdata[1]).toString();
						} else {
							srcPath = new String(msgInfo.getMsgData(),"GBK");
						}
						File file = new File(srcPath);
						// A missing file consumes the message without a record, a receipt or a
						// seqMap update.
						if(!file.exists()){
							logger.debug("the last check file:" + file.getPath()+ " is not exist! remove msg!");
							txCommit();
							continue;
						}
						String size = file.length() + "";
						// A declared size of "0", or one different from the real length, marks the
						// cache message state 0 and reports it, but the message is still cached
						// and recorded. Example: declared "1024" and real 1000 gives state 0.
						if (fm.getSize() != null && ("0".equals(fm.getSize())|| !fm.getSize().equals(size))) {
							logger.debug("recv file :[{}] from tlq ,source size :[{}] and real size:[{}],then del it.",
									new Object[] {new String(msgInfo.getMsgData(),"GBK"),fm.getSize(),size });
							dcm.setMsgState(0);
							String msg = new String(msgInfo.getMsgData(),"GBK") + "(" + fm.getSize() + ","+ size + ")";
							sendMonitorLog(msg, fm,propId);
						} else {
							dcm.setMsgState(1);
						}
						logger.debug("recv file msg :[{}] from the process[{}],fmsgSign:[{}],neetRoute:[{}],queryBatchTime:[{}],seq:[{}].",
								new Object[]{new String(msgInfo.getMsgData(),"GBK"), propId,fmsgSign,neetRoute,dcm.getQueryBatchTime(),dcm.getSeq()});
						dcm.setPropid(propId);
						if(StringUtils.isNotEmpty(subId)){
							dcm.setSubId(subId);
						}else{
							dcm.setSubId(null);
						}
						dcm.setAttchMsg(fmsg);
						dcm.setDataFileName(file.getName());
						dcm.setMsgType("tlqfdecode");
						dcm.setDestNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
						dcm.setFileSize(file.length());
						// 放入缓存
						DbCacheMsgUtils.cacheMsg(dcm);
					}else{
						// Data exchange: the destsource JSON describes the target data source.
						action = "rcv";
						// 数据交换模式下 通过dif获取msg
						if(StringUtils.isEmpty(subId)){
							moniType = MoniObjects.DBFLOW.getValue();
						}else{
							moniType = MoniObjects.DBSUB.getValue();
						}
						String msg = deCodeKeyStr(msgInfo,"destsource");
						DestsourceInfo dif = JsonHelper.fromJson(msg,DestsourceInfo.class);
						String fileName = null;
						if (msgdata.length == 2) {
							fileName = new StringBuilder().append("\"").append(msgdata[1]).toString();
						} else {
							fileName = new String(msgInfo.getMsgData(),"GBK");
						}
						// The record count from the destsource detail replaces the dataNum set by
						// fieldDbCacheMsg.
						dcm.setPackageDataNum(dif.getDetail().getDnum());
						File _file = new File(fileName);
						if(!_file.exists()){
							logger.warn("the last check file:" + _file.getPath()+" is not exist! remove msg!");
							txCommit();
							continue;
						}
						// The destination file name is rewritten to the local file name before
						// being serialised back into the attachment.
						dif.setDestFileName(_file.getName());
						dcm.setDataFileName(dif.getDestFileName());
						logger.debug("recv data msg :[{}] from the process[{}],fmsgSign:[{}],neetRoute:[{}],queryBatchTime:[{}],seq:[{}].",
								new Object[]{new String(msgInfo.getMsgData(),"GBK"), dif.getPropId(),fmsgSign,neetRoute,dcm.getQueryBatchTime(),dcm.getSeq()});
						msg = JsonHelper.toJson(dif);
						dcm.setAttchMsg(msg);
						dcm.setMsgState(1);
						dcm.setPropid(dif.getPropId());// 数据集流 丢入队列中的propid
						dcm.setSubId(dif.getSubId());
						dcm.setDestNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
						dcm.setDestSourceId(dif.getDestSourceId());
						dcm.setMsgType("destsource");
						DbCacheMsgUtils.cacheMsg(dcm);
					}
					// Adds this message's file size to the flow's running total, which
					// isFluidControl compares against the cache limit.
					recodeInMem(dcm,propId,subId);
					//数据处理完毕
					result = recorder.get(msgId);
					if (isCompensate && result != null) {
						int modifyRecord = modifyRecord(propId, subId, msgId, CompensateState.SUCCESS.getValue(), (Integer) result.get("compensateTimes"),
								gson().toJson(supplementary,new TypeToken<Map<String, String>>() {}.getType()));
						if (modifyRecord > 0) {
							logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}]、compensateTimes:[{}] is success to compensated!",new Object[]{propId,subId,msgId,(Integer) result.get("compensateTimes") + 1});
						} else {
							logger.info("flowId:[{}]、subId:[{}]、msgId:[{}]、compensateTimes:[{}] is failed to compensated!",new Object[]{propId,subId,msgId,(Integer) result.get("compensateTimes") + 1});
						}
					} else {
						int doRecord = doRecord(propId, subId, msgId,gson().toJson(supplementary,new TypeToken<Map<String, String>>() {}.getType()));
						if (doRecord > 0) {
							logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is success to recorded!",new Object[]{propId,subId,msgId});
						} else {
							logger.info("flowId:[{}]、subId:[{}]、msgId:[{}] is failed to recorded!",new Object[]{propId,subId,msgId});
						}
						result = recorder.get(msgId);
					}
					// seqMap advances only after the message was cached and recorded, before the
					// commit.
					addProperSeq(msgInfo);
					txCommit();
					// After the commit, a receipt is sent at once when the flow's row count
					// reaches the configured limit or the message carries the currentLimit flag.
					// Example: limit 100 and count 100 sends it now. Otherwise CycleReceipt sends
					// it after gapTimes.
					long recordCount = recorder.recordCount(propId, subId);
					Long receiverRecordCountLimit = MngAgent.getSysConfiger().getReceiverRecordCountLimit();
					logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] total count is [{}] limit count is [{}]",new Object[]{propId,subId,msgId,recordCount,receiverRecordCountLimit});
					if(recordCount >= receiverRecordCountLimit || receiptImmediately(deCodeKeyStr(msgInfo, "currentLimit"))){
						int receipt = doReceipt(supplementary, propId, subId, msgId, OperateState.SUCCESS.getValue());
						if (receipt > 0) {
							logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is limit receipted",new Object[]{propId,subId,msgId});
							recorder.delete(propId, subId, msgId);
							flowMap.remove(flowId);
							continue;
						}
					}
				} catch (Exception e) {
					// TlqException goes to the outer handler for reconnects. Other failures mark
					// the row REQUIRE_COMPENSATE and send a FAIL receipt, or FLUIDCONTROL when
					// flow-controlled; then the files are deleted and the get is committed. If the
					// update or the receipt fails, the rollback leaves the message to the
					// transaction.
					logger.info("error detail:", e);
					logger.info("Operate Data Occurs Error flowId:[{}]、subId:[{}]、msgId:[{}]",new Object[]{propId,subId,msgId});
					if(e instanceof TlqException){
						throw e;
					}
					int count = modifyRecord(propId, subId, msgId, CompensateState.REQUIRE_COMPENSATE.getValue(), 
							(result==null?0:(Integer) result.get("compensateTimes")), gson().toJson(supplementary,new TypeToken<Map<String, String>>() {}.getType()));
					if (count > 0 ) {
						String operateState = OperateState.FAIL.getValue();
						if(fluidControl){
							operateState = OperateState.FLUIDCONTROL.getValue();
						}
						int receipt = doReceipt(supplementary, propId, subId, msgId, operateState);
						if (receipt > 0) {
							logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is success receipted",new Object[]{propId,subId,msgId});
							flowMap.remove(flowId);
							delRepeatFile();
							txCommit();
						} else {
							logger.info("flowId:[{}]、subId:[{}]、msgId:[{}] is error receipted",new Object[]{propId,subId,msgId});
							txRollback();
						}
					} else {
						logger.info("flowId:[{}]、subId:[{}]、msgId:[{}]、compensateTimes:[{}] is failed to compensated!",new Object[]{propId,subId,msgId,(result==null?0:(Integer) result.get("compensateTimes")) + 1});
						txRollback();
					}
				}
			} catch (TlqException e) {
				// This errno is logged only as a warning; every other errno is logged as an error
				// with the stack trace.
				if (e.getTlqErrno() == 2603) {
					logger.warn("ErrorCode:[{}],SysErrno:[{}],TlqErrno:[{}],ErrorCause:[{}]",new Object[]{
							e.getErrorCode(), e.getSysErrno(),e.getTlqErrno(), e.getErrorCause()});
				} else {
					logger.error("ErrorCode:[{}],SysErrno:[{}],TlqErrno:[{}],ErrorCause:[{}]",new Object[]{
							e.getErrorCode(), e.getSysErrno(),e.getTlqErrno(), e.getErrorCause()});
					logger.error("tlq error detail:",e);	
				}				
				try {
					txRollback();
				} catch (Exception e1) {
					logger.info("TLQ RollBack Occurs Error!");
				}
				// A retry setting of -1 reconnects and continues without limit.
				if (MngAgent.getPlatformTool().getSysConfiger().getTlqRetryTimes() == -1) {
					reloadQCU();
					continue;
				}
				// Example with 3 retries: the first three consecutive failures reconnect and raise
				// the counter to 3. The fourth reports to monitoring and rethrows, ending
				// receiveMsg.
				if (sendRetryTimes < MngAgent.getPlatformTool().getSysConfiger().getTlqRetryTimes()) {
					logger.debug("TLQ send file retry times " + sendRetryTimes);
					reloadQCU();
					sendRetryTimes++;
					continue;
				} else {
					if (tlqConnBean.getTlqConnection() != null || tlqConnBean.getTlqQcu() != null) {
						reloadQCU();
					}
					logger.error("tlq error on:",e);
					
					// The monitoring id is subId when present, else propId.
					String flowId = StringUtils.isNotEmpty(subId)?subId:propId;
					
					File mFile = new File(monitorFile);
					
					String errorMsg = new StringBuilder().append("[").append(action).append("]操作失败").toString();
					String errorContext = new StringBuilder("ErrorCode:[").append(e.getErrorCode()).append("],SysErrno:[").append(e.getSysErrno())
							.append("],TlqErrno:[").append(e.getTlqErrno()).append("],ErrorCause:[").append(e.getErrorCause()).append("]").toString();
							
					MngAgentUtils.flowRouterAndRcvMonitor(errorMsg, action,	errorContext, mFile.getName(),flowId, moniType,mngNodeId);
					
					throw e;
				}
			} catch (Exception e) {
				try
				{
					txRollback();
				}catch (Exception e1) {
					logger.info("TLQ RollBack Occurs Error!");
				}
				logger.info("occurs same unknow error:",e);
			}
		}
	}
	
	/**
	 * Releases the connection, obtains a new one and refreshes tlqQcu so later transactions use
	 * it.
	 */
	public void reloadQCU() throws TlqException{
		TLQConnBeanFactory.getInstance().releaseTlqConn(host, DBTASK);
		tlqConnBean = TLQConnBeanFactory.getInstance().getTqlConn(qcuName, DBTASK);
		tlqQcu = tlqConnBean.getTlqQcu();
	}
	
	/**
	 * Sends delayed success receipts. Every cycleTimes ms it checks each flow idle for at least
	 * gapTimes, e.g. with a gap of 60000 an entry 50000 ms old is skipped. Flows with pending
	 * compensation are skipped. A flow with no SUCCESS row is forgotten. Otherwise the stored
	 * supplementary JSON drives doReceipt, after which the row and the entry are deleted; on
	 * failure the timestamp is reset so it waits another gap.
	 */
	class CycleReceipt extends Thread{
		public CycleReceipt(){
			super.setName("CycleReceipt");
		}
		@Override
		public void run() {
			while(true){
				try{
					Thread.sleep(cycleTimes);
					// ConcurrentHashMap iterators are weakly consistent, so removals during the
					// loop and concurrent writes from the receive loop do not throw.
					if(flowMap == null || flowMap.size()<=0){continue;}
					Set<Map.Entry<String, Long>> entrySet = flowMap.entrySet();
					Iterator<Map.Entry<String, Long>> iterator = entrySet.iterator();
					while (iterator.hasNext()) {
						try {
							Map.Entry<String, Long> entry = iterator.next();
							long currentTimeMillis = System.currentTimeMillis();
							long flowTimeMillis = entry.getValue();
							if (currentTimeMillis - flowTimeMillis <gapTimes)
								continue;
							String key = entry.getKey();
							String flowId = null;
							String subId = null;
							// Example: "f1->s1" gives flowId f1 and subId s1; a key without the
							// separator means no subId.
							if (key.contains(spliter)) {
								String[] splits = key.split(spliter);
								flowId = splits[0];
								subId = splits[1];
							} else {
								flowId = key;
							}
							// A positive value means the flow has a compensation pending, so its
							// receipt is held back.
							long state = recorder.compensateMsgId(flowId, subId);
							if (state > 0)
								continue;
							Map<String, Object> map = recorder.get(flowId, subId,CompensateState.SUCCESS.getValue());
							if (map == null || map.size() == 0) {
								flowMap.remove(key);
								continue;
							}
							String json = (String) map.get("supplementary");
							Map<String, String> supplementary = gson().fromJson(json,new TypeToken<Map<String, String>>() {}.getType());
							int receipt = doReceipt(supplementary, flowId,subId,(Long) map.get("msgId"), OperateState.SUCCESS.getValue());
							if (receipt > 0) {
								logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is cycle receipted",new Object[]{flowId,subId,map.get("msgId")});
								recorder.delete(flowId, subId, (Long) map.get("msgId"));
								flowMap.remove(key);
							} else {
								logger.debug("receipt fail reset time.");
								flowMap.put(key, currentTimeMillis);
							}
						} catch (Exception e) {
							logger.error("error:",e);
						}
					}
				}catch(Exception e){
					logger.error("error",e);
				}
			}
		}
		
	}
	
	/**
	 * 通过本节点的seqMap来判断是否符合顺序
	 * @param msgInfo
	 * @return
	 */
	private boolean isProperSeq(TlqMessage msgInfo){
		// True when the flow has no stored msgId or the incoming one is strictly larger. Example:
		// stored 10 rejects 10 and accepts 11. A missing msgId counts as 0, and a parse failure
		// returns false, so the message is dropped.
		if(seqMap==null){
			seqMap = new HashMap<String, Long>();
		}
		try{
			String propId = deCodeKeyStr(msgInfo, "flowId");
			String subId = deCodeKeyStr(msgInfo, "subId");
			subId = blankStr(subId);
			String seqKey = propId + subId;
			String msgIdStr = deCodeKeyStr(msgInfo, "msgId");
			Long msgIdInt = StringUtil.isEmptyStr(msgIdStr)?0:Long.valueOf(msgIdStr);
			if(!seqMap.containsKey(seqKey)){
				return true;
			}
			Long msgId = seqMap.get(seqKey);
			if(msgId<msgIdInt){
				return true;
			}
			logger.info("pre msgId[{}] cur msgId[{}].",new Object[]{msgId,msgIdInt});
			return false;
		}catch(Exception e){
			logger.error("error:",e);
			return false;
		}
	}
	
	/**
	 * 添加处理过的msgId到seqMap中
	 * @param msgInfo
	 */
	private void addProperSeq(TlqMessage msgInfo){
			// Overwrites the flow's entry with this msgId without comparing; receiveMsg calls it
			// only after isProperSeq passed.
			String propId = deCodeKeyStr(msgInfo, "flowId");
			String subId = deCodeKeyStr(msgInfo, "subId");
			subId = blankStr(subId);
			String seqKey = propId + subId;
			String msgIdStr = deCodeKeyStr(msgInfo, "msgId");
			Long msgId = StringUtil.isEmptyStr(msgIdStr)?0:Long.valueOf(msgIdStr);
			if(seqMap==null){
				seqMap = new HashMap<String, Long>();
			}
			seqMap.put(seqKey, msgId);
	}
	
	/**
	 * 验证是否需要流控 true 需要流控
	 * @return
	 */
	private boolean isFluidControl(String propId,String subId){
		// Flow control is needed when the flow's accumulated file size is at least the configured
		// cache limit. No receive meta, or any error, means no flow control.
		try{
			//不依赖数据库的判断
			ProcessReceiveProxy receiveMeta = ProcessMetaManager.getReceiveMeta(propId,subId);
			if(receiveMeta == null){
				return false;
			}
			long fileSize = receiveMeta.getFileSize();
			if(fileSize<MngAgent.getSysConfiger().getCacheFileSizeLimit()){
				return false;
			}
			return true;
		}catch(Exception e){
			logger.error("CachedMsgSendHandler QuerySendedMsgs Occurs Error",e);
			return false;
		}
	}
	
	/**
	 * Creates and registers the flow's receive meta on first use, then adds the cache message's
	 * file size; errors are only logged.
	 */
	private void recodeInMem(DbCacheMsg dcm,String propId,String subId){
		try{
			ProcessReceiveProxy receiveMeta = ProcessMetaManager.getReceiveMeta(propId,subId);
			if(receiveMeta == null){
				receiveMeta = new ProcessReceiveProxy(new ProcessReceiveMeta(propId,subId));
				ProcessMetaManager.putReceiveMeta(receiveMeta);
			}
			receiveMeta.addFileSize(dcm.getFileSize());
		}catch(Exception e){
			logger.error("error:",e);
		}
	}
	
	/**
	 * Deletes the unpacked copy and the source file of the current msgInfo, so it must run after
	 * getMessage. The copy is named from the message id with its third character replaced by "_":
	 * "ABCDEF" with /in/x.dat gives AB_DEF_x.dat in the receive-file directory. Callers ignore the
	 * boolean.
	 */
	private boolean delRepeatFile() {
		try {
			String srcPath = new String(msgInfo.getMsgData(), "GBK");
			String msgid = new String(msgInfo.MsgId);
			File srcFile = new File(srcPath);
			msgid = msgid.substring(0, 2) + "_" + msgid.substring(3, msgid.length());
			srcPath = MngAgent.getSysConfiger().getTlqRcvfileDir() + File.separator + msgid + "_" + srcFile.getName();
			File file = new File(srcPath);
			//先删除重新解包的文件
			if(file.exists()){
				logger.debug("delete the repeat file:" + file.getPath());
				file.delete();
			}
			if(srcFile.exists()){
				logger.debug("delete the repeat file:" + srcFile.getPath());
				srcFile.delete();
			}
			return true;
		} catch (Exception e) {
			logger.error(new StringBuilder().append("error :").append(e).toString());
			return false;
		}
	}
	
	/** 给dbcache进行赋值 */
	private void fieldDbCacheMsg(DbCacheMsg dcm, TlqMessage msgInfo)
			throws Exception {

		// Missing properties default to 0, except isZip, which defaults to 1. A present but
		// non-numeric value throws, and receiveMsg treats that as a failed message.
		String seq = deCodeKeyStr(msgInfo, "seq");
		String tpm = deCodeKeyStr(msgInfo, "tpm");
		String queryBatchTime = deCodeKeyStr(msgInfo, "queryBatchTime");
		String subBatchTime = deCodeKeyStr(msgInfo, "subBatchTime");
		String orderlyFlag = deCodeKeyStr(msgInfo, "orderlyFlag");
		String isZip = deCodeKeyStr(msgInfo, "isZip");
		String isSsl = deCodeKeyStr(msgInfo, "isSsl");
		String dataType = deCodeKeyStr(msgInfo, "dataType");
		String fileSize = deCodeKeyStr(msgInfo, "fileSize");
		String dataNum = deCodeKeyStr(msgInfo, "dataNum");
		String destServerId = deCodeKeyStr(msgInfo, "dest_server_id");
		String cascadeType = deCodeKeyStr(msgInfo, "cascadeType");
		
		// Any orderlyFlag other than "0" or "1" is forced to "1"; a null stays null.
		if (orderlyFlag != null && !orderlyFlag.equals("1")
				&& !orderlyFlag.equals("0")) {
			orderlyFlag = "1";
		}
		dcm.setOrderlyFlag(orderlyFlag);
		dcm.setDestServerId(destServerId);
		dcm.setIsZip(isZip == null ? 1 : Integer.parseInt(isZip));
		dcm.setIsSsl(isSsl == null ? 0 : Integer.parseInt(isSsl));
		dcm.setSeq(seq == null ? 0 : Integer.parseInt(seq));
		dcm.setTpm(tpm == null ? 0 : Integer.parseInt(tpm));
		dcm.setQueryBatchTime(queryBatchTime == null ? 0 : Long
				.parseLong(queryBatchTime));
		dcm.setSubBatchTime(subBatchTime == null ? 0 : Long
				.parseLong(subBatchTime));
		dcm.setDataType(dataType == null ? 0 : Integer.parseInt(dataType));
		dcm.setFileSize(fileSize == null ? 0 : Long.parseLong(fileSize));
		dcm.setPackageDataNum(dataNum == null ? 0 : Integer.parseInt(dataNum));
		dcm.setCascadeType(cascadeType);
	}
	
	private boolean receiptImmediately(String currentLimit){
		// True only when the property equals the literal text "currentLimit".
		if(!StringUtil.isEmptyStr(currentLimit) && "currentLimit".equals(currentLimit)){
			return true;
		}
		return false;
	}
	
	private String blankStr(String str){
		// Turns the literal text "null" into a real null; other values pass through unchanged.
		if ("null".equals(str) || str == null) {
			str = null;
		}
		return str;
	}

	/**
	 * Builds the flowMap key and stamps it with the current time. Example: ("p1","s1") gives
	 * "p1->s1", ("p1",null) gives "p1", and a null propId becomes "".
	 */
	private String recordFlow(String propId, String subId) {
		if (propId == null) {
			propId = "";
		}
		StringBuffer sb = new StringBuffer(propId);
		if (!StringUtil.isEmptyStr(subId)) {
			sb.append(spliter+subId);
		}
		String flowId = sb.toString();
		flowMap.put(flowId, System.currentTimeMillis());
		return flowId;
	}

	/**
	 * Returns the recorder's update count; callers treat a value above 0 as success.
	 */
	private int modifyRecord(String flowId, String subId, long msgId, String compensateState, int compensateTimes,
			String supplementary) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("flowId", flowId);
		map.put("subId", subId);
		map.put("supplementary", supplementary);
		map.put("msgId", msgId);
		map.put("compensateState", compensateState);
		map.put("compensateTimes", compensateTimes);
		return recorder.update(map);
	}

	/**
	 * Inserts a fresh SUCCESS row with compensateTimes 0 and returns the insert count.
	 */
	private int doRecord(String propId, String subId, long msgId,String supplementary) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("flowId", propId);
		map.put("subId", subId);
		map.put("msgId", msgId);
		map.put("compensateState", CompensateState.SUCCESS.getValue());
		map.put("compensateTimes", 0);
		map.put("supplementary", supplementary);
		return recorder.insert(map);
	}

	/**
	 * A SUCCESS receipt targets replyTo and replyServerId, while any other state targets faultTo
	 * and faultServerId. The type becomes "route" when the target differs from the original
	 * sender. The target's IP and TLQ port come from the manager route tree. Any exception returns
	 * 0.
	 */
	private int doReceipt(Map<String, String> supplementary, String propId,
			String subId, long msgId, String operateState) {
		try {
			ManagerRouteTree managerRouteTree = RouteTreeConext.getInstance().getManagerRouteTree();
			if (managerRouteTree == null) {
				this.logger.warn("The ManagerRouteTree is null!");
			}
			String replyToOrFaultTo = "";
			String serverId = "";
			String type = "send";
			if (supplementary != null && supplementary.size() > 0) {
				String from = supplementary.get("from");
				if (OperateState.SUCCESS.getValue().equals(operateState)) {
					replyToOrFaultTo = supplementary.get("replyTo");
					serverId = supplementary.get("replyServerId");
				} else {
					replyToOrFaultTo = supplementary.get("faultTo");
					serverId = supplementary.get("faultServerId");
				}
				if (!from.equals(replyToOrFaultTo)) {
					type = "route";
				}
			} else {
				this.logger.debug("The supplementary is null!");
			}
			RouteNode routeNode = managerRouteTree.findById(replyToOrFaultTo);
			if (routeNode == null) {
				this.logger.debug("The RouteNode is null! nodeId is :[{}]",replyToOrFaultTo);
			}
			String ip = routeNode.findIp(ServerChannalEnmu.TLQ.toString(),serverId);
			if (StringUtil.isEmptyStr(ip)) {
				this.logger.debug("The Ip is null! nodeId is :[{}]",replyToOrFaultTo);
			}
			int port = routeNode.findChannalPortByServerIP(ip,ServerChannalEnmu.TLQ.name());
			TLQReceiptInfo tlqReceiptInfo = new TLQReceiptInfo(ip,
					port,
					MngAgent.getSysConfiger().getTlqReceiptSendQcuName(),
					MngAgent.getSysConfiger().getTlqReceiptSendQueueName(),
					"",FtpFileUtils.getTlqFileState());
			String nodeId = MngAgent.getSysConfiger().getLocalNodeCode();
			tlqReceiptInfo.setType(type);
			tlqReceiptInfo.setFrom(supplementary.get("from"));
			tlqReceiptInfo.setTo(supplementary.get("to"));
			tlqReceiptInfo.setPropId(propId);
			tlqReceiptInfo.setSubId(subId);
			tlqReceiptInfo.setMsgId(msgId);
			tlqReceiptInfo.setOperateState(operateState);
			tlqReceiptInfo.setNodeId(nodeId);

			// Up to 5 attempts, stopping at the first result of 1. Example: results 0, 0, 1 make
			// three calls and return 1; five failures return the last result.
			int count = 5;
			int receipt = 0;
			do {
				if (count <= 0) {
					break;
				}
				count--;
				receipt = ReceiptHandler.getInstance().receipt(tlqReceiptInfo,TaskType.RECEIPTSEND.getValue());
			} while (receipt != 1);

			return receipt;
		} catch (Exception e) {
			this.logger.error("TLQReceiver DoReceipt Occurs Error:", e);
		}
		return 0;
	}

	/**
	 * Reports a received file whose size differs from the declared one. A propId starting with
	 * res_process and dataType 0 gives a flow type, with another dataType a file-flow type, and
	 * any other propId a sub-flow type.
	 */
	private void sendMonitorLog(String msg, FileMsg fm, String propId) {
		SystemMonitorData smd = new SystemMonitorData();
		smd.setId(StringUtil.getRandomId());
		smd.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
		smd.setOpTime(new Date());
		smd.setSource(fm.getName());
		smd.setErrorMsg("接收前后文件大小不一致");
		smd.setMonitorContext(msg);
		smd.setFileName(fm.getName());
		smd.setMngNodeId(propId);

		String mtype = MoniObjects.FILEFLOW.getValue();
		if (fm.getPropId().startsWith("res_process")) {
			if (fm.getDataTyep() == 0) {
				mtype = MoniObjects.DBFLOW.getValue();
			}
		} else {
			mtype = MoniObjects.DBSUB.getValue();
		}
		smd.setMonitorType(mtype);
		smd.setFlowStage("rcv");
		smd.setMngNodeId(fm.getMngNodeId());

		MonitorUtils.doSysMonitor(smd);
	}

	@Override
	public void destory() {

	}

	/**
	 * 从接收到的报文中获取有用信息，强制try
	 * */
	public String deCodeKeyStr(TlqMessage msgInfo, String keyStr) {
		// Reads a string property and Base64-decodes it. Empty values and decode errors both give
		// null, so callers cannot tell them apart.
		try {
			String valStr = msgInfo.getStringProperty(keyStr);
			if (StringUtil.isEmptyStr(valStr))
				return null;
			valStr = PlatFormBase64.deCodetoString(valStr);
			return valStr;
		} catch (Exception e) {
			logger.error("deCode occurs error:", e);
			return null;
		}
	}

	/**
	 * These three helpers act on the current tlqQcu; after reloadQCU they use the new connection.
	 */
	private void txBegin() throws TlqException {
		if (isTranscation) {
			tlqQcu.txBegin();
		}
	}

	private void txCommit() throws TlqException {
		if (isTranscation) {
			tlqQcu.txCommit();
		}
	}

	private void txRollback() throws TlqException {
		if (isTranscation) {
			tlqQcu.txRollback();
		}
	}

	/**
	 * A new Gson per call; it converts the supplementary map to and from the JSON kept in recorder
	 * rows.
	 */
	private Gson gson() {
		return new Gson();
	}
	/**
	 * Captures the reply and fault routing of the current msgInfo. It is stored as JSON in the row
	 * so CycleReceipt can send the receipt later without the message.
	 */
	private Map<String, String> fillSupplementary(String from, String to) {
		Map<String, String> supplementary = new HashMap<String, String>();
		supplementary.put("success", "success");
		supplementary.put("replyTo", deCodeKeyStr(msgInfo, "replyTo"));
		supplementary.put("faultTo", deCodeKeyStr(msgInfo, "faultTo"));
		supplementary.put("replyServerId",deCodeKeyStr(msgInfo, "replyServerId"));
		supplementary.put("faultServerId",deCodeKeyStr(msgInfo, "faultServerId"));
		supplementary.put("from", from);
		supplementary.put("to", to);
		return supplementary;
	}

	public static void main(String[] args){
		while (true) {
			System.out.println("1");
			System.out.println("2");
		}
	}

}
