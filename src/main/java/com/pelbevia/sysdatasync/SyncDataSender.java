/*
 * Quartz job that pushes system table rows from this node to its adjacent subnet nodes in the
 * managed route tree. It gathers a CommModel for each reachable child node, adds a sync state
 * record for each, and then reads every configured table into one shared map of table name to
 * rows. For each node it builds an XML payload from that map and the node's last update time,
 * sends it along the route path, and advances the node's recorded time only when the reply is
 * "success". Runs of the job never overlap, because of the DisallowConcurrentExecution annotation.
 */
package com.pelbevia.sysdatasync;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.datasync.model.CommModel;
import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.mng.moni.task.ITask;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteConstants;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.sysdatasync.tools.DatabaseTableTools;
import com.pelbevia.sysdatasync.tools.XmlBuiderTools;
import com.pelbevia.sysdatasync.util.DataSyncUtil;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class SyncDataSender extends BaseDataSender implements ITask, Job {

    private Logger log = LoggerFactory.getLogger(SyncDataSender.class);


    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The scheduler entry point hands the work to the no-argument execute.
        this.execute();

    }

    @Override
    public void execute() {
		// sysDate is taken before any query, so the time stored for a successful node is the
		// moment the run began, not when it ended.
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date sysDate = new Date();
		log.info("System data synchronization begin......");
		ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
		String selfNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
		try {
			List<CommModel> syncNodes = new ArrayList<CommModel> ();
			// 遍历所有路由树节点
			if(tree == null){
				log.warn("ManagerRouteTree is null,retrun.");
				return;
			}
			List<RouteNode> childNodes = tree.findAdjacentNodes(selfNodeId, RouteConstants.SUBNET);
			log.debug("There are {} child nodes under current node[{}].",childNodes.size(),selfNodeId);
			for(RouteNode node: childNodes) {
				// The local node can show up among its own adjacent nodes, so it is dropped by a
				// case-insensitive ID comparison.
				if(node.nodeInfo.selfId.equalsIgnoreCase(selfNodeId))
					continue;// 过滤自身
				try {
					// A node whose CommModel cannot be built is logged and left out, and the run
					// goes on with the other nodes.
					syncNodes.add(node.getCommModel(null));
				} catch (Exception e) {
					log.error("节点连接失败: "+node.nodeInfo.selfId);
					log.error("error:" + e);
				}
			}
			log.debug("System data will sync to {} nodes.",syncNodes.size());
			// 遍历节点，依次发送xml
			if (syncNodes.size() > 0) {
				for (CommModel node : syncNodes) {
					DataSyncUtil.insertSyncState(node.getNodeId());
				}
				// 构建要同步数据的表的数据统一Map
				List<Map<String, String>> tableNameList = DataSyncUtil.getTableNameList(SYNC_ALL_ISSUE);
				// When minTime is null, whereSql stays empty and each table is read in full.
				// Otherwise the clause becomes " and <col>>='<formatted minTime>'", where col is
				// the value stored under "updateTime" in the table's ext JSON.
				Date minTime = DataSyncUtil.getMinTime();
				Map<String, List<Map<String, String>>> datasTables = new LinkedHashMap<String, List<Map<String, String>>>();
				Gson gson = new Gson();
				for (Map<String, String> map : tableNameList) {
					String tableName = map.get("tableName");
					Map<String, String> extMap = gson.fromJson(map.get("ext"), new TypeToken<Map<String, String>>() {
					}.getType());
					String whereSql = "";
					if(minTime != null){
						String dateStr = dateFormater.format(minTime);
						whereSql =new StringBuilder().append(" and ").append(extMap.get("updateTime")).append(">='").append(dateStr).append("'").toString();
					}
					// putAll merges the parent table and any related child tables. A key that
					// repeats replaces the rows stored earlier under that key.
					datasTables.putAll(DatabaseTableTools.getMapTableDatas(tableName, whereSql, null, SYNC_ALL_ISSUE, null));
				}
				// With no rows in any table, the job returns without contacting any node. The
				// state records added above stay in place.
				if (datasTables.size() == 0) {
					return;
				}
				for (CommModel cm : syncNodes) {
					// Each node gets its own payload, built from the shared table map and that
					// node's last recorded update time.
					Date time = DataSyncUtil.getUpdateTimeByNodeId(cm.getNodeId());
					// 获取开始同步时间 至 可同步的数据
					String dataXml = getProcessTimeDataForIssued(cm.getNodeId(), selfNodeId, datasTables, time, cm.getType());
					Document doc = XmlBuiderTools.saveXmlDataToFile(dataXml);
					List<String> tableNameListOfData = XmlBuiderTools.readTableNameByXml(doc);
					// An empty table list in the XML means this node has nothing to receive, so no
					// message is sent to it.
					if (tableNameListOfData != null && tableNameListOfData.size() > 0) {
						// 获取出路由
						String routeNodePath = RouteTreeConext.getInstance().getManagerRouteTree()
								.findManagerRoutePath(selfNodeId, cm.getNodeId(), RouteConstants.SUBNET);
						MessageContext content = new MessageContext();
						content.addHeader(CommConstants.SELF_NODEID, selfNodeId);
						content.addHeader(CommConstants.DEST_NODEID, cm.getNodeId());
						content.addHeader(CommConstants.SERVER_ID, "");
						content.addHeader(CommConstants.ROUTE_PATH, routeNodePath);
						content.addHeader(CommConstants.COMM_MODEL, cm);
						content.addHeader(CommConstants.TYPE, CommConstants.ACTION_SEND_XL);
						// The body carries the same XML string as UTF-8 bytes.
						content.setBody(ByteBuffer.wrap(dataXml.getBytes("UTF-8")));
						// 获取子节点数据同步响应状态
						boolean flag = true;
						String syncState;
						try {
							// If sending throws, the error is logged and the loop moves to the
							// next node, and this node's sync time is not advanced.
							syncState = sendXmlData(content);
						} catch (Exception e) {
							log.error("Synchronous node data[" + cm.toString() + "] failed: ", e);
							continue;
						}
						// Only the exact reply "success" counts as success. Any other reply, null
						// included, leaves the node's recorded time unchanged.
						if ("success".equals(syncState)) {
							log.info("Sync sysdata to node[{}] success!",cm.toString());	
						}else{
							flag = false;
							log.error("Synchronous node data[{}] failed:"+syncState+"!",cm.toString());
						}
						// 更新同步数据结束
						if (flag) {
							DataSyncUtil.updateSyncState(cm.getNodeId(), dateFormater.format(sysDate));
						}
					}else{
						log.debug("There is not any data to sync to nodeId["+cm.getNodeId()+"].");
					}
				}
			}else{
				log.info("No found any dest nodes when sync system data.");	
			}
		} catch (Exception e) {
			// An exception outside the per-node send stops the run for every node not yet handled.
			log.error("error: " ,e);
		}
    }

}
