/*
 * Pulls messages from one TLQ queue in an endless loop, turns each into a DbCacheMsg that
 * DbCacheMsgUtils caches, and answers the sending node with receipt messages. configure reads the
 * queue settings, fills flowMap from the recorder's stored records and starts the CycleReceipt
 * thread, after which receiveMsg runs the loop. Each message is handled inside a TLQ transaction:
 * duplicates, superseded compensations and missing files are committed away, processing failures
 * are marked for compensation and answered on the faultTo node, and TLQ errors roll back and
 * reconnect. flowMap is shared by the receive loop, which adds flow keys, and CycleReceipt, which
 * later sends success receipts for flows older than gapTimes and deletes their records.
 */
package com.pelbevia.dip.channel.spi;

import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.channel.beans.TLQReceiptInfo;
import com.pelbevia.dip.channel.cons.CompensateState;
import com.pelbevia.dip.channel.cons.OperateState;
import com.pelbevia.dip.channel.cons.TaskType;
import com.pelbevia.dip.channel.receipt.ReceiptHandler;
import com.pelbevia.dip.channel.record.IRecorder;
import com.pelbevia.dip.channel.record.RecorderHolder;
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
import java.io.IOException;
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
 * TLQ协议的接收数据处理组件，
 * 主要用于接收队列客户端中的消息
 */
public class TLQReceiverUpgrade extends AbstractReceiver{
    
    /**
     * Task type passed to TLQConnBeanFactory both when fetching and when releasing the queue
     * connection in receiveMsg and reloadQCU.
     */
    public static  String DBTASK = TLQConnBeanFactory.DATABASE;
    public static String FILETASK = TLQConnBeanFactory.FILE;
    private Logger logger =   LoggerFactory.getLogger(TLQReceiverUpgrade.class);
    /**
     * Joins the flow ID and sub ID into one flowMap key, for example "F1->S1"; CycleReceipt splits
     * keys on the same text to get the two IDs back.
     */
    private final String spliter = "->";
    
 	/**
 	 * Cached connection holder; receiveMsg fetches it lazily and reloadQCU replaces it after TLQ
 	 * errors.
 	 */
 	private TLQConnBean tlqConnBean = null;
 	private String host = "localhost";
 	private String qcuName = "";
 	private String queName = "";
 	/**
 	 * Message being processed right now; delRepeatFile reads this field rather than a parameter,
 	 * so it must hold the current message before that method is called.
 	 */
 	private TlqMessage msgInfo = null;
 	/**
 	 * Passed to each getMessage call as the wait interval; stays -1 when configure receives no
 	 * settings.
 	 */
 	private int waitInterval = -1;
 	private TlqQCU tlqQcu = null;
    /**
     * Flow key to the time in milliseconds it was first seen; recordFlow sets a value only for new
     * keys, so a later message never pushes back a pending cycle receipt.
     */
    private ConcurrentHashMap<String ,Long> flowMap;
    /**
     * Minimum age in milliseconds a flow key must reach before CycleReceipt answers it.
     */
    private Long gapTimes;
    /**
     * Sleep in milliseconds between two CycleReceipt passes.
     */
    private Long cycleTimes;
    //TLQ使用事务
    private volatile boolean isTranscation = true;

    //获取参数并开启循环回执线程
 	@Override
 	public void configure(Map<String, Object> map) throws Exception {

 	    // With a null or empty map the queue names stay empty; when the map is present,
 	    // waitInterval must be an Integer, since a missing value fails on unboxing.
 	    if(map!=null&&map.size()>0){
                qcuName = (String)map.get("qcuName");
                queName = (String)map.get("queName");
                waitInterval = (Integer)map.get("waitInterval");
            }

        // Created before the recorder is read because recordFlow below writes into it.
        flowMap = new ConcurrentHashMap<String,Long>();

        // Records still stored from earlier runs are put back into flowMap so CycleReceipt can
        // send their pending receipts.
        List<Map<String,Object>> result = getRecorder().list(null);
        if(result!=null&&result.size()>0){
            for (Map<String, Object> record : result) {
                String propId = (String)record.get("flowId");
                String subId = (String)record.get("subId");
                recordFlow(propId, blankStr(subId));
            }
        }


        // Configured values are in seconds and are turned into milliseconds, for example 30
        // becomes 30000.
        cycleTimes = MngAgent.getSysConfiger().getReceiverCycleTimes() * 1000L;
        gapTimes = MngAgent.getSysConfiger().getReceiverGapTimes() * 1000L;

        // A new CycleReceipt thread is started on every call to configure.
        new CycleReceipt().start();
 	}

 	/** 
 	 * @Function: receiverMsg 
 	 * @Description: 接收队列消息
 	 * @param msgObj
 	 * @return
 	 */
    @Override
 	public Object receiveMsg(Object msgObj) throws Exception {
 		//获取TLQ Qcu
 		if(tlqConnBean == null || tlqConnBean.getTlqQcu() == null) {
 			// Connection is fetched only when none is held or its QCU is gone.
 			tlqConnBean = TLQConnBeanFactory.getInstance().getTqlConn(qcuName, DBTASK);
 		}
    	tlqQcu = tlqConnBean.getTlqQcu();
        // Counts reconnects made by this call after TLQ errors; nothing in the loop sets it back
        // to zero.
        int sendRetryTimes = 0;
        // Leaves only by rethrowing a TlqException once the retry limit is used up; every other
        // outcome continues with the next message.
        while(true) {
            // These values are reset for each message so the error monitor in the TlqException
            // handler reports the message that failed.
            String propId = "";
            String subId = "";
            String mngNodeId="";
            String moniType = "";
            String monitorFile = "";
            String action = "";
            try {
                // The transaction starts before getMessage, so a rollback leaves the message on
                // the queue to be received again.
                txBegin();
                msgInfo = new TlqMessage();
                TlqMsgOpt msgOpt = new TlqMsgOpt();
                msgOpt.QueName = queName;
                msgOpt.WaitInterval = waitInterval;
                msgOpt.OperateType = 0;

                //接收消息
                tlqQcu.getMessage(msgInfo, msgOpt);

                // Stamps the time of the last received message for node monitoring.
                NodeMonitorComponent.getInstance().setLastRcvTime(new Date());

                //将数据转换为缓存消息对象
                DbCacheMsg dcm = new DbCacheMsg();
                dcm.setOpTime(new Timestamp(new Date().getTime()));

                // Message properties are Base64 text; deCodeKeyStr decodes them and returns null
                // for absent ones.
                String fmsgSign = deCodeKeyStr(msgInfo,"tlq_f_msg");
                String to = deCodeKeyStr(msgInfo,"to");
                String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
                boolean neetRoute = true;
                // Only a "to" equal to the local node code takes the local branches; a null or
                // other value sends the message down the routing branch.
                if(localNodeId.equals(to)){
                    neetRoute = false;
                }

                propId = deCodeKeyStr(msgInfo, "flowId"); //接收TLQ中塞入的服务组件ID，propId(流程Id)
                subId = deCodeKeyStr(msgInfo, "subId"); //接收TLQ中塞入的服务组件ID，subId(子流程Id)
                mngNodeId = deCodeKeyStr(msgInfo, "mngNodeId"); //获取监控数据中心的节点ID列表
                // Message body is a file path in GBK; it is kept for naming the file in the error
                // monitor.
                monitorFile = new String(msgInfo.getMsgData(),"GBK"); //获取处理的文件路径
                subId = blankStr(subId);
                String msgIdStr = deCodeKeyStr(msgInfo, "msgId");
                // A message without a usable msgId cannot be checked for duplicates, so its files
                // are removed and it is committed off the queue.
                if(StringUtils.isBlank(blankStr(msgIdStr))){
                    delRepeatFile();
                    txCommit();//提交队列和事务
                    continue;
                }
                // A non-numeric msgId throws here and reaches the outer generic handler, which
                // rolls back so the message stays on the queue.
                Long msgId = Long.valueOf(msgIdStr);
                // The flow key is registered before the duplicate check, so dropped messages also
                // add a key; CycleReceipt removes keys that have no success record.
                String flowId = recordFlow(propId, subId);
                // A message already recorded for this flow is discarded with its files and
                // committed.
                if (getRecorder().isRepeatRecord(propId, subId, msgId)) {//接收重复则丢弃
                    logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is repeat msg!", new Object[]{propId,subId,msgId});
                    delRepeatFile();
                    txCommit();//提交队列和事务
                    continue;
                }
                // A record returned here means the flow has a message waiting for compensation,
                // and only that msgId is accepted; with a stored msgId of 10, an incoming 11 is
                // dropped.
                Map<String, Object> result = getRecorder().compensateRecord(propId, subId);
                boolean isCompensate = true;
                if (result != null && result.size() > 0) {
                    long recordMsgId = (Long) result.get("msgId");
                    if(recordMsgId != msgId){
                        logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is dropped!", new Object[]{propId,subId,msgId});
                        delRepeatFile();
                        txCommit();//提交队列和事务
                        continue;
                    }
                    // Marks the record as being compensated with the count raised by one; if no
                    // row is updated the transaction rolls back and the message comes again.
                    int modifyRecord = modifyRecord(propId, subId, msgId, CompensateState.ALREADY_COMPENSATE.getValue(), (Integer) result.get("compensateTimes") + 1,deCodeKeyStr(msgInfo, "replyTo"));
                    if (modifyRecord > 0) {
                        logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}]、compensateTimes:[{}] is success to compensated!", new Object[]{propId, subId, msgId, ((Integer) result.get("compensateTimes")) + 1});
                    } else {
                        logger.info("flowId:[{}]、subId:[{}]、msgId:[{}]、compensateTimes:[{}] is failed to compensated!", new Object[]{propId, subId, msgId, (Integer) result.get("compensateTimes") + 1});
                        txRollback();//tlq数据回滚
                        continue;
                    }
                } else {
                    isCompensate = false;
                }

                // Computed outside the inner try so its handler can choose the fluid-control
                // receipt state.
                boolean fluidControl = isFluidControl(propId, subId);
                try {
                    //做队列接收消息保护
                    if (fluidControl) {
                        logger.info("flowId:[{}]、subId:[{}]、msgId:[{}] needed fluid-control!", new Object[]{propId,subId,msgId});
                        // Thrown on purpose so the handler below marks the record for compensation
                        // and sends a FLUIDCONTROL receipt to faultTo.
                        throw new Exception("fluid-control");
                    } else {
                        fieldDbCacheMsg(dcm, msgInfo);
                        // Body is split on a quote, space, quote sequence; when it gives exactly
                        // two parts, the second part with its leading quote put back is the path,
                        // otherwise the whole body is.
                        String[] msgdata = new String(msgInfo.getMsgData(), "GBK").split("\" \"");
                        // Three cases: a message for another node is routed, one carrying
                        // tlq_f_msg is a received file, and any other is a data message with
                        // destsource details.
                        if (neetRoute) {

                            action = "routerrcv";
                            // dataType 1 marks a file flow; otherwise the monitor type depends on
                            // whether a sub ID is present.
                            if(dcm.getDataType()==1){
                                //文件流程
                                moniType = MoniObjects.FILEFLOW.getValue();
                            }else{
                                //无子流程为数据库流程，否则为子流程
                                moniType = StringUtils.isEmpty(subId)?MoniObjects.DBFLOW.getValue():MoniObjects.DBSUB.getValue();
                            }

                            dcm.setMsgState(1);//成功状态
                            dcm.setMsgType("routermsg");//路由消息

                            RouterTask rt = new RouterTask(msgInfo);
                            String fileName = null;
                            if (msgdata.length == 2) {
                                fileName = new StringBuilder("\"").append(msgdata[1]).toString();
                            } else {
                                fileName = new String(msgInfo.getMsgData(), "GBK");
                            }
                            File file = new File(fileName);
                            // The router task carries the file name from the sender; it is
                            // replaced with the local file's name when the two differ.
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
                            msgid = msgid.substring(0, 2) + "_" + msgid.substring(3, msgid.length());
                            logger.debug("recv route msg :[{}] from the process[{}],fmsgSign:[{}],neetRoute:[{}],queryBatchTime:[{}],seq:[{}].", new Object[]{new String(msgInfo.getMsgData(), "GBK"), dcm.getPropid(), fmsgSign, neetRoute, dcm.getQueryBatchTime(), dcm.getSeq()});
                            // The cached message targets the router task's destination node.
                            dcm.setDestNodeId(rt.getTo());
                            DbCacheMsgUtils.cacheMsg(dcm);

                        } else if (StringUtils.isNotEmpty(fmsgSign)) {
                            action = "rcv";
                            moniType = MoniObjects.FILEFLOW.getValue();
                            String fmsg = deCodeKeyStr(msgInfo, "fmsg");
                            FileMsg fm = JsonHelper.fromJson(fmsg, FileMsg.class);
                            String srcPath = null;
                            if (msgdata.length == 2) {
                                srcPath = new StringBuilder("\"").append(msgdata[1]).toString();
                            } else {
                                srcPath = new String(msgInfo.getMsgData(), "GBK");
                            }
                            File file = new File(srcPath);
                            // A file that is no longer on disk ends the message with a commit,
                            // without any record or receipt.
                            if (!file.exists()) {
                                logger.debug(new StringBuilder("the last check file:").append(file.getPath()).append(" is not exist! remove msg!").toString());
                                txCommit();//数据提交
                                continue;
                            }
                            String size = new StringBuilder(file.length() + "").toString();
                            // A declared size of "0" or one that differs from the length on disk,
                            // for example "1024" against 1000, sets state 0 and sends a monitor
                            // log, but the message is still cached.
                            if (fm.getSize() != null && ("0".equals(fm.getSize()) || !fm.getSize().equals(size))) {
                                logger.debug("recv file :[{}] from tlq ,source size :[{}] and real size:[{}],then del it.", new Object[]{new String(msgInfo.getMsgData(), "GBK"), fm.getSize(), size});
                                dcm.setMsgState(0);
                                String msg = new StringBuilder(new String(msgInfo.getMsgData(), "GBK")).append("(").append(fm.getSize()).append(",").append(size).append(")").toString();
                                sendMonitorLog(msg, fm, propId);
                            } else {
                                dcm.setMsgState(1);
                            }
                            logger.debug("recv file msg :[{}] from the process[{}],fmsgSign:[{}],neetRoute:[{}],queryBatchTime:[{}],seq:[{}].", new Object[]{new String(msgInfo.getMsgData(), "GBK"), propId, fmsgSign, neetRoute, dcm.getQueryBatchTime(), dcm.getSeq()});
                            dcm.setPropid(propId);
                            if (StringUtils.isNotEmpty(subId)) {
                                dcm.setSubId(subId);
                            } else {
                                // Set explicitly to null so an empty sub ID is not stored as an
                                // empty string.
                                dcm.setSubId(null);
                            }
                            dcm.setAttchMsg(fmsg);
                            dcm.setDataFileName(file.getName());
                            dcm.setMsgType("tlqfdecode");//文件解码消息
                            dcm.setDestNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
                            // Replaces the fileSize header value with the real length on disk,
                            // which then feeds the fluid-control total.
                            dcm.setFileSize(file.length());
                            DbCacheMsgUtils.cacheMsg(dcm);
                        } else {
                            //文件监控和数据监控添加到监控对象上
                            action = "rcv";
                            // Data message branch: the destsource property holds JSON with the
                            // target source and detail counts.
                            moniType = StringUtils.isEmpty(subId) ? MoniObjects.DBFLOW.getValue() : MoniObjects.DBSUB.getValue();
                            String msg = deCodeKeyStr(msgInfo, "destsource");     //分发目标信息，包括流程ID、子流程ID、目标文件名等
                            DestsourceInfo dif = JsonHelper.fromJson(msg, DestsourceInfo.class);
                            String fileName = null;
                            if (msgdata.length == 2) {
                                fileName = new StringBuilder("\"").append(msgdata[1]).toString();
                            } else {
                                fileName = new String(msgInfo.getMsgData(), "GBK");
                            }
                            // The detail count from destsource replaces the dataNum header set in
                            // fieldDbCacheMsg.
                            dcm.setPackageDataNum(dif.getDetail().getDnum());

                            File destFile = new File(fileName);
                            // A missing data file is committed away, as in the file branch, but
                            // logged as a warning.
                            if (!destFile.exists()) {
                                logger.warn(new StringBuilder("the last check file:").append(destFile.getPath()).append(" is not exist! remove msg!").toString());
                                txCommit();
                                continue;
                            }
                            // Destination file name is rewritten to the local file's name before
                            // the JSON is stored again.
                            dif.setDestFileName(destFile.getName());
                            dcm.setDataFileName(dif.getDestFileName());
                            logger.debug("recv data msg :[{}] from the process[{}],fmsgSign:[{}],neetRoute:[{}],queryBatchTime:[{}],seq:[{}].", new Object[]{new String(msgInfo.getMsgData(), "GBK"), dif.getPropId(), fmsgSign, neetRoute, dcm.getQueryBatchTime(), dcm.getSeq()});
                            msg = JsonHelper.toJson(dif);
                            dcm.setAttchMsg(msg);
                            dcm.setMsgState(1);//成功状态
                            // Flow and sub IDs for the cached message come from destsource, not
                            // from the message headers.
                            dcm.setPropid(dif.getPropId());
                            dcm.setSubId(dif.getSubId());
                            dcm.setDestNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
                            dcm.setDestSourceId(dif.getDestSourceId());
                            dcm.setMsgType("destsource");
                            DbCacheMsgUtils.cacheMsg(dcm);
                        }
                        // Per-flow receive metadata is created on first use; its summed file size
                        // is what isFluidControl compares with the cache limit.
                        ProcessReceiveProxy receiveMeta = ProcessMetaManager.getReceiveMeta(propId, subId);
                        if (receiveMeta == null) {
                            receiveMeta = new ProcessReceiveProxy(new ProcessReceiveMeta(propId, subId));
                            ProcessMetaManager.putReceiveMeta(receiveMeta);
                        }
                        // For routed and data messages the added size is the fileSize header
                        // value, or 0 when the header is absent.
                        receiveMeta.addFileSize(dcm.getFileSize());

                        // Looked up by msgId to tell a compensated message, whose record already
                        // exists, from a first delivery.
                        result = getRecorder().get(msgId);

                        //补发消息成功记录
                        if (isCompensate && result != null) {
                            // A compensated message is marked SUCCESS with its compensation count
                            // unchanged.
                            int modifyRecord = modifyRecord(propId, subId, msgId, CompensateState.SUCCESS.getValue(), (Integer) result.get("compensateTimes"),deCodeKeyStr(msgInfo, "replyTo"));
                            if (modifyRecord > 0) {
                                logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}]、compensateTimes:[{}] is success to compensated!", new Object[]{propId, subId, msgId, ((Integer) result.get("compensateTimes")) + 1});
                            } else {
                                logger.info("flowId:[{}]、subId:[{}]、msgId:[{}]、compensateTimes:[{}] is failed to compensated!", new Object[]{propId, subId, msgId, (Integer) result.get("compensateTimes") + 1});
                            }
                        }
                        //第一次进入记录
                        else {
                            // A first delivery gets a new SUCCESS record with count 0; replyTo is
                            // stored so CycleReceipt can answer later.
                            int doRecord = doRecord(propId, subId, msgId, deCodeKeyStr(msgInfo, "replyTo"));
                            if (doRecord > 0) {
                                logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is success to recorded!", new Object[]{propId, subId, msgId});
                            } else {
                                logger.info("flowId:[{}]、subId:[{}]、msgId:[{}] is failed to recorded!", new Object[]{propId, subId, msgId});
                            }
                            result = getRecorder().get(msgId);
                        }
                        // From here the message is off the queue; the steps below only decide
                        // whether to send its receipt now or leave it for CycleReceipt.
                        txCommit();//数据提交
                        long recordCount = getRecorder().recordCount(propId, subId);
                        Long receiverRecordCountLimit = MngAgent.getSysConfiger().getReceiverRecordCountLimit();
                        logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] total count is [{}] limit count is [{}]", new Object[]{propId, subId, msgId, recordCount, receiverRecordCountLimit});

                        //立即反馈到回执队列
                        if (recordCount >= receiverRecordCountLimit || receiptImmediately(deCodeKeyStr(msgInfo, "currentLimit"))) {

                            String replyTo = deCodeKeyStr(msgInfo, "replyTo");

                            // On success the record and flow key are removed; on failure both stay
                            // so CycleReceipt retries later.
                            int receipt = doReceipt(replyTo, msgId, OperateState.SUCCESS.getValue());
                            if (receipt > 0) {
                                logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is limit receipted", new Object[]{propId, subId, msgId});
                                getRecorder().delete(propId, subId, msgId);
                                flowMap.remove(flowId);
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.info("error detail:",ex);
                    logger.info("Operate Data Occurs Error flowId:[{}]、subId:[{}]、msgId:[{}]", new Object[]{propId, subId, msgId});

                    // TLQ errors skip the compensation steps and go to the outer handler, which
                    // rolls back and reconnects.
                    if (ex instanceof TlqException) {
                        throw ex;
                    }

                    // Marks the record as needing compensation, keeping its count, which is 0 when
                    // no record was read.
                    int count = modifyRecord(propId, subId, msgId, CompensateState.REQUIRE_COMPENSATE.getValue(), result == null ? 0 : (Integer) result.get("compensateTimes"),deCodeKeyStr(msgInfo, "replyTo"));
                    if (count > 0) {
                        String faultTo = deCodeKeyStr(msgInfo, "faultTo");
                        String operateState = OperateState.FAIL.getValue();
                        //隔离
                        if (fluidControl) {
                            operateState = OperateState.FLUIDCONTROL.getValue();
                        }
                        // Failure receipt goes to the faultTo node; if it is not delivered the
                        // transaction rolls back so the message is received again.
                        int receipt = doReceipt(faultTo, msgId, operateState);
                        if (receipt <= 0) {
                            logger.info("flowId:[{}]、subId:[{}]、msgId:[{}] is error receipted", new Object[]{propId, subId, msgId});
                            txRollback();//tlq回滚
                        } else {
                            logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is success receipted", new Object[]{propId, subId, msgId});
                            flowMap.remove(flowId);

                            // After a delivered failure receipt the received files are deleted and
                            // the message is committed off the queue.
                            delRepeatFile();
                            txCommit();//数据提交
                        }
                    } else {
                        // No record could be marked, so the message is rolled back onto the queue
                        // for another attempt.
                        logger.info("flowId:[{}]、subId:[{}]、msgId:[{}]、compensateTimes:[{}] is failed to compensated!", new Object[]{propId, subId, msgId, (result == null ? 0 : (Integer) result.get("compensateTimes")) + 1});
                        txRollback();//tlq回滚
                    }
                }
            } catch (TlqException e) {
                // This TLQ errno is logged as a warning without the stack trace; every other errno
                // is logged as an error with it.
                if(e.getTlqErrno()==2603){
                    logger.warn("ErrorCode:[{}],SysErrno:[{}],TlqErrno:[{}],ErrorCause:[{}]",new Object[]{e.getErrorCode(),e.getSysErrno(),e.getTlqErrno(),e.getErrorCause()});
                }else {
                    logger.error("ErrorCode:[{}],SysErrno:[{}],TlqErrno:[{}],ErrorCause:[{}]",new Object[]{e.getErrorCode(),e.getSysErrno(),e.getTlqErrno(),e.getErrorCause()});
                    logger.error("tlq error detail:",e);
                }

                // A failing rollback is only logged so the reconnect below still runs.
                try {
                    txRollback();
                } catch (Exception ex) {
                    logger.info("TLQ RollBack Occurs Error!");
                }
                // A retry setting of -1 reconnects after every TLQ error and never leaves the
                // loop.
                if (MngAgent.getPlatformTool().getSysConfiger().getTlqRetryTimes() == -1) {
                    reloadQCU();
                } else if (sendRetryTimes < MngAgent.getPlatformTool().getSysConfiger().getTlqRetryTimes()) {
                    logger.debug(new StringBuilder("TLQ send file retry times ").append(sendRetryTimes).toString());
                    reloadQCU();
                    sendRetryTimes += 1;
                } else {
                    if(tlqConnBean.getTlqConnection() != null||tlqConnBean.getTlqQcu() != null) {
                        reloadQCU();
                    }
                    logger.error("tlq error on:", e);
                    // Monitor entries name the sub ID when present, else the flow ID, with the
                    // file name taken from the message body.
                    String flowId = StringUtils.isNotEmpty(subId)?subId:propId;
                    File mFile = new File(monitorFile);
                    String errorMsg = new StringBuilder("[").append(action).append("]操作失败").toString();
                    String errorContext = new StringBuilder("ErrorCode:[").append(e.getErrorCode()).append("],SysErrno:[").append(e.getSysErrno())
                            .append("],TlqErrno:[").append(e.getTlqErrno()).append("],ErrorCause:[").append(e.getErrorCause()).append("]").toString();
                    MngAgentUtils.flowRouterAndRcvMonitor(errorMsg,action,errorContext,mFile.getName(),flowId,moniType,mngNodeId);
                    throw  e;
                }
            } catch (Exception e) {
                // Any other error rolls back the current message, is logged, and the loop goes on.
                try {
                    txRollback();
                } catch (Exception ex) {
                    logger.info("TLQ RollBack Occurs Error!");
                }
                logger.info("occurs same unknow error:", e);
            }
        }
    }

    /**
     * Releases the connection held under host and DBTASK, then fetches a new one by qcuName and
     * refreshes tlqQcu, which the transaction helpers use.
     */
    public void reloadQCU() throws TlqException {
        TLQConnBeanFactory.getInstance().releaseTlqConn(host, DBTASK);
        tlqConnBean = TLQConnBeanFactory.getInstance().getTqlConn(qcuName, DBTASK);
        tlqQcu = tlqConnBean.getTlqQcu();
    }

    /**
     * Background thread sending delayed success receipts for flows in flowMap; it loops forever
     * and logs and continues after any exception.
     */
    class CycleReceipt extends Thread{
        public  CycleReceipt(){
            super.setName("CycleReceipt");
        }
        @Override
        public void run() {

            while (true) {
                try {
                    Thread.sleep(cycleTimes);

                    if (flowMap != null && flowMap.size() > 0) {
                        // ConcurrentHashMap iteration tolerates removals here and new keys added
                        // at the same time by the receive loop.
                        Set<Map.Entry<String, Long>> entrySet = flowMap.entrySet();
                        Iterator<Map.Entry<String, Long>> iterator = entrySet.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Long> entry = iterator.next();
                            long currentTimeMillis = System.currentTimeMillis();
                            long flowTimeMillis = entry.getValue();
                            // Flows first seen less than gapTimes ago are skipped; with a gap of
                            // 60000, an entry from 1000 is still skipped at 50000.
                            if(currentTimeMillis-flowTimeMillis<gapTimes){
                                continue;
                            }else {
                                String key = entry.getKey();
                                String flowId = null;
                                String subId = null;
                                // Keys without the separator hold only a flow ID, so subId stays
                                // null.
                                if(key.contains(spliter)){
                                    String[] splits = key.split(spliter);
                                    flowId=splits[0];
                                    subId=splits[1];
                                }else {
                                    flowId=key;
                                }

                                // A positive value leaves the flow untouched for a later pass.
                                long state = getRecorder().compensateMsgId(flowId, subId);
                                if(state>0) {
                                    continue;
                                }
                                // No SUCCESS record left means nothing to answer, so the key is
                                // dropped.
                                Map<String, Object> map = getRecorder().get(flowId, subId, CompensateState.SUCCESS.getValue());
                                if(map==null||map.size()==0){
                                    flowMap.remove(key);
                                    continue;
                                }
                                // Receipt goes to the node stored as supplementary when the record
                                // was written; one record per flow is handled each pass, and on
                                // success both the record and the key are removed.
                                int receipt = doReceipt((String) map.get("supplementary"), (Long) map.get("msgId"), OperateState.SUCCESS.getValue());
                                if (receipt > 0) {
                                    logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is cycle receipted", new Object[]{flowId, subId, map.get("msgId")});
                                    getRecorder().delete(flowId, subId, (Long) map.get("msgId"));
                                    flowMap.remove(key);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("error", e);
                    continue;
                }
            }
        }
    }



 	/**
 	 * Returns true once the flow's accumulated received file size reaches the configured cache
 	 * limit; with a limit of 500, a total of 500 is already limited. No metadata or any error
 	 * gives false.
 	 */
 	private boolean isFluidControl(String propId,String subId){
        try
        {
            ProcessReceiveProxy receiveMeta = ProcessMetaManager.getReceiveMeta(propId, subId);
            if(receiveMeta==null){
                return false;
            }
            long  fileSize = receiveMeta.getFileSize();
            
            //判断
            long limit = MngAgent.getSysConfiger().getCacheFileSizeLimit();
            if(fileSize < limit){
                return false;
            }

            return true;
        }
        catch (Exception e)
        {
            logger.error("CachedMsgSendHandler QuerySendedMsgs Occurs Error",e);
            return false;
        }
 	}

    //收到重复消息时，删除已接收的文件
    private boolean delRepeatFile()  {
        try {
            String srcPath = new String(msgInfo.getMsgData(), "GBK");
            String msgid = new String(msgInfo.MsgId);
            File srcFile = new File(srcPath);

            // The third character of the message ID is replaced by an underscore, so "ABCDEF"
            // becomes "AB_DEF"; an ID shorter than three characters throws and the method returns
            // false.
            msgid = msgid.substring(0, 2) + "_" + msgid.substring(3, msgid.length());

            srcPath = MngAgent.getSysConfiger().getTlqRcvfileDir() + File.separator + msgid + "_" + srcFile.getName();

            File file = new File(srcPath);
            if (file.exists()) {
                logger.debug(new StringBuilder("delete the repeat file:").append(file.getPath()).toString());
                file.delete();
            }
            // The path from the message body is deleted only when it lies under the receive
            // directory.
            if(srcFile.exists() && isInsideRcvDir(srcFile)){
                logger.debug(new StringBuilder("delete the repeat file:").append(srcFile.getPath()).toString());
                srcFile.delete();
            }

            return true;
        }
        catch (Exception e){
            logger.error(new StringBuilder("error :").append(e).toString());
            return  false;
        }
    }

    /**
     * Canonical paths resolve ".." and links before the check; the walk starts at the file's
     * parent, so only true ancestors match.
     */
    private boolean isInsideRcvDir(File file) throws IOException {
        File base = new File(MngAgent.getSysConfiger().getTlqRcvfileDir()).getCanonicalFile();
        for (File p = file.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(base)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the header properties into the cache message, using 1 for isZip and 0 for every other
     * absent number; a non-numeric value throws and sends the message to compensation.
     */
    private void    fieldDbCacheMsg(DbCacheMsg dcm,TlqMessage msgInfo) throws Exception {

        String seq = deCodeKeyStr(msgInfo, "seq");
        String tpm = deCodeKeyStr(msgInfo, "tpm");
        String queryBatchTime = deCodeKeyStr(msgInfo, "queryBatchTime");
        String subBatchTime = deCodeKeyStr(msgInfo, "subBatchTime");
        String orderlyFlag = deCodeKeyStr(msgInfo, "orderlyFlag");
        String isZip = deCodeKeyStr(msgInfo, "isZip");
        String isSsl = deCodeKeyStr(msgInfo,"isSsl");
        String dataType = deCodeKeyStr(msgInfo,"dataType");
        String fileSize = deCodeKeyStr(msgInfo,"fileSize");
        String dataNum = deCodeKeyStr(msgInfo,"dataNum");

        // Any orderly flag other than "0" or "1" becomes "1"; a missing flag stays null.
        if(orderlyFlag!=null&&!orderlyFlag.equals("1")&&!orderlyFlag.equals("0")){
            orderlyFlag = "1";
        }
        dcm.setOrderlyFlag(orderlyFlag);
        dcm.setIsZip(isZip == null?1:Integer.parseInt(isZip));
        dcm.setIsSsl(isSsl == null?0:Integer.parseInt(isSsl));
        dcm.setSeq(seq == null?0:Integer.parseInt(seq));
        dcm.setTpm(tpm == null?0:Integer.parseInt(tpm));
        dcm.setQueryBatchTime(queryBatchTime == null?0L:Long.parseLong(queryBatchTime));
        dcm.setSubBatchTime(subBatchTime == null?0L:Long.parseLong(subBatchTime));
        dcm.setDataType(dataType == null?0:Integer.parseInt(dataType));
        dcm.setFileSize(fileSize == null?0:Long.parseLong(fileSize));
        dcm.setPackageDataNum(dataNum == null?0:Integer.parseInt(dataNum));
    }

    private boolean receiptImmediately(String currentLimit){
        // True only for the exact text "currentLimit".
        if(StringUtil.isEmptyStr(currentLimit)||!("currentLimit".equals(currentLimit))){
            return false;
        }
        return true;
    }

    private String blankStr(String str){
        // The literal text "null" is treated the same as a missing value.
        if(("null").equals(str)||str==null){
            str=null;
        }
        return  str;
    }

    /**
     * Builds the flowMap key, "F1->S1" for flow F1 with sub S1 or "F1" without a sub ID, and adds
     * it with the current time only if absent; a null flow ID becomes an empty string.
     */
    private String recordFlow(String propId,String subId){
        if(propId==null){
            propId="";
        }
        StringBuffer sb = new StringBuffer(propId);
        if(!StringUtil.isEmptyStr(subId)) {
            sb.append(spliter + subId);
        }
        String flowId = sb.toString();
        if(!flowMap.containsKey(flowId)) {
            flowMap.put(flowId, System.currentTimeMillis());
        }
        return flowId;
    }

    /**
     * Updates the record for the flow, sub ID and msgId; replyTo is stored as supplementary so
     * CycleReceipt knows where to send the receipt. Returns the recorder's update count.
     */
    private int modifyRecord(String flowId,String subId,long msgId,String compensateState,int compensateTimes,String replyTo) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowId", flowId);
        map.put("subId", subId);
        map.put("supplementary", replyTo);
        map.put("msgId", msgId);
        map.put("compensateState", compensateState);
        map.put("compensateTimes", compensateTimes);
        return getRecorder().update(map);
    }

    /**
     * Inserts a first-delivery record in SUCCESS state with zero compensations and returns the
     * insert count.
     */
    private int doRecord(String propId ,String subId, long msgId,String supplementary){
        Map<String, Object> map = new HashMap<>();
        map.put("flowId", propId);
        map.put("subId", subId);
        map.put("msgId", msgId);
        map.put("compensateState", CompensateState.SUCCESS.getValue());
        map.put("compensateTimes", 0);
        map.put("supplementary", supplementary);
        return getRecorder().insert(map);
    }

    private IRecorder getRecorder(){
        return RecorderHolder.getInstance().getRecorder();
    }

    /**
     * Resolves the target node in the manager route tree, finds its TLQ address for the local
     * server, and sends a receipt with msgId and state. It tries up to five times until the
     * handler returns 1, then returns the last result; any exception returns 0. Callers treat
     * values above 0 as delivered.
     */
    private int doReceipt(String replyToOrFaultTo,long msgId,String operateState) {
        try {
            ManagerRouteTree managerRouteTree = RouteTreeConext.getInstance().getManagerRouteTree();

            if (managerRouteTree == null) {
                logger.info("The ManagerRouteTree is null!");
            }
            RouteNode routeNode = managerRouteTree.findById(replyToOrFaultTo);
            if (routeNode == null) {
                logger.info("The RouteNode is null! nodeId is :[{}]", replyToOrFaultTo);
            }
            String ip = routeNode.findIp(ServerChannalEnmu.TLQ.toString(), MngAgent.getSysConfiger().getLocalServerId());
            if (StringUtil.isEmptyStr(ip)) {
                logger.info("The Ip is null! nodeId is :[{}]", replyToOrFaultTo);
            }

            int port = routeNode.findChannalPortByServerIP(ip, ServerChannalEnmu.TLQ.name());
            TLQReceiptInfo tlqReceiptInfo = new TLQReceiptInfo(ip, port, MngAgent.getSysConfiger().getTlqReceiptSendQcuName(), MngAgent.getSysConfiger().getTlqReceiptSendQueueName(),
                "", FtpFileUtils.getTlqFileState());
            String nodeId = MngAgent.getSysConfiger().getLocalNodeCode();
            tlqReceiptInfo.setMsgId(msgId);
            tlqReceiptInfo.setOperateState(operateState);

            tlqReceiptInfo.setNodeId(nodeId);
            int count = 5;

            int receipt = 0;
            do {
                if (count <= 0) {
                    return receipt;
                }
                count--;
                receipt = ReceiptHandler.getInstance().receipt(tlqReceiptInfo, TaskType.RECEIPTSEND.getValue());
            }
            while (receipt != 1);
            return receipt;
        }catch (Exception e){
            logger.error("TLQReceiver DoReceipt Occurs Error:",e);
            return 0;
        }
    }

    /**
     * Sends a monitor entry for a file whose size differs between sender and receiver; the manager
     * node set last, from the file message, is the one kept.
     */
    private void sendMonitorLog(String msg,FileMsg fm,String propId){
        SystemMonitorData smd = new SystemMonitorData();
        smd.setId(StringUtil.getRandomId());
        smd.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
        smd.setOpTime(new Date());
        smd.setSource(fm.getName());
        smd.setErrorMsg("接收前后文件大小不一致");
        smd.setMonitorContext(msg);
        smd.setFileName(fm.getName());
        smd.setMngNodeId(propId);
        smd.setMonitorType(MoniObjects.FILEFLOW.getValue());
        smd.setFlowStage("rcv");
        smd.setMngNodeId(fm.getMngNodeId());
        MonitorUtils.doSysMonitor(smd);
    }
    
 	@Override
 	public void destory() {
 	}

 	/**
 	 * Reads a string property and Base64-decodes it; empty values and any failure return null,
 	 * which callers treat as absent.
 	 */
 	public String deCodeKeyStr(TlqMessage msgInfo, String keyStr)
    {
        try
        {
            
            String valStr = msgInfo.getStringProperty(keyStr);
            if (StringUtil.isEmptyStr(valStr))
            {
                return null;
            }
            else
            {
                valStr = PlatFormBase64.deCodetoString(valStr);
            }
            
            return valStr;
        }
        catch (Exception e)
        {
            logger.error("deCode occurs error:",e);
            return null;
        }
        
    }

 	//tlq事务开关
 	 private void txBegin() throws TlqException {
         if(isTranscation) {
             tlqQcu.txBegin();
         }
     }

     private void txCommit() throws TlqException {
         if(isTranscation) {
             tlqQcu.txCommit();
         }
     }

     private void txRollback() throws TlqException {
         if(isTranscation) {
             tlqQcu.txRollback();
         }
     }
     
     public static void main(String[] args) {
			while(true){
				System.out.println("1");
				System.out.println("2");
			}
		}
}
