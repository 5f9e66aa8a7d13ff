/*
 * Runs as a background loop that periodically reports base data from a management node up to its
 * parent management node. Each pass runs only when the local node is found in the manager route
 * tree with type "M" and has a parent. It reads the configured table list and selects rows updated
 * since the last recorded "centerNode" upload time, limited to the child management domains. It
 * merges overlapping domain tables, builds XML and sends it along the manager route path. The
 * stored upload time moves forward only after a "success" reply.
 */
package com.pelbevia.sysdatasync;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.datasync.model.CommModel;
import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.MessageContext;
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

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 各级管理节点的基础数据上报到父域
 *
 */
public class CenterNodeBaseDataSender extends BaseDataSender implements Runnable {
	private Logger log = LoggerFactory.getLogger(CenterNodeBaseDataSender.class);
	public static final String UPLODE_NODE_TYPE = "centerNode";

	public CenterNodeBaseDataSender() {
	}

	@Override
	public void run() {
		// The configured sync interval is in minutes, so 5 becomes 1000*60*5 = 300000 ms; the
		// leading long cast keeps the multiplication out of int range.
		long sleepTime = (long) 1000 * 60 * MngAgent.getSysConfiger().getSyncDataTime(); // 毫秒为单位
		// A pass runs before the first sleep, and the loop only ends through an interruption
		// during the sleep.
		while (true) {
			execute();
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				log.error("基础数据上报线程sleep异常", e.getMessage());
				e.printStackTrace();
				// Restores the interrupt flag before returning, so code above this runnable can
				// still see that the thread was interrupted.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
	
	/**
	 * 管理节点上报基础数据
	 */
	public void execute() {
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Captured before any query. This value becomes the next lower bound, so rows updated
		// while this pass runs are resent next time rather than missed.
		Date sysDate = new Date();

		log.info("System data synchronization begin......");
		ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
		String selfNodeId = MngAgent.getSysConfiger().getLocalNodeCode();

		try {
			log.debug("Local node id is " + selfNodeId);
			// 判断是否是管理节点，否则退出
			RouteNode selfNode = null;
			// A failed lookup is treated like a missing node, and the pass then does nothing.
			try{
				selfNode = tree.findById(selfNodeId);
			}catch(Exception ex){
				log.debug("Local node is not found!");
			}
			
			if (selfNode != null && selfNode.nodeInfo.type.equals("M")) {
				// 查找父域
				RouteNode parentCenterNode = tree.findParentMngNode(selfNodeId);
				if (parentCenterNode == null) {
					log.debug("Local node [" + selfNodeId + "] no parent center node");
					return;
				}

				// 找到需要同步的表集合
				List<Map<String, String>> tableNameList = DataSyncUtil.getTableNameList(SYNC_ALL_REPORT); 

				// 基础数据上报以最后一次上报时间点为界限，该时间点本身包含在内
				String minTime = DataSyncUtil.getUploadTime(UPLODE_NODE_TYPE);

				// 节点上报所有子管理域的数据
				List<String> childCenterNodeIds = tree.findAllChildCenter(selfNodeId);
				// Quotes each child id for an IN clause; children A and B give " AND mng_node_id
				// in('A','B')".
				String whereMngNodeId = "";
				List<String> nodeIds = new ArrayList<String>();
				for (String nodeId : childCenterNodeIds) {
					nodeIds.add("'" + nodeId + "'");
				}
				
				whereMngNodeId = " AND mng_node_id in(" + StringUtils.join(nodeIds, ",") + ")";
				
				// 上报基础数据时，将所有的管理域数据也同步上报到上级域
				Map<String,List<Map<String, String>>> datasTables = new LinkedHashMap<String,List<Map<String, String>>>();
				Gson gson = new Gson();
				for (Map<String, String> map : tableNameList) {
					String tableName = map.get("tableName");
					// The "ext" JSON of each table entry names that table's update-time column,
					// used below for the incremental filter.
					Map<String,String> extMap = gson.fromJson(map.get("ext"), new TypeToken<Map<String, String>>(){}.getType());
					
					String whereSql = null;
					// A null minTime means no earlier upload is recorded, so no time filter is
					// added and every matching row is selected.
					if (minTime != null) {
						whereSql = " and " + extMap.get("updateTime") + ">='" + minTime + "'";
					}

					Map<String,List<Map<String, String>>> tempMap = DatabaseTableTools.getMapTableDatas(tableName,
							whereSql, whereMngNodeId, SYNC_ALL_REPORT, selfNodeId);
					
					//因逻辑域数据与domainScope模块数据有交叉项，故需要将其合并
					if (tableName.equals("server")) {
						putDatasTables(datasTables, tempMap, "domain_server");
					}else if (tableName.equals("logic_node")) {
						putDatasTables(datasTables, tempMap, "domain_node");
					}else if (tableName.equals("datasource")) {
						putDatasTables(datasTables, tempMap, "domain_datasource");
					}else{
						datasTables.putAll(tempMap);
					}
				}
				
				// 打成XML字符串，并获取父域的路由path
				CommModel node = parentCenterNode.getCommModel(null);
				// minDate stays null when no upload time is recorded, and that null is passed on
				// to getProcessTimeData.
				Date minDate = null;
				if(StringUtils.isNotBlank(minTime)){
					minDate = dateFormater.parse(minTime);
				}
				
				String dataXml = getProcessTimeData(node.getNodeId(), selfNodeId, datasTables, minDate);
				Document doc = XmlBuiderTools.saveXmlDataToFile(dataXml);
				List<String> tableNameListOfData = XmlBuiderTools.readTableNameByXml(doc);
				// Sending happens only when the built XML yields at least one table name;
				// otherwise the upload time is left unchanged.
				if (tableNameListOfData != null && tableNameListOfData.size() > 0) {

					String routeNodePath = null;
					routeNodePath = RouteTreeConext.getInstance()
							.getManagerRouteTree()
							.findManagerRoutePath(selfNodeId, node.getNodeId(), RouteConstants.WHOLENETWORK);

					// 发消息
					MessageContext content = new MessageContext();
					content.addHeader(CommConstants.SELF_NODEID, selfNodeId);
					content.addHeader(CommConstants.DEST_NODEID, node.getNodeId());
					content.addHeader(CommConstants.SERVER_ID, "");
					content.addHeader(CommConstants.ROUTE_PATH, routeNodePath);
					content.addHeader(CommConstants.COMM_MODEL, node);
					content.addHeader(CommConstants.TYPE, CommConstants.ACTION_SEND_XL);
					content.setBody(ByteBuffer.wrap(dataXml.getBytes("UTF-8")));
					
					String syncState = sendXmlData(content);	
					// Only the exact reply "success" advances the stored time. Any other reply
					// keeps the old bound, so the same time window is sent again on the next pass.
					if (syncState.equals("success")) {
						DataSyncUtil.updateSyncUploadConf(UPLODE_NODE_TYPE, dateFormater.format(sysDate));
						
						log.info("Sync sysdata to node[{}] success!",
								node.toString());
					}else{
						log.error("Synchronous node data[{}] failed:"+syncState+"!", node.toString());
					}
				} else {
					log.debug("There is not any data to sync to nodeId[" + node.getNodeId() + "].");
				}
			} else {
				return;
			}
		} catch (Exception e) {
			log.error("Synchronous node data failed!", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 将与domainScope模块有交叉的表数据合并到datasTables中，其余非空表直接放入
	 * @param datasTables 最终汇总的表数据
	 * */
	private void putDatasTables(Map<String,List<Map<String, String>>> datasTables,
			Map<String,List<Map<String, String>>> tempMap, String tableName) {
		// Rows under the given key either start a new list or are appended one by one when an
		// equal map is not already present, so identical rows from several source tables appear
		// once. Any other key is stored only if it has rows, and it replaces an earlier list under
		// that key.
		for (Map.Entry<String, List<Map<String, String>>> entry : tempMap.entrySet()) {
			if (entry.getKey().equals(tableName)) {
				if (datasTables.get(tableName) == null) {
					datasTables.put(entry.getKey(), entry.getValue());
				}else {
					for (Map<String, String> map : entry.getValue()) {
						if (!datasTables.get(tableName).contains(map)) {
							datasTables.get(tableName).add(map);
						}
					}
				}
			}else {
				if (entry.getValue().size() > 0) {
					datasTables.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}
}
