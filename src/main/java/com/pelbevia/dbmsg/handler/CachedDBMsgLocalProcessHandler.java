/*
 * Loads cached database-sync messages from msg_cache a few at a time and applies each message's
 * data file to the destination database. handMsg hands off to handMsgOrderly, which checks
 * ordering through DbMsgLoopContext, locates or unzips the file and calls parseDataFile.
 * parseDataFile tries a batch load, then falls back to loading row by row, recording failed rows
 * and passing the result to dealDataFile. The query's row map travels along this path: load counts
 * are written into it and later read by addDataMonitorLog.
 */
package com.pelbevia.dbmsg.handler;

import com.pelbevia.dbmsg.DbMsgLoopContext;
import com.pelbevia.dbmsg.exception.RowDataException;
import com.pelbevia.dbmsg.task.OrderlyCache;
import com.pelbevia.dip.beans.DataMonitorLog;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.message.DbFailedRow;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.receive.ProcessReceiveProxy;
import com.pelbevia.dip.schedule.source.component.DBDataBatchSink;
import com.pelbevia.dip.schedule.source.component.DBDataSink;
import com.pelbevia.dip.schedule.source.message.DestsourceInfo;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DbCacheMsgUtils;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.MngAgentUtils;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.dip.util.ZipUtil;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedDBMsgLocalProcessHandler extends AbstractCachedMsgHandler {
    private static final Logger logger = LoggerFactory.getLogger(CachedDBMsgLocalProcessHandler.class);

    @Override
    public String getHandlerType() {
        return "destsource";
    }

    @Override
    public void handMsg(String propId,String destId,String msgType,String subId,String cascadeType) {
    	handMsgOrderly(propId, destId,msgType,subId,cascadeType);
    }
    
    private void handMsgOrderly(String propId,String destId,String msgType,String subId,String cascadeType) {
    	try {
    		// Only rows with msg_state=1 are read. Each extra placeholder appended below needs the
    		// parameter array rebuilt to match.
    		String sql = "select msgid,attch_msg,seq,tpm,queryBatchTime,subBatchTime,isZip,data_num,file_size,data_file_name from msg_cache where propid=? and dest_node_id=? and msg_type=? and msg_state=1";
            Object[] object = new Object[] {propId,destId,msgType};
    		if(!StringUtil.isEmptyStr(subId)) {
    			sql+=" and sub_id=?";
    			object = new Object[] {propId,destId,msgType,subId};
    		}
    		// Sorting by queryBatchTime and then seq feeds messages to the orderly check in batch
    		// order. limit 5 caps one pass at five messages, and the rest wait for a later call.
    		sql+=" order by queryBatchTime,seq asc limit 5";
    		List<Map<String, Object>> list = SystemJdbcTemplate.findList(sql, object);
    		for(Iterator<Map<String, Object>> it = list.iterator();it.hasNext();) {
    			Map<String, Object> jsonMap =  it.next();
    			it.remove();
    			// These casts unbox directly, so the driver must return Long for msgid,
    			// queryBatchTime and file_size and Integer for the int columns. Any other type
    			// throws ClassCastException, and the outer catch then ends the whole pass.
    			long msgId = jsonMap.get("msgid")==null?0L:(long)jsonMap.get("msgid");
    			String json = jsonMap.get("attch_msg")==null?null:(String)jsonMap.get("attch_msg");
    			int seq = jsonMap.get("seq")==null?0:(int)jsonMap.get("seq"); //sequence
    			int tpm = jsonMap.get("tpm")==null?0:(int)jsonMap.get("tpm"); //total message
    			long queryBatchTime = jsonMap.get("queryBatchTime")==null?0L:(long)jsonMap.get("queryBatchTime");
    			int isZip = jsonMap.get("isZip")==null?0:(int)jsonMap.get("isZip");
                int dataNum = jsonMap.get("data_num")==null?0:(int)jsonMap.get("data_num");
                long fileSize = jsonMap.get("file_size")==null?0:(long)jsonMap.get("file_size");
    			// A message with zero data rows is cleared here, but the loop still carries it
    			// through the orderly check and the file load.
    			if(dataNum == 0) {
                    clearMsg(msgId);
                }
    			OrderlyCache orderly = new OrderlyCache(seq, tpm,queryBatchTime,msgId);
    	    	// parseOrderly uses seq, tpm and queryBatchTime to decide whether this message may
    	    	// run now. 0 skips it for a later pass. 2 optionally moves it to msg_failed_cache,
    	    	// depending on the orderly-timeout-remove setting. Any other value proceeds.
    	    	switch (DbMsgLoopContext.parseOrderly(propId,orderly)) {
    	    	case 0://跳过当前消息
    	    		continue;
    			case 2://移入failedcache处理
    				boolean moveFlag = MngAgent.getSysConfiger().getOrderlyTimeoutRemove();//处理超时以后是否移除数据到数据库
    	    		if(moveFlag) {
    	    			logger.warn("Parse failure,move table[msg_failed_cache],msgid:[{}],propid:[{}],queryBatchTime:[{}],seq:[{}]",msgId,propId,queryBatchTime,seq);
            			DbCacheMsgUtils.moveToFailedCache(msgId);
    	    		}
    	    		break;
    			default:
    				break;
    			}
    			// unZipFile resolves the destination file name from attch_msg against the receive
    			// directory. It returns null when neither name form exists, which parseDataFile
    			// turns into -2.
    			DestsourceInfo dif = JsonHelper.fromJson(json, DestsourceInfo.class);
                File file = unZipFile(dif.getDestFileName(), isZip);
    	    	//默认使用批量处理
    			int n = parseDataFile(msgId, queryBatchTime, file, dif, true, propId, subId, jsonMap,cascadeType);
    	    	// On -2 the message is cleared and the pass stops, leaving any other fetched rows
    	    	// for the next call. On 0 the message is recorded for ordering, logged to
    	    	// monitoring and its size removed from receive accounting. On -1 the message stays
    	    	// cached.
    	    	if(n == -2) {
    	    		clearMsg(msgId);
    	    		return ;
    	    	} else if (n == 0){
    	    		DbMsgLoopContext.cacheOrderly(propId,orderly);
    	    		addDataMonitorLog(propId, subId, jsonMap);
                    ProcessReceiveProxy receiveMeta = ProcessMetaManager.getReceiveMeta(propId, subId);
                    if (receiveMeta != null) {
                        receiveMeta.removeFileSize(fileSize);
                    }
    	    	}
    		}
		} catch (Throwable th) {
			logger.error("error : ",th);
		} finally {
			// This runs on every exit, including the early return, so the claim on this
			// propId/destId/msgType/subId key is always released.
			realeseMap(propId, destId, msgType, subId);
		}
	}
    
	
	/**
	 * First tries the given name. If that is missing, the last four characters are cut off, so
	 * "batch.dat.zip" becomes "batch.dat". A file found under the cut name is unzipped only if its
	 * own name still ends in ".zip". A file found under the original name is unzipped when isZip
	 * is 1 or the name ends in ".zip".
	 */
	private File unZipFile(String fileName,int isZip) {
		File file;
		String filePath="";
		filePath = MngAgent.getSysConfiger().getTlqRcvfileDir() + File.separator + fileName;
		file = new File(filePath);
        boolean isUnzip = true;
		if(!file.exists()) {
            String logPath = file.getPath();
            String path = file.getPath().substring(0,file.getPath().length()-4);
            file = new File(path);
            if(!file.exists()){
                logger.error("deal data file " + logPath + " is not exist!!!");
                return null;
            }
            isUnzip = false;
        }
		if((isZip == 1&&isUnzip)||file.getName().toLowerCase().endsWith(".zip")){
			file = ZipUtil.unZipFile(file,true);
		} 
		return file;
	}

	/**
	 * Returns -2 for a null or unreadable file. Returns -1 when the row-by-row load reports an
	 * error or all rows are blocked. Returns 0 after a batch load, or after a row-by-row load even
	 * when some rows failed.
	 */
	private int parseDataFile(Long msgId,Long queryBatchTime,File file,DestsourceInfo dif,boolean orderly,String propId,String subId,Map<String, Object> jsonMap,String cascadeType) {
        long stime = System.currentTimeMillis();
        if (file == null ) {
        	logger.error("file not exist.");
        	return -2;
        }
        if(!file.canRead()) {
        	logger.error("file cann't read.");
        	return -2;
        }
        String fileName = file.getPath();
        DBDataBatchSink tbc = new DBDataBatchSink(dif, file);
        tbc.fileData2DBWithBatch();
        // After a clean batch load, the cache row is cleared and the counts are stored in jsonMap
        // for the caller's monitor log.
        if(tbc.getError() == null) {
        	boolean cleared = tbc.clear();
        	clearMsg(msgId);
        	jsonMap.put("insertNum", tbc.getInsertSop());
        	jsonMap.put("updateNum", tbc.getUpdateSop());
        	jsonMap.put("deleteNum", tbc.getDeletSop());
        	logger.info("Batch deal data file [{}] from process:[{}],totle row size[{}],use time[{}]ms ,delete file[{}].",fileName,propId,tbc.getTotal(),(System.currentTimeMillis()-stime),cleared);
        	return 0;
        }
    	// The batch failed as a whole, so the same file is replayed one row at a time. Good rows
    	// still load, and each failing row is collected as a RowDataException.
    	logger.warn(new StringBuilder("Batch process:[").append(propId).append("],file[").append(dif.getDestFileName()).append("] commit fail , cause by :").toString(), tbc.getError());
        tbc = null;
        DBDataSink tsc = new DBDataSink(dif, file);
        tsc.fileData2DBWithRowByRow();
        if (tsc.getError() != null) {
            logger.error(tsc.getError()+"");
            return -1;
        }
        if(tsc.getIsblock()) {
        	logger.error("Single deal file [{}] from process[{}] all failed! data is block! ",fileName,propId);
        	return -1;
        }
        List<String> ids = new ArrayList<>();
        // Each failed row's key info is kept for dealDataFile. Every RowMetaData in it is reported
        // to monitoring, against the sub id if one is set and the process id otherwise, and stored
        // as a DbFailedRow.
        if(tsc.getRowException().size() > 0){//单条处理时才可能出现记录ID为数据库异常的情况
        	for(RowDataException rowData:tsc.getRowException()) {
        		ids.add(rowData.getPkInfo());
        		String flowId = StringUtils.isEmpty(dif.getSubId())?dif.getPropId():dif.getSubId();
        		String monitorType = StringUtils.isEmpty(dif.getSubId())?MoniObjects.DBFLOW.getValue():MoniObjects.DBSUB.getValue();
        		String errorMsg = "数据加载错误";
        		for (RowMetaData data : rowData.getList()) {
        			MngAgentUtils.flowParseMonitor(dif.getDetail().getTname(), data.getDestName(), errorMsg, data.getErrorInfo(), rowData.getPkInfo(), file.getName(), flowId, monitorType, dif.getMngNodeId());
        			DbFailedRow dbRow = new DbFailedRow(msgId, propId, subId, rowData.getPkInfo(), 0, data, queryBatchTime,data.getDestName());
        			DbCacheMsgUtils.insertDbFailedRow(dbRow);
        		}
        	}
        }
        dealDataFile(file, msgId, propId, ids, tsc, jsonMap);
        int sucess = tsc.getInsertSop()+tsc.getUpdateSop()+tsc.getDeletSop();
        logger.info("Single deal data file[{}] from process[{}],totle row size[{}],sucess row size[{}],use time[{}]ms",fileName,propId,tsc.getTotal(),sucess,(System.currentTimeMillis()-stime));
        return 0;
    }
    /**
     * 转存或删除含错误记录的数据文件
     */
    private void dealDataFile(File file,Long msgId,String propId,List<String> ids,DBDataSink tsc,Map<String, Object> jsonMap) {
        try {
        	boolean renamed = false;
            if (ids != null&&ids.size() > 0) {
                if (MngAgent.getSysConfiger().getFailedFileCache().equals("1")){
                	 if(file!=null&&file.exists()){
                		 String path = FtpFileUtils.ERRORFILEPATH+propId+"/";
                    	 FtpFileUtils.mkdir(path);
                		 renamed = FtpFileUtils.reNameFile(file,path,file.getName(),propId);
                	 }
                }  
                cacheMsg(msgId, JsonHelper.toJson(ids));
            }
           if(!renamed) {
        	   tsc.clear();
           }
            jsonMap.put("insertNum", tsc.getInsertSop());
            jsonMap.put("updateNum", tsc.getUpdateSop());
            jsonMap.put("deleteNum", tsc.getDeletSop());
            clearMsg(msgId);
        }catch(Exception e) {
            logger.error("deal error data file failed : ",e);
        }
    }

    /**
     * Builds a DataMonitorLog from the query row plus the insert/update/delete counts that
     * parseDataFile or dealDataFile stored in the same map. Missing values default to zero or
     * empty.
     */
    public void addDataMonitorLog(String propId,String subId, Map<String, Object> jsonMap) {
        int dataNum = jsonMap.get("data_num")==null ? 0:(int)jsonMap.get("data_num");
        int tpm = jsonMap.get("tpm")==null ? 0:(int)jsonMap.get("tpm");
        long queryBatchTime = jsonMap.get("queryBatchTime")==null ? 0L:(long)jsonMap.get("queryBatchTime");
        long subBatchTime = jsonMap.get("subBatchTime")==null ? 0L:(long)jsonMap.get("subBatchTime");
        long fileSize = jsonMap.get("file_size")==null ? 0:(long)jsonMap.get("file_size");
        String dataFile = jsonMap.get("data_file_name")==null ? "":(String)jsonMap.get("data_file_name");
        String attchMsg = jsonMap.get("attch_msg")==null ? "":(String)jsonMap.get("attch_msg");
        DestsourceInfo dif = JsonHelper.fromJson(attchMsg, DestsourceInfo.class);

        int insertNum = jsonMap.get("insertNum")==null ? 0:(int)jsonMap.get("insertNum");
        int updateNum = jsonMap.get("updateNum")==null ? 0:(int)jsonMap.get("updateNum");
        int deleteNum = jsonMap.get("deleteNum")==null ? 0:(int)jsonMap.get("deleteNum");
        String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
        DataMonitorLog dml = new DataMonitorLog();
        // The local node code must be at least 15 characters long, or substring throws here. No
        // log is written when the local node is absent from the route tree.
        dml.setDbid(StringUtil.getRandomTableId(localNodeId.substring(0, 15)));
        dml.setPropId(propId);
        dml.setSubId(subId);
        dml.setQueryBatchTime(queryBatchTime);
        dml.setSubBatchTime(subBatchTime);
        dml.setOperationType("destsource");
        dml.setOperationTime(new Date());
        ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
        RouteNode localNode = tree.findById(localNodeId);
        if(localNode == null ) {
            logger.error("当前节点不存在！！！");
            return ;
        }
        dml.setOpertionNodeId(localNodeId);
        dml.setPacketName(dataFile);
        dml.setPacketSize(fileSize);
        dml.setPacketNum(dataNum);
        dml.setMngNodeId(dif.getMngNodeId());
        dml.setSendFlag(0);
        // The summary flag is 0 for an "M" type local node and 1 for any other type.
        if("M".equals(localNode.nodeInfo.type)){
            dml.setSummerFlag(0);
        } else {
        	dml.setSummerFlag(1);
        }
        dml.setInsertNum(insertNum);
        dml.setUpdateNum(updateNum);
        dml.setDeleteNum(deleteNum);
    	dml.setCreateTime(new Date());
    	dml.setToNodeId(dif.getMngNodeId());
    	MngAgentUtils.addDataMonitor(dml, tpm, true);
    }
}
