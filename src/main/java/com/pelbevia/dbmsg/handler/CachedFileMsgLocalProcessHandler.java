/*
 * Processes cached file-transfer messages from msg_cache by handing each row's FileMsg and
 * received data file to the "tlqfdecode" bean. handMsg reads up to five rows in msgid order and
 * decodes each row in its own try block. Only after clearMsg succeeds does it delete the received
 * file, write a file monitor entry through addFileMonitorLog and subtract the file size from
 * receive accounting. realeseMap releases the key after every pass.
 */
package com.pelbevia.dbmsg.handler;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.FileMonitorLog;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.protocol.TlqFileDecodeProtocolHandler;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.receive.ProcessReceiveProxy;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.MngAgentUtils;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedFileMsgLocalProcessHandler extends AbstractCachedMsgHandler {
	private static final Logger logger = LoggerFactory.getLogger(CachedFileMsgLocalProcessHandler.class);

	@Override
	public String getHandlerType() {
		return "tlqfdecode";
	}

	@Override
	public void handMsg(String propId, String destId, String msgType, String subId, String cascadeType) {
		try {
    		// No msg_state filter is applied here, so every cached row for the key qualifies,
    		// oldest msgid first.
    		String sql = "select msgid,queryBatchTime,subBatchTime,attch_msg,data_file_name,file_size,dest_node_id from msg_cache where propid=? and dest_node_id=? and msg_type=? ";
            Object[] object = new Object[] {propId,destId,msgType};
    		if(!StringUtil.isEmptyStr(subId)) {
    			sql+=" and sub_id=?";
    			object = new Object[] {propId,destId,msgType,subId};
    		}
    		sql+=" order by msgid asc limit 5";
			List<Map<String, Object>> list = SystemJdbcTemplate.findList(sql, object);
			for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext();) {
				Map<String, Object> jsonMap = it.next();
				it.remove();
	            // msgid and attch_msg are cast without null checks. A failure for one row is logged,
	            // the row is moved to msg_failed_cache when its msgid is known, and the remaining
	            // rows continue.
	            Long msgId = null;
	            try {
	            msgId = (Long) jsonMap.get("msgid");
	            // The source path is the receive directory joined with data_file_name.
	            String srcPath = MngAgent.getSysConfiger().getTlqRcvfileDir() + File.separator+ (String)jsonMap.get("data_file_name");
	            String json = (String) jsonMap.get("attch_msg");
	            FileMsg fm = JsonHelper.fromJson(json, FileMsg.class);
	            Long fileSize = jsonMap.get("file_size")==null?0:(long)jsonMap.get("file_size");
	    		TlqFileDecodeProtocolHandler fhandler = (TlqFileDecodeProtocolHandler)DxpContext.getBean("tlqfdecode");
	    		// The propId carried in the message is replaced with this local instance's propId
	    		// before decoding.
	    		fm.setPropId(propId);//设置本地分实例propId
	    		fhandler.decodeFile(fm,srcPath);
	    		// Cleanup depends on the cache row actually being cleared. If clearMsg returns
	    		// false, the file, monitor entry and size accounting are left as they are.
	    		if(clearMsg(msgId)) {
	    			File f = new File(srcPath);
	    			logger.debug(new StringBuilder("clear msg:").append(msgId).append(" true, file:").append(srcPath).append(" exits:").append(f.exists()).append(" begin delete file...").toString());
	    			if(f!=null&&f.exists()){
	    				boolean bf = FileUtils.deleteQuietly(f);
	    				logger.debug(new StringBuilder("clear msg:").append(msgId).append(" true, file:").append(srcPath).append(" delete=").append(bf).toString());
	    			}
					// propIds starting with "rds_sub" get no file monitor entry.
					if(!propId.startsWith("rds_sub")){
						addFileMonitorLog(propId, msgId, jsonMap);
					}
                    ProcessReceiveProxy receiveMeta = ProcessMetaManager.getReceiveMeta(propId,subId);
                    if (receiveMeta != null) {
                        receiveMeta.removeFileSize(fileSize);
                    }
	    			logger.debug("deal file msg to destPath:[{}],file:[{}], processId:[{}].",fm.getDestPath(),srcPath,propId);
	    		}
	            } catch (Throwable rowTh) {
	            	logger.error(new StringBuilder("deal file msg error, msg:").append(msgId).toString(), rowTh);
	            	if (msgId != null && cacheMsg(msgId, null)) {
	            		clearMsg(msgId);
	            	}
	            }
			}
		}catch (Throwable th) {
			logger.error("error :",th);
		}finally {
			realeseMap(propId, destId, msgType, subId);
		}
	}

	/**
	 * Builds a FileMonitorLog from the row map and its FileMsg. The real file name is decoded from
	 * the message's name bytes using the system charset, and the packet count is fixed at 1. Any
	 * exception, such as a local node code shorter than 15 characters at the substring call, is
	 * logged here and never reaches handMsg, which has already cleared the message.
	 */
	public void addFileMonitorLog(String propId, long msgId, Map<String, Object> jsonMap) {
		try {
             String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
             ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
             RouteNode localNode = tree.findById(localNodeId);
             if(localNode == null ) {
                 logger.error("当前节点不存在！！！");
                 return ;
             }
             long queryBatchTime = jsonMap.get("queryBatchTime") == null ? 0L : (long)jsonMap.get("queryBatchTime");
             long subBatchTime = jsonMap.get("subBatchTime") == null ? 0L : (long)jsonMap.get("subBatchTime");
             long fileSize = jsonMap.get("file_size")==null ? 0:(long)jsonMap.get("file_size");
             String dataFile = jsonMap.get("data_file_name")==null ? "":(String)jsonMap.get("data_file_name");

             FileMonitorLog fml = new FileMonitorLog();
             fml.setDbid(StringUtil.getRandomTableId(localNodeId.substring(0, 15)));
             fml.setMsgId(msgId);
             fml.setPropId(propId);
             fml.setQueryBatchTime(queryBatchTime);
             fml.setSubBatchTime(subBatchTime);
             fml.setOperationTime(new Date());
             fml.setOperationType("tlqfdecode");
			 String json = (String) jsonMap.get("attch_msg");
			 FileMsg fm = JsonHelper.fromJson(json, FileMsg.class);
             String realName = new String(fm.getNameBytes(), DxpContext.getSystemCodec());
             fml.setMngNodeId(fm.getMngNodeId());
             fml.setFileRealName(realName);
             fml.setPacketName(dataFile);
             fml.setPacketSize(fileSize);
             fml.setPacketNum(1L);
             fml.setOpertionNodeId(localNodeId);
             // 0 marks an "M" type local node and 1 any other type.
             if("M".equals(localNode.nodeInfo.type)){
                 fml.setSummerFlag(0);
             } else {
                fml.setSummerFlag(1);
             }
             fml.setSendFlag(0);
             fml.setCreateTime(new Date());
             fml.setToNodeId(fm.getMngNodeId());
             fml.setSrcNodeId(fm.getResNodeId());
             fml.setDestNodeId(fm.getDestNodeId());
             MngAgentUtils.addFileMonitor(fml);
		} catch (Exception e) {
			logger.error("add file monitor error:", e);
		}
	}
}
