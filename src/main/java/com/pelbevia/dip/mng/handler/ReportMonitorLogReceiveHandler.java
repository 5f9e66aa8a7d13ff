/*
 * Receives monitoring log batches reported by a lower management node and stores them in the local
 * database. handMsg parses the data-log and file-log lists from JSON request properties. It uses
 * the route tree and MoniDataReportUtil to decide whether these logs should later go to an upper
 * node, then hands the lists, target node and flags to handerReceiveData. That method stamps the
 * flags on each log and calls executeReportMonitorLogReceive, which writes the data logs and then
 * the file logs. Each list is written as one batch in one transaction, skipping any dbid already
 * in the live or history table.
 */
package com.pelbevia.dip.mng.handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.dip.beans.DataMonitorLog;
import com.pelbevia.dip.beans.FileMonitorLog;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.report.MoniDataReportUtil;
import com.pelbevia.dip.report.ReportResult;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监控日志上级接收处理类。
 */
public class ReportMonitorLogReceiveHandler implements IAgentHandler {
	private static Logger logger = LoggerFactory.getLogger(ReportMonitorLogReceiveHandler.class);

	@Override
	public String getHandlerCode() {
		return "monitor_log_report_flag";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			ManagerRouteTree managerRouteTree = RouteTreeConext.getInstance().getManagerRouteTree();
			// The local node is needed to see whether it has a parent; without it nothing is
			// parsed or stored.
			RouteNode localNode = managerRouteTree.findById(MngAgent.getSysConfiger().getLocalNodeCode());
			if (localNode == null) {
				resp.setResponseCode(-1);
				resp.setResposneContent("can not find logicNode : [" + MngAgent.getSysConfiger().getLocalNodeCode() + "]");
				return resp;

			} else {
				String mngNodeId = (String) request.getProperties().get("mngNodeId");		//发送信息的mng节点
			    String dataMonitorLogsJson = (String) request.getProperties().get("dbLogList");				//数据日志
				String fileMonitorLogsJson = (String) request.getProperties().get("fileLogList");			//文件日志
				List<DataMonitorLog> dataMonitorLogs = null;
				// A missing or empty property leaves its list null, which every later step treats
				// as nothing to store. Gson builds the bean list from the TypeToken's generic
				// type.
				if(dataMonitorLogsJson != null && !"".equals(dataMonitorLogsJson)){
					//对数据集合进行json到对象的列表转换
					dataMonitorLogs = new Gson().fromJson(dataMonitorLogsJson, new TypeToken<List<DataMonitorLog>>(){}.getType());
				}
				List<FileMonitorLog> fileMonitorLogs = null;
				if(fileMonitorLogsJson != null && !"".equals(fileMonitorLogsJson)){
					//对文件集合进行json到对象列表的转换
					fileMonitorLogs = new Gson().fromJson(fileMonitorLogsJson, new TypeToken<List<FileMonitorLog>>(){}.getType());
				}
				
				// sendFlag 0 leaves the logs to be reported upward, while 1 marks them as already
				// reported. summerFlag is 0 on every path.
				int sendFlag = 0;
				int summerFlag = 0;					//初始化为未汇总数据
				String toNodeId = "";
				// A node with no parent id has nowhere to forward, so no target node is set and
				// the logs are marked as reported.
				if (StringUtils.isEmpty(localNode.nodeInfo.parentId)) {
					sendFlag = 1;					//无上级节点，标记为已上报
					summerFlag = 0;
				} else {
					// dealWithMoniData uses the request's toNode, the sending management node and
					// the local node to decide whether an upper node can take the data, and which
					// node that is.
					ReportResult rpr = MoniDataReportUtil.dealWithMoniData(request.getToNode(), mngNodeId, localNode);
					if (rpr.isReport()) {
						// 上级节点可以接收数据
						sendFlag = 0;
						summerFlag = 0;
						toNodeId = rpr.getToNodeId();
					} else {
						// 上级节点不能接受数据
						sendFlag = 1;
						summerFlag = 0;
						// When no upper node can take the data, the logs keep the request's own
						// toNode as target but are marked as reported.
						toNodeId = request.getToNode();
					}
				}
                //组装完成执行上报
				handerReceiveData(dataMonitorLogs, fileMonitorLogs, toNodeId, sendFlag, summerFlag);
				// This reply is set only after both lists are stored. A parse or database failure
				// throws, and the catch below returns code -1 with the exception message.
				resp.setResposneContent("response 200 ok");
			}
		} catch (Exception e) {
			logger.error("monitor log receive error:", e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
		}
		return resp;
	}
	/************
	 * 处理已收数据
	 * 1.设置log目标节点toNodeId
	 * 2.设置log结果是否上报sendflag
	 * 3.设置log数据是否汇总summerflag
	 * 4.执行入库
	 ************/
	public void handerReceiveData(List<DataMonitorLog> dataMonitorLogs,
			List<FileMonitorLog> fileMonitorLogs,
			String toNodeId,
			int sendFlag,
			int summerFlag) throws Exception{
		// Flags are set on the parsed beans in place. toNodeId is overwritten only when non-empty,
		// so at a top node each log keeps whatever toNodeId its JSON carried.
		if (dataMonitorLogs != null && dataMonitorLogs.size() > 0) {
			//对数据日志进行设置是否上报，上报id，汇总
			for (DataMonitorLog dml : dataMonitorLogs) {
				dml.setSendFlag(sendFlag);
				dml.setSummerFlag(summerFlag);
				if (StringUtils.isNotEmpty(toNodeId)) {
					dml.setToNodeId(toNodeId);
				}
			}
		}
		if (fileMonitorLogs != null && fileMonitorLogs.size() > 0) {
			//对文件日志进行设置是否上报，上报id，汇总
			for (FileMonitorLog fml : fileMonitorLogs) {
				fml.setSendFlag(sendFlag);
				fml.setSummerFlag(summerFlag);
				if (StringUtils.isNotEmpty(toNodeId)) {
					fml.setToNodeId(toNodeId);
				}
			}
		}
		executeReportMonitorLogReceive(dataMonitorLogs, fileMonitorLogs);		
	}
	/***********
	 * 执行入库   {写入DB,计算时间}
	 * 1.写入数据日志
	 * 2.写入文件日志
	 * 3.记录耗时
	 ************/
	private void executeReportMonitorLogReceive(List<DataMonitorLog> dataMonitorLogs, List<FileMonitorLog> fileMonitorLogs) throws Exception {
		// Each insert is timed separately. A size stays 0 when its list is null or empty and no
		// insert runs for it.
		long startTime = System.currentTimeMillis();
		int size = 0;
		if (dataMonitorLogs != null && dataMonitorLogs.size() > 0) {
			dataInToDB(dataMonitorLogs);
			size = dataMonitorLogs.size();
		}
		long dataEndTime = System.currentTimeMillis();
		logger.debug("data monitor intodb use time:[{}]ms, size[{}]", (dataEndTime - startTime), size);

		int fsize = 0;
		if (fileMonitorLogs != null && fileMonitorLogs.size() > 0) {
			fileInToDB(fileMonitorLogs);
			fsize = fileMonitorLogs.size();
		}
		long fileEndTime = System.currentTimeMillis();
		logger.debug("file monitor intodb use time:[{}]ms, size[{}]", (fileEndTime - dataEndTime), fsize);
	}
	/* 数据日志入库，已存在的dbid不重复写入 */
	private void dataInToDB(List<DataMonitorLog> dataMonitorLogs) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("insert into data_monitor_log (");
		sb.append(" dbid,");
		sb.append(" propid,");
		sb.append(" subid,");
		sb.append(" queryBatchTime,");
		sb.append(" subBatchTime,");
		sb.append(" operationType,");
		sb.append(" operationTime,");
		sb.append(" operatioNodeId,");
		sb.append(" packetName,");
		sb.append(" packetSize,");
		sb.append(" packetNum,");
		sb.append(" insertNum,");
		sb.append(" updateNum,");
		sb.append(" deleteNum,");
		sb.append(" mngNodeId,");
		sb.append(" sendFlag,");
		sb.append(" summerFlag,");
		sb.append(" createTime,");
		sb.append(" toNodeId) ");
		// The 19 value placeholders match the 19 columns, and parameters 20 and 21 repeat the dbid
		// for the two not-exists checks. Selecting from dual lets the insert carry a where clause,
		// so a log whose dbid is already in data_monitor_log or data_monitor_log_his inserts zero
		// rows instead of a duplicate.
		sb.append(" select ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? from dual ");
		sb.append(" where not exists(select dbid from data_monitor_log where dbid = ? ) and not exists(select dbid from data_monitor_log_his where dbid = ? )");
		Connection conn = null;
		PreparedStatement pst = null;
		
		try {
			conn = SystemJdbcTemplate.getConnfromPool();
			// Auto-commit is off so the whole batch commits once. It is switched back on before
			// the connection is released in the finally block.
			conn.setAutoCommit(false);
			pst = conn.prepareStatement(sb.toString());
			
			for (DataMonitorLog dml : dataMonitorLogs) {
				pst.setObject(1, dml.getDbid());
				pst.setObject(2, dml.getPropId());
				pst.setObject(3, dml.getSubId());
				pst.setObject(4, dml.getQueryBatchTime());
				pst.setObject(5, dml.getSubBatchTime());
				pst.setObject(6, dml.getOperationType());
				pst.setObject(7, dml.getOperationTime());
				pst.setObject(8, dml.getOpertionNodeId());
				pst.setObject(9, dml.getPacketName());
				pst.setObject(10, dml.getPacketSize());
				pst.setObject(11, dml.getPacketNum());
				pst.setObject(12, dml.getInsertNum());
				pst.setObject(13, dml.getUpdateNum());
				pst.setObject(14, dml.getDeleteNum());
				pst.setObject(15, dml.getMngNodeId());
				pst.setObject(16, dml.getSendFlag());
				pst.setObject(17, dml.getSummerFlag());
				// createTime is the time this node stores the row, not a value from the reporting
				// node.
				pst.setObject(18, new Date());
				pst.setObject(19, dml.getToNodeId());
				pst.setObject(20, dml.getDbid());
				pst.setObject(21, dml.getDbid());
				pst.addBatch();
			}
			pst.executeBatch();
			conn.commit();
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			// SQL errors are logged and rethrown so handMsg can report the failure. The finally
			// block releases the statement and connection on every path.
			logger.error("data monitoe InToDB error:", e);
			throw e;
		} finally {
			SystemJdbcTemplate.releaseConnection(pst, null, conn);
		}
	}
	
	private void fileInToDB(List<FileMonitorLog> fileMonitorLogs) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("insert into run_moni_file_log (");
		sb.append(" dbid,");
		sb.append(" msgid,");
		sb.append(" propid,");
		sb.append(" queryBatchTime,");
		sb.append(" subBatchTIme,");
		sb.append(" optime,");
		sb.append(" msg_type,");
		sb.append(" file_name,");
		sb.append(" file_uuid,");
		sb.append(" file_size,");
		sb.append(" nodeId,");
		sb.append(" send_flag,");
		sb.append(" summer_flag,");
		sb.append(" mng_node_id,");
		sb.append(" createTime,");
		sb.append(" toNodeId,");
		sb.append(" destNodeId,");
		sb.append(" srcNodeId)");
		// As for data logs: 18 placeholders match the 18 columns, and parameters 19 and 20 feed
		// the dbid to the checks against run_moni_file_log and run_moni_file_log_his.
		sb.append(" select ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? from dual ");
		sb.append(" where not exists(select dbid from run_moni_file_log where dbid = ? ) and not exists(select dbid from run_moni_file_log_his where dbid = ? )");
		Connection conn = null;
		PreparedStatement pst = null;
		
		try {
			conn = SystemJdbcTemplate.getConnfromPool();
			conn.setAutoCommit(false);
			pst = conn.prepareStatement(sb.toString());
			
			for (FileMonitorLog fml : fileMonitorLogs) {
				pst.setObject(1, fml.getDbid());
				pst.setObject(2, fml.getMsgId());
				pst.setObject(3, fml.getPropId());
				pst.setObject(4, fml.getQueryBatchTime());
				pst.setObject(5, fml.getSubBatchTime());
				// optime comes before msg_type in the column list, so operation time is bound
				// before operation type here, the reverse of the data-log order.
				pst.setObject(6, fml.getOperationTime());
				pst.setObject(7, fml.getOperationType());
				// Columns are not filled from same-named getters. file_name takes the real file
				// name, file_uuid the packet name, file_size the packet size and nodeId the
				// operation node id.
				pst.setObject(8, fml.getFileRealName());
				pst.setObject(9, fml.getPacketName());
				pst.setObject(10, fml.getPacketSize());
				pst.setObject(11, fml.getOpertionNodeId());
				pst.setObject(12, fml.getSendFlag());
				pst.setObject(13, fml.getSummerFlag());
				pst.setObject(14, fml.getMngNodeId());
				pst.setObject(15, new Date());
				pst.setObject(16, fml.getToNodeId());
				pst.setObject(17, fml.getDestNodeId());
				pst.setObject(18, fml.getSrcNodeId());
				pst.setObject(19, fml.getDbid());
				pst.setObject(20, fml.getDbid());
				pst.addBatch();
			}
			pst.executeBatch();
			conn.commit();
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			logger.error("data monitoe InToDB error:", e);
			throw e;
		} finally {
			SystemJdbcTemplate.releaseConnection(pst, null, conn);
		}
	}

}
