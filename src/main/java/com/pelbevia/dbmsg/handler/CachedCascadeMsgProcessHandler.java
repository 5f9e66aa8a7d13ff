/*
 * Sends cached cascade messages upward to the managing node and records each one that is sent.
 * handMsgOrderly reads up to five pending rows from msg_cache for one process, destination and
 * message type. For each row it parses the attached JSON into a FileMsg, fills an ExchangeData
 * payload as either a data packet or a plain file, and hands it to MessageSender. Only after the
 * inherited clearMsg succeeds does it write a data or file monitor log and reduce the process's
 * tracked received size. The inherited realeseMap runs on every exit path, so each handled call
 * ends by releasing its key.
 */
package com.pelbevia.dbmsg.handler;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.DataMonitorLog;
import com.pelbevia.dip.beans.FileMonitorLog;
import com.pelbevia.dip.cascade.MessageSender;
import com.pelbevia.dip.cascade.dao.CascadeDAO;
import com.pelbevia.dip.cascade.dao.DownCascadeDAOImpl;
import com.pelbevia.dip.cascade.message.PubDataDownMessage;
import com.pelbevia.dip.cascade.model.ControlData;
import com.pelbevia.dip.cascade.model.ExchangeData;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理上送数据消息 上送文件消息
 * 
 *
 */
public class CachedCascadeMsgProcessHandler extends AbstractCachedMsgHandler {

	private static final Logger logger = LoggerFactory
			.getLogger(CachedCascadeMsgProcessHandler.class);

	@Override
	public String getHandlerType() {
		return "cascade";
	}

	/**
	 * Passes every call straight to the ordered path, with no work of its own.
	 */
	@Override
	public void handMsg(String propId, String destId, String msgType,
			String subId, String cascadeType) {
		handMsgOrderly(propId, destId, msgType, subId, cascadeType);
	}

	/**
	 * 按照消息顺序处理
	 * 
	 * @param msgType
	 *            消息类型
	 */
	private void handMsgOrderly(String propId, String destId, String msgType,
			String subId, String cascadeType) {
		try {

			// Only rows with msg_state=1 that match the exact process, destination node and
			// message type are read.
			String sql = "select msgid,attch_msg,seq,tpm"
					+ ",queryBatchTime,subBatchTime,isZip,data_num,file_size,data_file_name,data_type"
					+ " from msg_cache where "
					+ "propid=? and dest_node_id=? and msg_type=? and msg_state=1";
			Object[] object = { propId, destId, msgType };
			// An empty subId adds no sub_id filter, so rows of every subscription match. The
			// parameter array is rebuilt here so it keeps one value per placeholder.
			if (!StringUtil.isEmptyStr(subId)) {
				sql += " and sub_id=?";
				object = new Object[] { propId, destId, msgType, subId };
			}

			// Sorting by queryBatchTime then seq, with a limit of 5, means one call handles at
			// most five messages, oldest batch first. Any further rows are left for a later call.
			sql += " order by queryBatchTime,seq asc limit " + 5;

			List<Map<String, Object>> list = SystemJdbcTemplate.findList(sql,
					object);
			Iterator<Map<String, Object>> it = list.iterator();
			while (it.hasNext()) {
				Map<String, Object> jsonMap = it.next();
				it.remove();
				// A null column becomes 0. A non-null value is cast to Long or Integer, so a value
				// of another type throws and ends the whole batch in the outer catch.
				long msgId = jsonMap.get("msgid") == null ? 0 : (Long) jsonMap
						.get("msgid");

				int isZip = jsonMap.get("isZip") == null ? 0 : (Integer) jsonMap
						.get("isZip");
				long fileSize = jsonMap.get("file_size") == null ? 0l : (Long)jsonMap.get("file_size");
				// 上送文件数据内容JSON格式
				String attch = jsonMap.get("attch_msg") == null ? "" : (String) jsonMap.get("attch_msg");
				int dataType = jsonMap.get("data_type") == null ? 0 : (Integer) jsonMap.get("data_type");
				int dataNum = jsonMap.get("data_num") == null ? 0 : (Integer) jsonMap.get("data_num");
				// A null data_file_name is appended as the text "null" by string concatenation.
				String srcPath = MngAgent.getSysConfiger().getTlqRcvfileDir()
						+ File.separator + (String) jsonMap.get("data_file_name");
				//分布式数据上送
				FileMsg fm = JsonHelper.fromJson(attch, FileMsg.class);
				Map<String, Object> casecadeData = fm.getCascadeData();
				// data_type 0 is sent as a data packet that keeps isZip, type 0 and the record
				// count. Any other value, for example 2, is sent as a file with compress 0, type
				// forced to 1 and its original name.
				if(dataType == 0){
					PubDataDownMessage<ExchangeData> msg = new PubDataDownMessage<ExchangeData>();
					ExchangeData data = new ExchangeData();
					data.setCompress(isZip);
					
					CascadeDAO downDAO = new DownCascadeDAOImpl();
					//本节点对接的管理节点id
					ControlData cdata = downDAO.getDownControlDataByPubId(propId);
					// With no control data this return leaves the method and skips the remaining
					// fetched rows. The finally block still runs.
					if(cdata == null){
						return;
					}
					data.setMngId(cdata.getId());
					data.setFileSize(fileSize);
					data.setType(dataType);
					data.setDataCount(dataNum);
					data.setTargetCode((String)casecadeData.get("subOrgCode"));
					data.setFilePath(srcPath);
					msg.setPayload(data);
					MessageSender.getInstance().sendMessage(msg);
					// The monitor log and the size decrement both happen only when clearMsg
					// returns true.
					if(clearMsg(msgId)){
						addDataMonitorLog(propId, subId, jsonMap);
						ProcessReceiveProxy proxy = ProcessMetaManager.getReceiveMeta(
								propId, subId);
						// Reduces the receive proxy's tracked size by the same file_size that was
						// sent.
						proxy.removeFileSize(fileSize);
						logger.debug("deal cascade file msg sucess, processId:" + propId);
					}
					
				}else{
					PubDataDownMessage<ExchangeData> msg = new PubDataDownMessage<ExchangeData>();
					ExchangeData data = new ExchangeData();
					data.setCompress(0);
					
					CascadeDAO downDAO = new DownCascadeDAOImpl();
					//本节点对接的管理节点id
					ControlData cdata = downDAO.getDownControlDataByPubId(propId);
					if(cdata == null){
						return;
					}
					data.setMngId(cdata.getId());
					data.setFileSize(fileSize);
					data.setTargetCode((String)casecadeData.get("subOrgCode"));
					data.setType(1);
					// The raw name bytes are decoded with the system codec to recover the original
					// file name.
					String realName = new String(fm.getNameBytes(), DxpContext.getSystemCodec());
					data.setOriginFileName(realName);
					data.setFilePath(srcPath);
					msg.setPayload(data);
					MessageSender.getInstance().sendMessage(msg);
					if(clearMsg(msgId)){
						addFileMonitorLog(propId, msgId, jsonMap);
						
						ProcessReceiveProxy proxy = ProcessMetaManager.getReceiveMeta(
								propId, subId);
						proxy.removeFileSize(fileSize);
						logger.debug("deal cascade file msg sucess, processId:" + propId);
					}
				}
			}
		} catch (Throwable e) {
			// Any Throwable is logged and stops the rows still left in this batch.
			logger.error("error : ", e);
		} finally {
			// Runs after success, after an early return and after an error alike.
			realeseMap(propId, destId, msgType, subId);
		}
	}
	
	/**
	 * 添加数据包标记
	 * 
	 * @param propId
	 * @param subId
	 * @param jsonMap
	 */
	public void addDataMonitorLog(String propId, String subId,
			Map<String, Object> jsonMap) {

		// Reads the same cached row the send used, with the same null-to-zero defaults.
		int dataNum = jsonMap.get("data_num") == null ? 0
				: (Integer) jsonMap.get("data_num");
		int tpm = jsonMap.get("tpm") == null ? 0 : (Integer) jsonMap.get("tpm");
		long queryBatchTime = jsonMap.get("queryBatchTime") == null ? 0
				: (Long) jsonMap.get("queryBatchTime");
		long subBatchTime = jsonMap.get("subBatchTime") == null ? 0
				: (Long) jsonMap.get("subBatchTime");
		long fileSize = jsonMap.get("file_size") == null ? 0l : (Long)jsonMap.get("file_size");
		String dataFile = jsonMap.get("data_file_name") == null ? "" : (String) jsonMap.get("data_file_name");
		// localNodeId needs at least 15 characters, because the dbid is built from its first 15. A
		// shorter id throws out of this method into the caller's catch.
		String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
		String mngNodeId = MngAgent.getSysConfiger().getMngNodeCode();
		// 封装数据包入库流水
		DataMonitorLog dml = new DataMonitorLog();
		// 入库节点编号15位
		dml.setDbid(StringUtil.getRandomTableId(localNodeId.substring(0, 15)));
		dml.setPropId(propId);
		dml.setSubId(subId);
		dml.setQueryBatchTime(queryBatchTime);
		dml.setSubBatchTime(subBatchTime);
		// 上送管理节点对应操作类型
		dml.setOperationType("destsource");
		dml.setOperationTime(new Date());
		// 本节点信息
		ManagerRouteTree tree = RouteTreeConext.getInstance()
				.getManagerRouteTree();
		RouteNode localNode = tree.findById(localNodeId);
		// If the local node is missing from the route tree, no data log is written. By this point
		// the message has already been cleared.
		if (localNode == null) {
			logger.error("当前节点不存在！！！");
			return;
		}
		dml.setOpertionNodeId(localNodeId);
		dml.setPacketName(dataFile);
		dml.setPacketSize(fileSize);
		// 包内记录数
		dml.setPacketNum(dataNum);
		dml.setMngNodeId(mngNodeId);
		dml.setSendFlag(0);
		// A local node of type "M" gets summer flag 0, and every other type gets 1.
		if ("M".equals(localNode.nodeInfo.type)) {
			dml.setSummerFlag(0);
		} else {
			dml.setSummerFlag(1);
		}
		// 实际入库数
		dml.setInsertNum(dataNum);
		dml.setCreateTime(new Date());
		// 入库节点的去向为管理节点
		dml.setToNodeId(mngNodeId);
		// The row's tpm value goes to the monitor call together with the flag true.
		MngAgentUtils.addDataMonitor(dml, tpm, true);

	}
	
	/**
	 * 添加文件标记
	 * 
	 * @param propId
	 * @param msgId
	 * @param jsonMap
	 */
	public void addFileMonitorLog(String propId, long msgId, Map<String, Object> jsonMap) {

		
		// Unlike addDataMonitorLog, every error here is caught and logged, so a failed file log
		// never reaches handMsgOrderly.
		try {
			String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();

			// 本节点信息
			ManagerRouteTree tree = RouteTreeConext.getInstance()
					.getManagerRouteTree();
			RouteNode localNode = tree.findById(localNodeId);
			String mngNodeId = MngAgent.getSysConfiger().getMngNodeCode();
			if (localNode == null) {
				logger.error("当前节点不存在！！！");
				return;
			}
			
			long queryBatchTime = jsonMap.get("queryBatchTime") == null ? 0
					: (Long) jsonMap.get("queryBatchTime");
			long subBatchTime = jsonMap.get("subBatchTime") == null ? 0
					: (Long) jsonMap.get("subBatchTime");
			long fileSize = jsonMap.get("file_size") == null ? 0l : (Long)jsonMap.get("file_size");
			String dataFile = jsonMap.get("data_file_name") == null ? "" : (String) jsonMap.get("data_file_name");

			// 封装文件入库流水
			FileMonitorLog fml = new FileMonitorLog();
			// The same 15-character prefix rule applies. Here a short id is caught by the catch
			// below.
			fml.setDbid(StringUtil
					.getRandomTableId(localNodeId.substring(0, 15)));
			fml.setMsgId(msgId);
			fml.setPropId(propId);
			fml.setQueryBatchTime(queryBatchTime);
			fml.setSubBatchTime(subBatchTime);
			fml.setOperationTime(new Date());
			fml.setOperationType("tlqfdecode");
			
			//解析消息获取真实文件名
			String json = (String) jsonMap.get("attch_msg");
			FileMsg fm = JsonHelper.fromJson(json, FileMsg.class);
			String realName = new String(fm.getNameBytes(), DxpContext.getSystemCodec());
			fml.setMngNodeId(mngNodeId);
			fml.setFileRealName(realName);
			fml.setPacketName(dataFile);
			fml.setPacketSize(fileSize);
			// Each file counts as one packet.
			fml.setPacketNum(1L);
			fml.setOpertionNodeId(localNodeId);
			// Same node-type rule as the data log: "M" gives 0, and any other type gives 1.
			if ("M".equals(localNode.nodeInfo.type)) {
				fml.setSummerFlag(0);
			} else {
				fml.setSummerFlag(1);
			}
			fml.setSendFlag(0);
			fml.setCreateTime(new Date());
			fml.setToNodeId(mngNodeId);
			// 设置源和目的节点
			
			fml.setSrcNodeId(fm.getResNodeId());
			fml.setDestNodeId(fm.getDestNodeId());
			MngAgentUtils.addFileMonitor(fml);
		} catch (Exception e) {
			logger.error("add file monitor error:", e);
		}

	}

	/**
	 * Standalone entry point that parses a fixed JSON sample into FileMsg, reads its cascadeData
	 * map and prints the object. Nothing in the handler calls it.
	 */
	public static void main(String[] args) {
		String json = "{\"destFileName\":\"b85608de0b8741049436b470a6bae43f89784db72fe543c79d5583d28e60caee0a0c36ef0056482db7aa6426bb8baa79.dat.zip\",\"propId\":\"R_a58b585f51a649ec80ef8cc05087e1e0\",\"subId\":\"f67b90112c2d4599b3d75b448f4b30dc\",\"detail\":{\"pcId\":\"533b033005e245f7922e83d1f5447c3f\",\"pseq\":1,\"tpm\":-1,\"dnum\":4,\"tname\":\"testtable1\"},\"resNodeId\":\"L_168_1_37_34_77570ab6ce284b9c9df3547a51a4da7a\",\"mngNodeId\":\"L_168_1_37_35_3c1af25e9b684420b15e1bad59ec22fd\",\"cascadeType\":\"cascade\",\"cascadeData\":{\"subOrgCode\":\"a1a0059b-9388-487f-b503-50248bdb4eda\",\"dxpCascade\":1.0,\"domainId\":\"0\"}}";
		FileMsg fm = JsonHelper.fromJson(json, FileMsg.class);
		String dxpCascade = (String) fm.getCascadeData().get("dxpCascade");
		
		System.out.println(fm);
	}
}
