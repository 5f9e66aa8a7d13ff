/*
 * Records error rows, run-monitor entries and data and file monitor logs for exchange traffic on
 * the local node. Error rows are always queued in the system cache under "err_row_info", and are
 * also inserted directly when the local route node's type is "M". addDataMoniLog and
 * addFileMoniLog build a log bean from a DbCacheMsg and pick the operation type from the message
 * type. They pass the bean to addDataMonitor or addFileMonitor, which insert a row and, on a
 * positive insert count, refresh send or receive process metadata through ProcessMetaManager. All
 * shared state is outside this class: the system configuration, the manager route tree, the system
 * cache, the database and RunMoniComponent's summary flags.
 */
package com.pelbevia.dip.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.DataMonitorLog;
import com.pelbevia.dip.beans.FileMonitorLog;
import com.pelbevia.dip.beans.RunMoniFileLog;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.error.MonitorUtils;
import com.pelbevia.dip.message.DbCacheMsg;
import com.pelbevia.dip.message.ErrorDataMsgInfo;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.moni.DBExchangeFlowMoniInfo;
import com.pelbevia.dip.moni.component.RunMoniComponent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.receive.ProcessReceiveProxy;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.schedule.source.message.DestsourceInfo;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.util.FtpStringUtils;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.router.task.RouterTask;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers; its single field is the logger, so calls need no instance and no
 * set-up order.
 */
public class MngAgentUtils {
    private final static Logger logger = LoggerFactory.getLogger(MngAgentUtils.class);
    
    /**
     * 记录数据错误信息
     * @param rmd
     * @param dif
     */
    @Deprecated
    public static void sendDataMsgErrorInfo(RowMetaData rmd,DestsourceInfo dif){
    	// A null rmd returns before anything is built or cached, but dif is not checked, so
    	// callers must pass a non-null dif whenever rmd is non-null.
    	if(rmd == null){
    		return;
    	}
        ErrorDataMsgInfo edm = new ErrorDataMsgInfo();
        edm.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
        edm.setMngNodeId(dif.getMngNodeId());
        edm.setErrorMsg(rmd.getErrorInfo());
        // Primary-key values are stored as JSON text, so the error row holds a single string, not
        // a map.
        edm.setPkInfo(JsonHelper.toJson(rmd.getPkInfo()));
        edm.setSourceId(rmd.getDestSourceId());
        edm.setTableName(rmd.getDestName());
        edm.setOpTime(new Timestamp(new Date().getTime()));
        edm.setOpType(rmd.getOpType());
        // The sub id wins only when it is non-null and non-empty; for example subId "" or null
        // falls back to dif.getPropId().
        edm.setPropId((dif.getSubId()!=null&&!dif.getSubId().equals("") ? dif.getSubId():dif.getPropId()));
        // The local node code is looked up in the manager route tree; when no node is found, the
        // method returns without inserting or caching the error.
        RouteNode pn = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
        if (pn==null){
        	return;
        }
        //如果当前节点是Master节点，直接入库
        if("M".equals(pn.nodeInfo.type)){
            SystemJdbcTemplate.insertErrorMsg(edm);
        }
        // Caching runs for every node that was found, so an "M" node both inserts the row and
        // queues it.
        sendDataMsgError(edm);

    }
    /**
     * 记录数据错误信息
     * @param errorMsg
     * @param pkInfo
     * @param sourceId
     * @param tableName
     * @param type
     * @param propId
     * @param mngNodeId
     */
    @Deprecated
    public static void sendDataMsgErrorInfo(String errorMsg,Map<String,Object> pkInfo,String sourceId,String tableName,String type,String propId,String mngNodeId){
        // Same flow as the RowMetaData overload, but every field comes from the arguments and
        // there is no null guard on the inputs.
        ErrorDataMsgInfo edm = new ErrorDataMsgInfo();
        edm.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
        edm.setMngNodeId(mngNodeId);
        edm.setErrorMsg(errorMsg);
        edm.setPkInfo(JsonHelper.toJson(pkInfo));
        edm.setSourceId(sourceId);
        edm.setTableName(tableName);
        edm.setOpTime(new Timestamp(new Date().getTime()));
        // The data message is always null in this overload, so only key info and error text
        // describe the failed row.
        edm.setDatamsg(null);
        edm.setOpType(type);
        edm.setPropId(propId);
        // As in the other overload, an unknown local node ends the call silently before the insert
        // and the cache step.
        RouteNode pn = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
        if (pn==null){
            return;
        }
        //如果当前节点是Master节点，直接入库
        if("M".equals(pn.nodeInfo.type)){
            SystemJdbcTemplate.insertErrorMsg(edm);
        }
        sendDataMsgError(edm);
    }

    @Deprecated
    public static void sendDataMsgError(ErrorDataMsgInfo edm){
        // 数据交换缓存
        CacheContext.getInstance().cacheSystemElement(new CacheElement(edm, "err_row_info"));
    }
    
    /**
     * 抽取前监控信息入库
     * @param rm
     * @param dataSourceId
     * @param tableName
     */
    @Deprecated
    public static void doExtractBefore(DBExchangeFlowMoniInfo rm, String dataSourceId, String tableName){
    	if (rm==null){
    		return;
    	}
    	// The node id is stamped onto rm itself before the insert, so the caller's object is
    	// changed as a side effect.
    	rm.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
    	SystemJdbcTemplate.insertRunMonibefor(rm);
    }

    @Deprecated
    public static void selectRunMoni(DBExchangeFlowMoniInfo rm){
    	if (rm==null){
    		return;
    	}
    	rm.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
        // There is no try here, so an insert failure propagates to the caller and the summary flag
        // below is not set.
        SystemJdbcTemplate.insertRunMoni(rm);
        // Marks the data summary as changed, but only after the insert returned normally.
        RunMoniComponent.getInstance().setDSummary(true);
    }
    
    /**
     * 更新发送监控信息
     * @param rm
     */
    @Deprecated
    public static void sendRunMoni(DBExchangeFlowMoniInfo rm){
    	
    	if (rm==null){
    		return;
    	}
    	// Failures from the update or from setting the flag are printed to standard error and
    	// swallowed, so the caller cannot tell whether the row changed.
    	try{
    	    SystemJdbcTemplate.updateRunMoniSend(rm);
    	    RunMoniComponent.getInstance().setDSummary(true);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    @Deprecated
    public static void rcvRunMoni(DBExchangeFlowMoniInfo rm){
    	
    	if (rm==null){
    		return;
    	}
    	try{
    	    // Receive-side counterpart of sendRunMoni, with the same swallow-and-print error
    	    // handling.
    	    SystemJdbcTemplate.updateRunMoniRcv(rm);
    	    RunMoniComponent.getInstance().setDSummary(true);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * 保存交换日志
     * @param rm
     */
    @Deprecated
    public static void saveExchangeLog(DBExchangeFlowMoniInfo rm){
    	if (rm==null){
    		return;
    	}
    	try{
    	    // The split update is used to save the exchange log; as in the send and receive
    	    // updates, the summary flag is set only when it does not throw.
    	    SystemJdbcTemplate.updateRunMoniSplit(rm);
    	    RunMoniComponent.getInstance().setDSummary(true);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    @Deprecated
    public static void sendRunMoniLog(DBExchangeFlowMoniInfo rm){
    	
        // Queues rm under "runmoniLogCache" for later handling instead of writing it to the
        // database here; rm is not null-checked.
        CacheContext.getInstance().cacheSystemElement(new CacheElement(rm, "runmoniLogCache"));
    }
    @Deprecated
    public static void addRunMoniFileLog(DbCacheMsg cmsg){
    	
    	// Tries an insert first. On any exception, including a parse failure or an unknown
    	// msgType, it logs and falls back to an update keyed by msgid, so a repeated msgid changes
    	// the existing row instead of adding a second one.
    	RunMoniFileLog rmfl = new RunMoniFileLog();
    	String insertSql = "insert into run_moni_file_log(dbid,msgid,propid,querybatchtime,msg_type,file_name,file_uuid,file_size,intime,nodeid,srcNodeId,destnodeid,send_flag,mng_node_id)"
                    +"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            
            String updateSql = "update run_moni_file_log set propid=?,querybatchtime=?,msg_type=?,file_name=?,file_uuid=?,file_size=?,intime=?,nodeid=?,srcNodeId=?,destnodeid=?,send_flag=?,mng_node_id=? where msgid=?";
            // Both argument arrays are declared outside the try so the catch block can reach
            // updateObj.
            Object[] insertObj = null;
            Object[] updateObj = null;
    	try {
		    // Each insert gets a fresh dbid from FtpStringUtils; rows with the same msgid still
		    // differ by dbid.
		    rmfl.setDbid(FtpStringUtils.getUUIDFileName());
		    rmfl.setMsgId(cmsg.getMsgid());
		    rmfl.setPropid(cmsg.getPropid());
		    rmfl.setQueryBatchTime(cmsg.getQueryBatchTime());
		    rmfl.setMsgType(cmsg.getMsgType());
		    // The file name, uuid and source node stay empty strings for any message type other
		    // than the three handled below.
		    String fileName = "";
		    String fileUUID = "";
		    String srcNodeId = "";
            if (cmsg.getMsgType().equals("resend")) {                  
                // For "resend" the attachment is a JSON map: "fmsg" holds a nested FileMsg JSON
                // string and "FILE_NAME" holds the file uuid.
                Map<String, Object> attachMap = new Gson().fromJson(cmsg.getAttchMsg(), new TypeToken<Map<String, Object>>() {}.getType());
                FileMsg fm = JsonHelper.fromJson((String)attachMap.get("fmsg"),FileMsg.class);
                srcNodeId = fm.getResNodeId();
                // File names travel as bytes and are decoded with the system codec from
                // DxpContext, so the stored name depends on that setting.
                fileName = new String(fm.getNameBytes(), DxpContext.getSystemCodec());
                fileUUID = (String)attachMap.get("FILE_NAME");
                rmfl.setMngNodeId(fm.getMngNodeId());
            }else if (cmsg.getMsgType().equals("routermsg")){
                // For "routermsg" the attachment is a RouterTask whose fmsg field is itself
                // FileMsg JSON, which makes two parse steps; the uuid and the managing node come
                // from the task.
                RouterTask rt  = JsonHelper.fromJson(cmsg.getAttchMsg(), RouterTask.class);
                FileMsg fm = JsonHelper.fromJson(rt.getFmsg(), FileMsg.class);
                srcNodeId = fm.getResNodeId();
                fileName = new String(fm.getNameBytes(), DxpContext.getSystemCodec());
                fileUUID = rt.getFileName();
                rmfl.setMngNodeId(rt.getMngNodeId());
            }else if (cmsg.getMsgType().equals("tlqfdecode")){
                FileMsg fm = JsonHelper.fromJson(cmsg.getAttchMsg(),FileMsg.class);
                srcNodeId = fm.getResNodeId();
                fileName = new String(fm.getNameBytes(), DxpContext.getSystemCodec());
                // Only the last path part of the data file name is kept; for example
                // "/data/in/abc.dat" becomes "abc.dat".
                fileUUID = new File(cmsg.getDataFileName()).getName();
                rmfl.setMngNodeId(fm.getMngNodeId());
            }
            rmfl.setFile_name(fileName);
            rmfl.setFile_uuid(fileUUID);
            rmfl.setFile_size(cmsg.getFileSize());
            rmfl.setInTime(new Timestamp(new Date().getTime()));
            rmfl.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
            rmfl.setSrcNodeId(srcNodeId);
            rmfl.setDestNodeId(cmsg.getDestNodeId());
            // New rows start with send flag "0".
            rmfl.setSendFlag("0");
            insertObj  = new Object[]{rmfl.getDbid(),rmfl.getMsgId(),rmfl.getPropid(),rmfl.getQueryBatchTime(),rmfl.getMsgType(),rmfl.getFile_name(),rmfl.getFile_uuid(),rmfl.getFile_size(),rmfl.getInTime(),rmfl.getNodeId(),rmfl.getSrcNodeId(), rmfl.getDestNodeId(),rmfl.getSendFlag(), rmfl.getMngNodeId()};
            // Order follows updateSql: twelve SET values first, then msgid last for the WHERE
            // clause.
            updateObj  = new Object[]{rmfl.getPropid(),rmfl.getQueryBatchTime(),rmfl.getMsgType(),rmfl.getFile_name(),rmfl.getFile_uuid(),rmfl.getFile_size(),rmfl.getInTime(),rmfl.getNodeId(),rmfl.getSrcNodeId(), rmfl.getDestNodeId(),rmfl.getSendFlag(), rmfl.getMngNodeId(),rmfl.getMsgId()};
            SystemJdbcTemplate.executeSqlupdate(insertSql, insertObj);	  
            // The file summary flag is set only when the insert itself returned normally; the
            // update fallback does not set it.
            RunMoniComponent.getInstance().setFSummary(true);

        } catch (Exception e) {
            logger.error("add file log error:",e);
            // 插入失败时按msgid更新
            try {
                SystemJdbcTemplate.executeSqlupdate(updateSql, updateObj);	  
            } catch (Exception e1) {
                logger.error("update file log error:",e1);
            }

        }
    }
    
    @Deprecated
    public static void updateRunMoniFileLog(long msgId,String nodeId){
    	// Prefers updating the row that addRunMoniFileLog already wrote for this msgid. If no row
    	// matches after one retry, it inserts a partial row with only dbid, msgid, outtime and
    	// nextnodeip.
    	String nextNodeIp=nodeId;   
    	try{
	    	String insql="insert into run_moni_file_log(dbid,msgid,outtime,nextnodeip) values(?,?,?,?)";
	    	// Both timestamps are taken when the arrays are built, so a row inserted after the
	    	// retry carries the time from before the one-second wait.
	    	Object[] inobj=new Object[]{
	    			FtpStringUtils.getUUIDFileName(),
	    			msgId,
	    			new Timestamp(new Date().getTime()),
	    			nextNodeIp
	    	};
	    	
	    	String upsql="update run_moni_file_log set outtime=?,nextnodeip=? where msgid=?";
	    	Object[] upobj=new Object[]{
	    			new Timestamp(new Date().getTime()),				
					nextNodeIp,msgId
	    	};
	    	
	    	// 更新不到记录时等待后重试一次，仍失败则插入新记录
	    	int i = SystemJdbcTemplate.executeSqlupdate(upsql, upobj);    	
	    	if(i<=0){
	    		// Blocks the calling thread for one second, which gives a concurrent insert of the
	    		// same msgid time to land before the retry.
	    		Thread.sleep(1000);
	    		i = SystemJdbcTemplate.executeSqlupdate(upsql, upobj);
	    		if(i<=0){
	    			i = SystemJdbcTemplate.executeSqlupdate(insql, inobj);
	    		}    	
	    	}
	    	 // Reached after any successful path (update, retried update or insert); an exception,
	    	 // including an interrupt during the sleep, skips it and is only logged.
	    	 RunMoniComponent.getInstance().setFSummary(true);
    	}catch (Exception e) {
            logger.error("update file log error:",e);
        } 
    }

    /**
     * 向监控表 data_monitor_log添加数据
     * @param cmsg
     */
    public static void addDataMoniLog(DbCacheMsg cmsg) {
        String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
        DataMonitorLog dml = new DataMonitorLog();
        // The dbid prefix is the first 15 characters of the local node code. A shorter code throws
        // StringIndexOutOfBoundsException, which is not caught in this method.
        dml.setDbid(StringUtil.getRandomTableId(localNodeId.substring(0,15)));  
        // The attachment is parsed as a map for every message type, and its "mngNodeId" fills both
        // the managing node and the target node (see toNodeId below).
        Map<String, Object> attachMap = new Gson().fromJson(cmsg.getAttchMsg(), new TypeToken<Map<String, Object>>() {}.getType());
        dml.setMngNodeId((String)attachMap.get("mngNodeId"));
        dml.setOperationTime(cmsg.getOpTime());
        // Mapping: resend becomes extract, routermsg becomes routerrcv, destsource becomes rcv,
        // and any other type leaves the operation type unset. routerrcv rows are inserted but
        // match no branch in refreshProcessMetaData, so they refresh nothing.
        if (cmsg.getMsgType().equals("resend")) {                  
            dml.setOperationType("extract");
        }else if (cmsg.getMsgType().equals("routermsg")){
            dml.setOperationType("routerrcv");
        }else if (cmsg.getMsgType().equals("destsource")){
            dml.setOperationType("rcv");
        }
        dml.setOpertionNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
        dml.setPacketName(cmsg.getDataFileName());
        dml.setPacketNum(cmsg.getPackageDataNum());
        dml.setPacketSize(cmsg.getFileSize());
        dml.setPropId(cmsg.getPropid());
        dml.setQueryBatchTime(cmsg.getQueryBatchTime());
        dml.setSubBatchTime(cmsg.getSubBatchTime());
        dml.setSubId(cmsg.getSubId());
        ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
        RouteNode local = tree.findById(localNodeId);
        // An unknown local node is logged and nothing is inserted.
        if (local == null) {
            logger.error("当前节点不存在！！！");
            return;
        }
        // The summary flag is 0 on nodes of type "M" and 1 on every other type.
        if(local.nodeInfo.type.equals("M")){
            dml.setSummerFlag(0);
        }else {
            dml.setSummerFlag(1);
        }
        dml.setSendFlag(0);
        dml.setCreateTime(new Date());
        dml.setToNodeId((String)attachMap.get("mngNodeId"));
        // Metadata refresh is always requested here; the message's tpm is passed on, and -1
        // triggers the end-of-send or end-of-deal notification.
        addDataMonitor(dml, cmsg.getTpm(), true);
        logger.debug("propid[{}],subId[{}],tpm[{}],seq[{}],QueryBatchTime：[{}],subBatchTime：[{}],packageNum:[{}],packageSize:[{}]",cmsg.getPropid(),cmsg.getSubId(),cmsg.getTpm(),cmsg.getSeq(),cmsg.getQueryBatchTime(),cmsg.getSubBatchTime(),cmsg.getPackageDataNum(),cmsg.getFileSize());
    }

    /**
     * 向监控表 run_moni_file_log添加数据
     * @param cmsg
     */
    public static void addFileMoniLog(DbCacheMsg cmsg) {
        FileMonitorLog fml = new FileMonitorLog();
        String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
        // The whole body is guarded, so a parse error, a short node code or a missing attachment
        // field is logged and the row is not inserted.
        try {
            fml.setDbid(StringUtil.getRandomTableId(localNodeId.substring(0,15)));
            fml.setMsgId(cmsg.getMsgid());
            fml.setPropId(cmsg.getPropid());
            fml.setQueryBatchTime(cmsg.getQueryBatchTime());
            fml.setSubBatchTime(cmsg.getSubBatchTime());
            fml.setOperationTime(cmsg.getOpTime());
            String realName = "";
            // Mapping: resend becomes extract, routermsg becomes routerrcv, tlqfdecode becomes
            // rcv; the managing node and target node come from the attachment map, the RouterTask
            // or the FileMsg respectively.
            if (cmsg.getMsgType().equals("resend")) {
                Map<String, Object> attachMap = new Gson().fromJson(cmsg.getAttchMsg(), new TypeToken<Map<String, Object>>() {}.getType());
                FileMsg fm = JsonHelper.fromJson((String)attachMap.get("fmsg"),FileMsg.class);
                realName = new String(fm.getNameBytes(), DxpContext.getSystemCodec());
                fml.setOperationType("extract");
                fml.setMngNodeId((String)attachMap.get("mngNodeId"));
                fml.setToNodeId((String)attachMap.get("mngNodeId"));
                fml.setSrcNodeId(fm.getResNodeId());
                fml.setDestNodeId(fm.getDestNodeId());
                
            }else if (cmsg.getMsgType().equals("routermsg")){
                RouterTask rt  = JsonHelper.fromJson(cmsg.getAttchMsg(), RouterTask.class);
                FileMsg fm = JsonHelper.fromJson(rt.getFmsg(), FileMsg.class);
                realName = new String(fm.getNameBytes(), DxpContext.getSystemCodec());
                fml.setOperationType("routerrcv");
                fml.setMngNodeId(rt.getMngNodeId());
                fml.setToNodeId(rt.getMngNodeId());
                fml.setSrcNodeId(fm.getResNodeId());
                fml.setDestNodeId(fm.getDestNodeId());
            }else if (cmsg.getMsgType().equals("tlqfdecode")){
                FileMsg fm = JsonHelper.fromJson(cmsg.getAttchMsg(), FileMsg.class);
                realName = new String(fm.getNameBytes(), DxpContext.getSystemCodec());
                fml.setOperationType("rcv");
                fml.setMngNodeId(fm.getMngNodeId());
                fml.setToNodeId(fm.getMngNodeId());
                fml.setSrcNodeId(fm.getResNodeId());
                fml.setDestNodeId(fm.getDestNodeId());
            }
            
            fml.setFileRealName(realName);
            fml.setPacketName(cmsg.getDataFileName());
            fml.setPacketSize(cmsg.getFileSize());
            // Each file counts as one packet.
            fml.setPacketNum(1);
            fml.setOpertionNodeId(localNodeId);
            ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
            RouteNode local = tree.findById(localNodeId);
            // As in addDataMoniLog, an unknown local node stops before the insert, though here the
            // return happens inside the try.
            if (local == null) {
                logger.error("当前节点不存在！！！");
                return;
            }
            if(local.nodeInfo.type.equals("M")){
                fml.setSummerFlag(0);
            }else {
                fml.setSummerFlag(1);
            }
            fml.setSendFlag(0);
            fml.setCreateTime(new Date());
            addFileMonitor(fml);
            logger.debug("propid[{}],tpm[{}],seq[{}],QueryBatchTime：[{}],subBatchTime：[{}],packageNum:[{}],packageSize:[{}]",cmsg.getPropid(),cmsg.getTpm(),cmsg.getSeq(),cmsg.getQueryBatchTime(),cmsg.getSubBatchTime(),cmsg.getPackageDataNum(),cmsg.getFileSize());
        } catch (Exception e) {
           logger.error("add file monitor error:",e);
        }

    }

    /**
     * 写入数据监控日志，成功后按需刷新流程元数据
     * @param dml
     * @param tpm
     * @param refreshMeta
     */
    public static void addDataMonitor(DataMonitorLog dml,int tpm,boolean refreshMeta){
        try {
            // Nineteen placeholders match the nineteen values below in order. createTime is bound
            // to a new Date at insert time, not to dml.getCreateTime().
            String sql = "insert into data_monitor_log (dbid, propid, subid, queryBatchTime, subBatchTime, operationType, operationTime, operatioNodeId, packetName, packetSize, packetNum, insertNum, updateNum, deleteNum, mngNodeId, sendFlag, summerFlag, createTime, toNodeId) "
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
            Object [] inobj = new Object[] {dml.getDbid(), dml.getPropId(), dml.getSubId(), dml.getQueryBatchTime(), dml.getSubBatchTime(), dml.getOperationType(), dml.getOperationTime(), dml.getOpertionNodeId(), 
            dml.getPacketName(), dml.getPacketSize(), dml.getPacketNum(), dml.getInsertNum(), dml.getUpdateNum(), dml.getDeleteNum(), dml.getMngNodeId(), dml.getSendFlag(), dml.getSummerFlag(), new Date(), dml.getToNodeId()};
        int i = SystemJdbcTemplate.executeSqlupdate(sql, inobj);  
        // Both a positive update count and refreshMeta are needed; with refreshMeta false the row
        // is written but process metadata is left alone.
        if (i > 0 && refreshMeta) {
            refreshProcessMetaData(dml,tpm);
        }
        
        
        } catch (Exception e) {
           
            // Errors from the insert and from the metadata refresh land here and are only logged,
            // so a refresh failure does not undo the inserted row.
            logger.error("addDataMonitor log error:",e);
        }

    }

    /**
     * Each branch first pushes dml into the matching proxy, then reads that proxy's current batch
     * time for the prop and sub id. A positive value that differs from dml's batch ends the
     * current phase; for example a stored batch of 100 against a dml batch of 200 notifies, while
     * a stored 0 never does.
     */
    private static void refreshProcessMetaData(
            DataMonitorLog dml,int tpm) {
        if ("extract".equals(dml.getOperationType())){
            ProcessSendProxy sendProxy = ProcessMetaManager.getSendMeta(dml.getPropId());
            sendProxy.refreshCurrentQuery(dml);
            // The batch time is read after refreshCurrentQuery has run, so the comparison uses
            // whatever the proxy holds after that refresh.
            long oldBatch = sendProxy.getCrrrentQueryInfo(dml.getPropId(), dml.getSubId()).getQueryBatchTime();
            
            if (oldBatch > 0 && oldBatch != dml.getQueryBatchTime()) {
                    sendProxy.currentQueryEndNotify(dml.getPropId(), dml.getSubId());
            }
            // tpm == -1 marks the final packet, so the send is also reported finished; any other
            // tpm only refreshes.
            if (tpm == -1) {
                sendProxy.currentSendEndNotify(dml.getPropId(), dml.getSubId());
            }
            
  
        }else if ("resend".equals(dml.getOperationType())){
            // Resend refreshes the current-send info instead of the query info, but on a batch
            // change it calls the same query-end notification.
            ProcessSendProxy sendProxy = ProcessMetaManager.getSendMeta(dml.getPropId());
            sendProxy.refreshCurrentSend(dml);
            long oldBatch = sendProxy.getCurrentSendInfo(dml.getPropId(), dml.getSubId()).getQueryBatchTime();
            if (oldBatch > 0 && oldBatch != dml.getQueryBatchTime()) {
                sendProxy.currentQueryEndNotify(dml.getPropId(), dml.getSubId());
            }
            if (tpm == -1) {
                sendProxy.currentSendEndNotify(dml.getPropId(), dml.getSubId());
            }

        }else if ("rcv".equals(dml.getOperationType())){
            // Receive metadata is keyed by both prop id and sub id, unlike the send side, which
            // uses the prop id alone.
            ProcessReceiveProxy receiveProxy = ProcessMetaManager.getReceiveMeta(dml.getPropId(),dml.getSubId());
            receiveProxy.refreshCurrentReceive(dml);
            long oldBatch = receiveProxy.getCurrentReceiveInfo(dml.getPropId(), dml.getSubId()).getQueryBatchTime();
            if (oldBatch > 0 && oldBatch != dml.getQueryBatchTime()) {
                receiveProxy.currentReceiveEndNotify(dml.getPropId(), dml.getSubId());
            }
            if (tpm == -1) {
                // The packet name is passed so the receiver can tell which package completed the
                // deal phase.
                receiveProxy.currentDealEndNotify(dml.getPropId(), dml.getSubId(), dml.getPacketName());
            }

        }else if ("destsource".equals(dml.getOperationType())){
            ProcessReceiveProxy receiveProxy = ProcessMetaManager.getReceiveMeta(dml.getPropId(),dml.getSubId());
            // Only this branch forwards the insert, update and delete counts from dml.
            receiveProxy.refreshCurrentDeal(dml, dml.getInsertNum(), dml.getUpdateNum(), dml.getDeleteNum());
            long oldBatch = receiveProxy.getCurrentDealInfo(dml.getPropId(), dml.getSubId()).getQueryBatchTime();
            if (oldBatch > 0 && oldBatch !=dml.getQueryBatchTime()) {
                receiveProxy.currentReceiveEndNotify(dml.getPropId(), dml.getSubId());
            }
            if (tpm == -1) {
                receiveProxy.currentDealEndNotify(dml.getPropId(), dml.getSubId(), dml.getPacketName());
            }


        }        
    }
    
    public static void addFileMonitor(FileMonitorLog fml) {
        try {
            // Eighteen columns. file_name gets the decoded real name and file_uuid gets the packet
            // name, and createTime is bound to a new Date at insert time.
            String sql = "insert into run_moni_file_log (dbid, msgid, propid, srcNodeId,destNodeId, queryBatchTime, subBatchTIme, optime, msg_type, file_name, file_uuid, file_size, nodeId, send_flag, summer_flag, mng_node_id, createTime, toNodeId) "
        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
        Object [] inobj = new Object[] {
        fml.getDbid(), fml.getMsgId(), fml.getPropId(), fml.getSrcNodeId(), fml.getDestNodeId(), fml.getQueryBatchTime(), fml.getSubBatchTime(), 
        fml.getOperationTime(), fml.getOperationType(), fml.getFileRealName(),fml.getPacketName(),  fml.getPacketSize(), 
        fml.getOpertionNodeId(), fml.getSendFlag(), fml.getSummerFlag(), fml.getMngNodeId(), new Date(), fml.getToNodeId()};
        int i = SystemJdbcTemplate.executeSqlupdate(sql, inobj);
        if (i > 0) {
            // Unlike addDataMonitor, there is no switch here: every positive insert count
            // refreshes metadata.
            refreshProcessMetaData(fml);
        }
        
        } catch (Exception e) {
            
            logger.error("addDataMonitor log error:",e);
        }
    }

    /**
     * File-level variant of the data refresh. There is no tpm, so end notifications come only from
     * a batch change; the send proxies are queried with a null sub id.
     */
    private static void refreshProcessMetaData(FileMonitorLog fml) {
        if ("extract".equals(fml.getOperationType())) {
            ProcessSendProxy sendProxy = ProcessMetaManager.getSendMeta(fml.getPropId());
            sendProxy.refreshCurrentQuery(fml);
            // A null sub id makes this read query info at prop level rather than for one
            // subscription.
            long oldBatch = sendProxy.getCrrrentQueryInfo(fml.getPropId(),null).getQueryBatchTime();
            if (oldBatch > 0 && oldBatch != fml.getQueryBatchTime()) {
                sendProxy.currentQueryEndNotify(fml.getPropId(), null);
            }
            
            
        } else if ("resend".equals(fml.getOperationType())) {
            ProcessSendProxy sendProxy = ProcessMetaManager.getSendMeta(fml.getPropId());
            sendProxy.refreshCurrentSend(fml);
            long oldBatch = sendProxy.getCurrentSendInfo(fml.getPropId(), null).getQueryBatchTime();
            if (oldBatch > 0 && oldBatch != fml.getQueryBatchTime()) {
                // For resend, a batch change ends the current send, whereas the data-log resend
                // branch ends the current query.
                sendProxy.currentSendEndNotify(fml.getPropId(), null);
            }
            
        } else if ("rcv".equals(fml.getOperationType())) {
            // The receive proxy is fetched with a null sub id, but the info read and the
            // notification below use fml.getSubId().
            ProcessReceiveProxy receiveProxy = ProcessMetaManager.getReceiveMeta(fml.getPropId(),null);
            receiveProxy.refreshCurrentReceive(fml);
            long oldBatch = receiveProxy.getCurrentReceiveInfo(fml.getPropId(), fml.getSubId()).getQueryBatchTime();
            if (oldBatch > 0 && oldBatch != fml.getQueryBatchTime()) {
                receiveProxy.currentReceiveEndNotify(fml.getPropId(), fml.getSubId());
            }

        } else if ("tlqfdecode".equals(fml.getOperationType())) {
            ProcessReceiveProxy receiveProxy = ProcessMetaManager.getReceiveMeta(fml.getPropId(),null);
            // File decodes carry no row counts, so the deal is refreshed with zero inserts,
            // updates and deletes.
            receiveProxy.refreshCurrentDeal(fml,0,0,0);
            long oldBatch = receiveProxy.getCurrentDealInfo(fml.getPropId(), fml.getSubId()).getQueryBatchTime();
            if (oldBatch > 0 && oldBatch != fml.getQueryBatchTime()) {
                // A batch change here ends the deal phase for the named packet rather than the
                // receive phase.
                receiveProxy.currentDealEndNotify(fml.getPropId(), fml.getSubId(),fml.getPacketName());
            }

        } 
        
    }

    /**
     * The table name becomes the monitor source, and action fills both the action and the flow
     * stage; the local node code and the current time are stamped before handing off.
     */
    public static void flowExreactAndSendMonitor(String tableName,String action,String errorMsg,String errorContext,String fileName,String flowId,String monitorType,String mngNodeId){
        SystemMonitorData smd = new SystemMonitorData();
        smd.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
        smd.setOpTime(new Date());
        smd.setSource(tableName);
        smd.setAction(action);
        smd.setErrorMsg(errorMsg);
        smd.setMonitorContext(errorContext);
        smd.setFileName(fileName);
        smd.setMoniObjectId(flowId);
        smd.setMonitorType(monitorType);
        smd.setFlowStage(action);
        smd.setMngNodeId(mngNodeId);
        MonitorUtils.doSysMonitor(smd);
    }
    
    /**
     * Same as flowExreactAndSendMonitor but with no source; errorMsg comes first in the argument
     * list, so callers must mind the order.
     */
    public static void flowRouterAndRcvMonitor(String errorMsg,String action,String errorContext,String fileName,String flowId,String monitorType,String mngNodeId){
    	SystemMonitorData smd = new SystemMonitorData();
        smd.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
        smd.setOpTime(new Date());
        smd.setAction(action);
        smd.setErrorMsg(errorMsg);
        smd.setMonitorContext(errorContext);
        smd.setFileName(fileName);
        smd.setMoniObjectId(flowId);
        smd.setMonitorType(monitorType);
        smd.setFlowStage(action);
        smd.setMngNodeId(mngNodeId);
        MonitorUtils.doSysMonitor(smd);
    }
    
    /**
     * The action and the flow stage are fixed to "destsource", and this is the only variant that
     * records a target and primary-key info.
     */
    public static void flowParseMonitor(String source,String target,String errorMsg,String errorContext,String pkInfo,String fileName,String flowId,String monitorType,String mngNodeId){
    	SystemMonitorData smd = new SystemMonitorData();
        smd.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
        smd.setOpTime(new Date());
        smd.setSource(source);
        smd.setTarget(target);
        smd.setAction("destsource");
        smd.setErrorMsg(errorMsg);
        smd.setMonitorContext(errorContext);
        smd.setPkInfo(pkInfo);
        smd.setFileName(fileName);
        smd.setMoniObjectId(flowId);
        smd.setMonitorType(monitorType);
        smd.setFlowStage("destsource");
        smd.setMngNodeId(mngNodeId);
        MonitorUtils.doSysMonitor(smd);
    }
}
