/*
 * Sends rows of the sync tables from this node to other nodes as an XML document, either on a
 * timer or on request. The timed path, execute, reads changed rows once for all child nodes in the
 * manager route tree. For each node it keeps only rows newer than that node's recorded sync time,
 * builds the XML with getProcessTimeData and sends it. The real-time path, sendDataRealTime,
 * builds the XML from a JSON map of table name to where condition with getProcessRealData. Both
 * pass a MessageContext to sendXmlData, which finds the next hop on the route path and sends to
 * each of its servers.
 */
package com.pelbevia.datasync;

import com.pelbevia.datasync.model.CommModel;
import com.pelbevia.datasync.model.ServerVo;
import com.pelbevia.datasync.model.TableMetadata;
import com.pelbevia.datasync.tools.DatabaseTableTools;
import com.pelbevia.datasync.tools.DatabaseTools;
import com.pelbevia.datasync.tools.XmlBuiderTools;
import com.pelbevia.datasync.util.DataSyncUtil;
import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.api.CommunicationHandler;
import com.pelbevia.dip.mng.moni.task.ITask;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.RouterUtils;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteConstants;
import com.pelbevia.router.message.RouteNode;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This for sync data sender,a timer for sync-data to other servers.
 * Also deal with the real time sync msg context
 * to create the document and sync with other server by the route tree,
 * which including create document according to give params,send xml data to other servers,etc.
 * .
 */
public class SyncDataSender implements ITask,Job{

	private Logger log = LoggerFactory.getLogger(SyncDataSender.class);
	
	/**
	 * Values placed in the SYNC_TYPE header; the receiver only logs this value.
	 */
	private static final String SYNC_TIME = "time";
	private static final String SYNC_REAL = "real-time";

	/**
	 * Implements execute method of ITask.As a timer for synchronizing data to other servers.
	 */
	@Override
	public void execute() {
		// A local instance, so concurrent runs never share a SimpleDateFormat, which is not
		// thread-safe.
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Taken once at the start of the run, so every node that succeeds in this run is recorded
		// with the same time.
		Date sysDate = new Date();
		log.info("System data synchronization begin......");
		try{
			String selfNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
			log.debug("Local node id is "+selfNodeId);
			List<CommModel> syncNodes = new ArrayList<CommModel>();
			ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
			// Without a route tree there is nowhere to send, so the run ends before touching any
			// sync state.
			if(tree == null){
				log.warn("ManagerRouteTree is null,retrun.");
				return;
			}
			// Only nodes adjacent over the subnet relation become targets.
			List<RouteNode> childNodes = tree.findAdjacentNodes(selfNodeId,RouteConstants.SUBNET);
			log.debug("There are {} child nodes under current node[{}].",childNodes.size(),selfNodeId);
			for(RouteNode node:childNodes){
				syncNodes.add(node.getCommModel(null));
			}
			if(log.isDebugEnabled())
				log.debug("System data will sync to {} nodes.",syncNodes.size());
			if(syncNodes != null && syncNodes.size() > 0){
				for(CommModel cm:syncNodes){
					//插入同步状态
					DataSyncUtil.insertSyncState(cm.getNodeId());
				}
				List<String> tableNameList = DataSyncUtil.getTableNameList();
				// A single lower bound for all nodes keeps the read to one query per table; the
				// cut for each node happens later in getProcessTimeData. When there is no minimum
				// time, whereSql stays null.
				Date minTime = DataSyncUtil.getMinTime();
				String whereSql = null;
				if(minTime != null){
					String dateStr = dateFormater.format(minTime);
					// This uses ">=" while the per-node filter uses a strict "after", so a row
					// stamped exactly at a node's time is read here but not sent to that node.
					whereSql = " and update_time>='"+dateStr+"'";
				}
				
				Map<String,List<Map<String,String>>> datasTables = new LinkedHashMap<String,List<Map<String,String>>>();
				for (String tableName : tableNameList) {
					// The LinkedHashMap keeps tables in list order, which is the order in which
					// they appear in each document.
					datasTables.put(tableName, DatabaseTableTools.getMapTableDatas(tableName, whereSql));
				}
				
				ManagerRouteTree mrt = RouteTreeConext.getInstance().getManagerRouteTree();
				//send xml for each node
				for(CommModel cm:syncNodes){
					// A null time means every row read above goes to this node.
					Date time = DataSyncUtil.getUpdateTimeByNodeId(cm.getNodeId());
					String dataXml = getProcessTimeData(selfNodeId, datasTables, time);
					// The document is parsed only to learn whether any table has rows, since
					// tables without rows are left out of the XML.
					Document doc = XmlBuiderTools.saveXmlDataToFile(dataXml);
					List<String> tableNameListOfData = XmlBuiderTools.readTableNameByXml(doc);
					if(tableNameListOfData != null && tableNameListOfData.size() > 0){
						// "subNet" is the same relation used to find the children above.
						String routeNodePath = mrt.findManagerRoutePath(selfNodeId,cm.getNodeId(),"subNet");
						MessageContext content = new MessageContext();
						content.addHeader(CommConstants.DEST_NODEID,cm.getNodeId());
						content.addHeader(CommConstants.ROUTE_PATH,routeNodePath);
						content.addHeader(CommConstants.COMM_MODEL,cm);
						content.addHeader(CommConstants.TYPE,CommConstants.ACTION_SEND);
						content.addHeader(CommConstants.SYNC_TYPE,SYNC_TIME);
						// Encoded as UTF-8, the same charset the receiver decodes with.
						content.setBody(ByteBuffer.wrap(dataXml.getBytes("UTF-8")));
						String syncState;
						try{
							// A send that throws skips only this node; the remaining nodes are
							// still tried, and this node's sync state is not updated.
							syncState = sendXmlData(content);
						}catch(Exception e){
							log.error("Synchronous node data[" + cm.toString() + "] failed: ", e);
							continue;
						}
						// The node's sync time moves forward only on "success"; "failed" or the
						// route-tree message leaves it unchanged.
						if(syncState.equals("success")){
							DataSyncUtil.updateSyncState(cm.getNodeId(), dateFormater.format(sysDate));
							log.info("Sync sysdata to node[{}] success!",cm.toString());
						}else{
							log.error("Synchronous node data[{}] failed:" + syncState + "!", cm.toString());
						}
					}else{
						log.debug("There is not any data to sync to nodeId["+cm.getNodeId()+"].");
					}
				}
			}else{
				log.info("No found any dest nodes when sync system data.");
			}
		}catch(Exception e){
			log.error("error: ", e);
		}
	}
	
	/**
	 * Get the 'will to be synced' data after operate-time.
	 * @param formNodeId	String, current node-code.
	 * @param tableDataList	Map<String,List<Map<String,String>>>, table data.
	 * @param date		Date,the query start time(after this time).
	 * @return String,synced data as xml-string.
	 * @throws Exception
	 */
	private String getProcessTimeData(String formNodeId,
			Map<String, List<Map<String, String>>> tableDataList, Date date)
			throws Exception {
		// Builds a DBInfo document: DBType, nodename, then for each table with rows a table
		// element with the field metadata and one recordcontent per row.
		Document document = DocumentHelper.createDocument();
		String dbType = DatabaseTools.getDBType();
		try {
			document.setXMLEncoding("UTF-8");
			Element root = document.addElement("DBInfo");
			
			Element eDBType = root.addElement("DBType");
			eDBType.addText(dbType);
			Element eNodeId = root.addElement("nodename");
			eNodeId.addText(formNodeId);
			Iterator iter = tableDataList.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String tableName = entry.getKey().toString();
				// The column list is read again for each table; it decides both the field metadata
				// and which values each row carries.
				List<TableMetadata> tableMetadataList = DatabaseTableTools
						.getTableColumns(tableName);
				List<Map<String, String>> tableDataResult = (List<Map<String, String>>) entry
						.getValue();
				List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
				for (Map<String, String> map : tableDataResult) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					// Each row must carry update_time in "yyyy-MM-dd HH:mm:ss". A missing value
					// (NullPointerException) or a malformed one (ParseException) propagates out of
					// the node loop and ends the whole run in the catch of execute.
					Date timeOfData = sdf.parse(map.get("update_time"));
					// Strict comparison: with a node time of 10:00:00, a row stamped 10:00:00 is
					// left out and one stamped 10:00:01 is sent.
					if (date == null || timeOfData.after(date)) {
						Map<String, String> data = new LinkedHashMap<String, String>();
						for (TableMetadata meta : tableMetadataList) {
							// Only columns of the local table are copied, in metadata order.
							data.put(meta.getName(), map.get(meta.getName()));
						}
						datas.add(data);
					}
				}
				// A table with no rows for this node adds no element, so a node with nothing new
				// gets a document without any table elements.
				if (datas != null && datas.size() > 0) {
					Element eTable = root.addElement("table");
					eTable.addElement("name").addText(tableName);
					for (TableMetadata meta : tableMetadataList) {
						Element eMetaData = eTable.addElement("field");
						eMetaData.addElement("name").addText(meta.getName());
						eMetaData.addElement("type").addText(
								meta.getType() + "");
						// getKey() is turned to text with toString, so it must not be null here.
						eMetaData.addElement("key").addText(
								meta.getKey().toString());
						eMetaData.addElement("size").addText(
								meta.getSize() + "");
					}
					for (Map<String, String> data : datas) {
						Element eDatas = eTable.addElement("recordcontent");
						for (TableMetadata meta : tableMetadataList) {
							Element eData = eDatas.addElement("recordvalue");
							eData.addElement("fieldname")
									.addText(meta.getName());
							String fieldvalue = null;
							// A null value is written as the text "null".
							fieldvalue = data.get(meta.getName()) == null ? "null"
									: data.get(meta.getName());
							eData.addElement("value").addText(fieldvalue);
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
		// asXML serialises the whole tree, and its declaration carries the UTF-8 encoding set
		// above.
		return document.asXML();
	}
	
	/**
	 * Get the 'will to be synced' data from the give table-map.
	 * Get the real data in fact,there is no much differences between it and getProcessTimeData method.
	 * @param nodeId			String, current node-code.
	 * @param tableInfo			Map<String, String>,table info, 'key'-> table name, 'value'-> where condition sql.
	 * @return XML-string.
	 * @throws Exception
	 */
	private String getProcessRealData(String nodeId, Map<String, String> tableInfo)
			throws Exception {
		// Uses the same document layout as getProcessTimeData, but reads rows straight from the
		// database with each map value as that table's where condition, and applies no time
		// filter.
		Document document = DocumentHelper.createDocument();
		List<String> tableNameList = new ArrayList<String>();
		// Table order follows the iteration order of the given map.
		Iterator iter = tableInfo.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			tableNameList.add(entry.getKey().toString());
		}
		String dbType = DatabaseTools.getDBType();
		try {
			document.setXMLEncoding("UTF-8");
			Element root = document.addElement("DBInfo");

			Element eDBType = root.addElement("DBType");
			eDBType.addText(dbType);
			Element eNodeId = root.addElement("nodename");
			eNodeId.addText(nodeId);
			for (int i = 0; i < tableNameList.size(); i++) {
				String tableName = tableNameList.get(i);
				List<TableMetadata> tableMetadataList = DatabaseTableTools
						.getTableColumns(tableName);
				List<Map<String, String>> tableDataResult = DatabaseTableTools
						.getMapTableDatas(tableName,
								tableInfo.get(tableName));
				// Tables with no rows are left out, as in the timed path.
				if (tableDataResult != null && tableDataResult.size() > 0) {
					Element eTable = root.addElement("table");
					eTable.addElement("name").addText(tableName);
					for (TableMetadata meta : tableMetadataList) {
						Element eMetaData = eTable.addElement("field");
						eMetaData.addElement("name").addText(meta.getName());
						eMetaData.addElement("type").addText(
								meta.getType() + "");
						eMetaData.addElement("key").addText(
								meta.getKey().toString());
						eMetaData.addElement("size").addText(
								meta.getSize() + "");
					}
					for (Map<String, String> data : tableDataResult) {
						Element eDatas = eTable.addElement("recordcontent");
						for (TableMetadata meta : tableMetadataList) {
							Element eData = eDatas.addElement("recordvalue");
							eData.addElement("fieldname")
									.addText(meta.getName());
							String fieldvalue = null;
							fieldvalue = data.get(meta.getName()) == null ? "null"
									: data.get(meta.getName());
							eData.addElement("value").addText(fieldvalue);
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return document.asXML();
	}
	
	/**
	 * For real time sync.
	 * Get the 'will to be synced' data from the give table-map and sync to dest node.
	 * @param context	MessageContext.
	 * @return String,send result('success').
	 */
	public String sendDataRealTime(MessageContext context){
		log.info("Real-time synchronization of data begin!");
		try {
			// A missing DEST_NODEID header throws here and comes back as exception text, so the
			// "Dest node is null!" branch below covers only an empty id.
			String nodeId=context.getHeader(CommConstants.DEST_NODEID).toString();
			// SERVER_ID is optional; when absent, null is passed on to the route tree lookups.
			Object serverIdHeader=context.getHeader(CommConstants.SERVER_ID);
			String serverId=serverIdHeader == null ? null : serverIdHeader.toString();
			String bodyStr = new String(context.getBody().array(),"UTF-8");
			
			// The body must be a JSON object that maps each table name to its where condition.
			JSONObject jsonObject = JSONObject.fromObject(bodyStr);
			@SuppressWarnings("rawtypes")
			Map<String, String> object = jsonObject;
			String selfId=MngAgent.getSysConfiger().getLocalNodeCode();
			ManagerRouteTree mrt = RouteTreeConext.getInstance().getManagerRouteTree();
			if(mrt == null){
				log.warn("ManagerRouteTree is null,retrun.");
				return "ManagerRouteTree is null.";
			}
			if(nodeId != null && !nodeId.equals("")){
				String dataXml = getProcessRealData(selfId, object);
				Document doc = XmlBuiderTools.saveXmlDataToFile(dataXml);
				List<String> tableNameListOfData = XmlBuiderTools.readTableNameByXml(doc);
				if(tableNameListOfData != null && tableNameListOfData.size() > 0){
					// Unlike the timed path, the destination's communication model is looked up by
					// node id and server id rather than taken from a child RouteNode.
					String routeNodePath = mrt.findManagerRoutePath(selfId,nodeId,"subNet");
					CommModel commModel = mrt.getCommModelByNodeId(nodeId, serverId);
					MessageContext content = new MessageContext();
					content.addHeader(CommConstants.DEST_NODEID,nodeId);
					content.addHeader(CommConstants.ROUTE_PATH,routeNodePath);
					content.addHeader(CommConstants.COMM_MODEL,commModel);
					content.addHeader(CommConstants.TYPE,CommConstants.ACTION_SEND);
					content.addHeader(CommConstants.SYNC_TYPE,SYNC_REAL);
					content.setBody(ByteBuffer.wrap(dataXml.getBytes("UTF-8")));
					//send to target node
					String syncState = sendXmlData(content);
					if(syncState.equals("success")){
						log.info("Real-time synchronization of data success!");
						return syncState;
					}else{
						log.error("Real-time synchronization of data failed:"+syncState+"!");
						return syncState;
					}
				}else{
					log.info("Data of real-time synchronization to nodeId("+nodeId+") is null. Not call sendMessage!");
					return "Data of real-time synchronization to nodeId("+nodeId+") is null. Not call sendMessage!";
				}
			}else{
				log.error("Dest node is null!");
				return "Dest node is null!";
			}
		} catch (Exception e) {
			log.error("error: ", e);
			return e.toString();
		}
	}
	
	/**
	 * Send msg context to another server's comm module.
	 * @param context	MessageContext.
	 * @return String,send result('success' or 'failed')
	 * @throws Exception
	 */
	public String sendXmlData(MessageContext context) throws Exception {
		// The route tree is checked first; with no tree the method returns that message, which
		// callers count as a failure because it is not "success".
		String selfId = MngAgent.getSysConfiger().getLocalNodeCode();
		ManagerRouteTree managerRouteTree = RouteTreeConext.getInstance().getManagerRouteTree();
		if(managerRouteTree == null){
			log.warn("ManagerRouteTree is null,retrun.");
			return "ManagerRouteTree is null.";
		}
		try {
			String type = context.getHeader(CommConstants.SYNC_TYPE).toString();
			Object serverIdHeader=context.getHeader(CommConstants.SERVER_ID);
			String serverId=serverIdHeader == null ? null : serverIdHeader.toString();
			log.info(type+" to send data  begin!");
			log.debug("Data of "+type+" synchronization is:"+new String(context.getBody().array(),"UTF-8"));
			String nodeId=context.getHeader(CommConstants.DEST_NODEID).toString();
			String routhPath=context.getHeader(CommConstants.ROUTE_PATH).toString();
			// The next hop on the route path from this node decides which communication model is
			// used.
			String nextNodeId=RouterUtils.getNextNode(selfId, routhPath);
			CommModel commModel=new CommModel();
			// With no next hop, commModel stays a newly created CommModel.
			if(nextNodeId!=null){
				// When the next hop is the destination, the model carried in the header is used;
				// otherwise the model of the next hop comes from the tree.
				if(nextNodeId.equals(nodeId)){
					commModel=(CommModel) context.getHeader(CommConstants.COMM_MODEL);
				}else{
					commModel = managerRouteTree.getCommModelByNodeId(nextNodeId, serverId);
				}
			}
			CommunicationHandler communicationHandler=new CommunicationHandler();
			int timeout = MngAgent.getSysConfiger().getSystemSyncTimeOut();
			List<ServerVo> svList = commModel.getSvList();
			//send to every server of the node; the result is 'failed' if any one of them fails.
			log.debug("send data to node[{}],server size[{}].",nodeId,svList.size());
			MessageContext result = null;
			// Every server is tried even after one fails; any reply other than "success" makes the
			// overall result "failed".
			boolean flag = true;
			for(ServerVo sv:svList){
				// The same context, with its destination and route headers unchanged, goes to each
				// server, and each send waits up to the configured sync timeout. An exception from
				// any send stops the loop and propagates to the caller.
				result = communicationHandler.sendMessage(sv.getUserName(), sv.getPassword(), sv.getIp(), sv.getPort(),context, timeout);
				String res = new String(result.getBody().array(),"UTF-8");
				if(res.equals("success")){
					log.debug("send data to node[{}],server [{}] success.", nodeId, sv.getIp());
				}else{
					flag = false;
					log.warn("send data to node[{}],server [{}] failed.", nodeId, sv.getIp());
				}
			}
			if(flag){
				return "success";
			}else{
				return "failed";
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Quartz entry point: it ignores the job context and runs the same timed sync.
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		execute();
	}
	
}
