/*
 * Builds table-sync XML, a DBInfo root holding DBType, nodename and one table element per table
 * with its field metadata and recordcontent rows, and sends it toward a destination node over the
 * manager route tree. sendDataRealTime is the real-time entry point: it reads table names and
 * filter values from a JSON message body, builds the XML with getProcessRealData, and sends it.
 * Before sending it stores the XML and reads it back through XmlBuiderTools, works out the route
 * path and comm model, and hands a new MessageContext to sendXmlData. sendXmlData finds the next
 * hop on that path and posts the message to every server of the hop. getProcessTimeData and
 * getProcessTimeDataForIssued build the same XML shape from rows the caller supplies, dropping
 * rows whose update time is before a given time.
 */
package com.pelbevia.sysdatasync;

import com.pelbevia.datasync.model.CommModel;
import com.pelbevia.datasync.model.ServerVo;
import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.api.CommunicationHandler;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.RouterUtils;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.sysdatasync.model.TableMetadata;
import com.pelbevia.sysdatasync.tools.DatabaseTableTools;
import com.pelbevia.sysdatasync.tools.DatabaseTools;
import com.pelbevia.sysdatasync.tools.XmlBuiderTools;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseDataSender {
	private Logger log = LoggerFactory.getLogger(BaseDataSender.class);
	public static final String SYNC_TIME = "time";
	/**
	 * Value of the SYNC_TYPE header that sendDataRealTime puts on the message it sends.
	 */
	private static final String	SYNC_REAL = "real-time";
	
	public static final int SYNC_UPLOAD = 2;//主动上报标志位

	public static final int SYNC_ALL_REPORT = 1;
	public static final int SYNC_ALL_ISSUE = 0;
	
	/**
	 * Source-node column: getProcessTimeDataForIssued drops rows whose value equals the
	 * destination when that destination's type is "M", and fills blank values with the sending
	 * node id.
	 */
	public static final String SRC = "sync_src";
	public static final String SYNC_ALL_TABLENAME = "sync_table_config";
	public static final String SYNC_UPLOAD_TABLENAME = "upload_table_config";

	public static final String MNG_NODE_ID = "mng_node_id";
	
	/**
	 * 处理实时数据同步
	 * @param nodeId
	 * @param tableInfo
	 * @return
	 */
	protected String getProcessRealData(String nodeId,Map<String, String> tableInfo) throws Exception {
        // tableInfo maps each table name to the value that is passed with that name to
        // DatabaseTableTools.getMapTableDatas; tables are written in the map's iteration order.
        Document document = DocumentHelper.createDocument();
		List<String> tableNameList = new ArrayList<String>();
		Iterator<Map.Entry<String, String>> iter = tableInfo.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			tableNameList.add(entry.getKey().toString());
		}		
		String dbType = DatabaseTools.getDBType();
		
		// build xml
		try {
			document.setXMLEncoding("UTF-8");
			Element root = document.addElement("DBInfo");

			// 添加根节点（数据库类型和同步分区节点名称）
			Element eDBType = root.addElement("DBType");
			eDBType.addText(dbType);
			Element eNodeId = root.addElement("nodename");
			eNodeId.addText(nodeId);

			// 逐表查询字段信息与具体数据
			for (int i = 0; i < tableNameList.size(); i++) {
				String tableName = tableNameList.get(i);
				List<TableMetadata> tableMetadataList = DatabaseTableTools.getTableColumns(tableName);
				List<Map<String, String>> tableDataResult = DatabaseTableTools.getMapTableDatas(tableName, tableInfo.get(tableName));
				// A table with a null or empty result gets no table element at all, so the XML may
				// hold only DBType and nodename.
				if(tableDataResult != null && tableDataResult.size() > 0){
					Element eTable = root.addElement("table");

					// 添加数据表名节点
					eTable.addElement("name").addText(tableName);

					// 添加数据表字段信息节点
					for (TableMetadata meta : tableMetadataList) {
						Element eMetaData = eTable.addElement("field");
						eMetaData.addElement("name").addText(meta.getName());
						eMetaData.addElement("type").addText(meta.getType() + "");
						// getKey() must not be null here, or toString throws and the whole
						// document is abandoned.
						eMetaData.addElement("key").addText(meta.getKey().toString());
						eMetaData.addElement("size").addText(meta.getSize() + "");
					}

					for (Map<String, String> data : tableDataResult) {
						Element eDatas = eTable.addElement("recordcontent");
						for (TableMetadata meta : tableMetadataList) {
							Element eData = eDatas.addElement("recordvalue");
							eData.addElement("fieldname").addText(meta.getName());
							String fieldvalue = null;
							// A missing or null column value is written as the literal text "null"
							// rather than as an empty element.
							fieldvalue = data.get(meta.getName()) == null? "null": data.get(meta.getName());
							eData.addElement("value").addText(fieldvalue);
						}
					}
				}
			}
		}catch(Exception e) {
			// Exceptions from the table lookups or from XML building reach the caller unchanged.
			throw e;
		}
		// asXML serializes with the UTF-8 declaration set above.
		return document.asXML();
	}

	
	/**
	 * 将各表数据按增量时间过滤后组装为同步XML
	 * @param destNodeId
	 * @param formNodeId
	 * @param tableDataList
	 * @param date 增量时间
	 * @return
	 * @throws Exception
	 */
	protected String getProcessTimeData(String destNodeId,
			                            String formNodeId, 
			                            Map<String, List<Map<String, String>>> tableDataList,
			                            Date date) throws Exception {
        
        // destNodeId and date are only used as inputs to filtering; the nodename written below is
        // formNodeId.
        Document document = DocumentHelper.createDocument();
        MngAgent.getSysConfiger().getLocalNodeCode();

		String dbType = DatabaseTools.getDBType();

		try {
			document.setXMLEncoding("UTF-8");
			Element root = document.addElement("DBInfo");
			// 添加根节点（数据库类型和同步分区节点名称）
			Element eDBType = root.addElement("DBType");
			eDBType.addText(dbType);

			Element eNodeId = root.addElement("nodename");
			eNodeId.addText(formNodeId);

			// 逐表查询字段信息与具体数据
			Iterator<Map.Entry<String, List<Map<String, String>>>> iter = tableDataList.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, List<Map<String, String>>> entry = iter.next();
				List<Map<String, String>> entryValue = entry.getValue();

				// Tables whose row list is empty are skipped before any metadata lookup; a null
				// list throws NullPointerException and aborts the document.
				if (entryValue.size()>0) {
					String tableName = entry.getKey().toString();
					List<TableMetadata> tableMetadataList = DatabaseTableTools.getTableColumns(tableName);
					List<Map<String, String>> tableDataResult = entry.getValue();

					List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
					String updateTime = null;
					Date timeOfData = null;
					for (Map<String, String> map : tableDataResult) {
						// Update times must begin in yyyy-MM-dd HH:mm:ss form, or parse throws
						// ParseException and the whole document fails.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						timeOfData = null;
						updateTime = getUpdateTime(map);
						if(StringUtils.isNotBlank(updateTime)){
							timeOfData= sdf.parse(updateTime);
						}
						// Only rows with both a parsed time and a non-null date can be dropped: a
						// row stamped one second before date is skipped, one stamped exactly at
						// date (compareTo gives 0) is kept, and rows with no update time, or any
						// row when date is null, are kept.
						if(date != null && timeOfData != null && (timeOfData == null || timeOfData.compareTo(date)< 0))
							continue;
						
						// Copies just the table's metadata columns in metadata order, so extra
						// keys in the row are left out and columns the row lacks become null,
						// later written as "null".
						Map<String, String> data = new LinkedHashMap<String, String>();
						for (TableMetadata meta : tableMetadataList) {
							data.put(meta.getName(), map.get(meta.getName()));
						}
						datas.add(data);
					}
					// Only tables with at least one row left after filtering get a table element.
					if (datas != null && datas.size() > 0) {
						Element eTable = root.addElement("table");
						// 添加数据表名节点
						eTable.addElement("name").addText(tableName);
						// 添加数据表字段信息节点
						for (TableMetadata meta : tableMetadataList) {
							Element eMetaData = eTable.addElement("field");
							eMetaData.addElement("name").addText(meta.getName());
							eMetaData.addElement("type").addText(meta.getType() + "");
							eMetaData.addElement("key").addText(meta.getKey().toString());
							eMetaData.addElement("size").addText(meta.getSize() + "");
						}

						for (Map<String, String> data : datas) {
							Element eDatas = eTable.addElement("recordcontent");
							for (TableMetadata meta : tableMetadataList) {
								Element eData = eDatas.addElement("recordvalue");
								eData.addElement("fieldname").addText(meta.getName());

								String fieldvalue = null;
								fieldvalue = data.get(meta.getName()) == null ? "null" : data.get(meta.getName());
								eData.addElement("value").addText(fieldvalue);
							}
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
	 * 将各表变化数据组装为下发用的同步XML
	 * @param destNodeId
	 * @param formNodeId
	 * @param tableDataList
	 * @param date
	 * @param destNodeType
	 * @return
	 * @throws Exception
	 */
	protected String getProcessTimeDataForIssued(String destNodeId,
	                                             String formNodeId, 
	                                             Map<String, List<Map<String, String>>> tableDataList,
	                                             Date date,
	                                             String destNodeType) throws Exception {
        
        Document document = DocumentHelper.createDocument();
        // Same layout and time filter as getProcessTimeData, with two extra rules for rows sent
        // down to other nodes: source exclusion and source stamping.
        String dbType = DatabaseTools.getDBType();
		try {
			document.setXMLEncoding("UTF-8");
			Element root = document.addElement("DBInfo");
			// 添加根节点（数据库类型和同步分区节点名称）
			Element eDBType = root.addElement("DBType");
			eDBType.addText(dbType);

			Element eNodeId = root.addElement("nodename");
			eNodeId.addText(formNodeId);

			// 逐表查询字段信息与具体数据
			Iterator<Map.Entry<String, List<Map<String, String>>>> iter = tableDataList.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, List<Map<String, String>>> entry = iter.next();
				List<Map<String, String>> entryValue = entry.getValue();

				if (entryValue.size()>0) {
					String tableName = entry.getKey().toString();
					List<TableMetadata> tableMetadataList = DatabaseTableTools.getTableColumns(tableName);
					List<Map<String, String>> tableDataResult = entry.getValue();

					List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
					String updateTime = null;
					Date timeOfData = null;
					for (Map<String, String> map : tableDataResult) {
						// For a destination of type "M", rows whose sync_src equals destNodeId are
						// left out, so that node is not sent rows marked as coming from itself;
						// for other types every row passes this check.
						if(destNodeId.equals(map.get(SRC)) && "M".equals(destNodeType))
							continue;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						timeOfData = null;
						updateTime = getUpdateTime(map);
						if(StringUtils.isNotBlank(updateTime)){
							timeOfData= sdf.parse(updateTime);
						}
						// Same rule as in getProcessTimeData: only a parsed time earlier than a
						// non-null date drops the row.
						if(date != null && timeOfData != null && (timeOfData == null || timeOfData.compareTo(date)< 0))
							continue;
						Map<String, String> data = new LinkedHashMap<String, String>();
						for (TableMetadata meta : tableMetadataList) {
							// A blank sync_src is stamped with formNodeId so every sent row names
							// a source; non-blank values are passed through unchanged.
							if(meta.getName().equals(SRC) && StringUtils.isBlank(map.get(meta.getName()))){
								data.put(meta.getName(), formNodeId);
							}else{
								data.put(meta.getName(), map.get(meta.getName()));
							}
						}
						datas.add(data);
					}
					// Tables where every row was excluded produce no table element.
					if (datas != null && datas.size() > 0) {
						Element eTable = root.addElement("table");
						// 添加数据表名节点
						eTable.addElement("name").addText(tableName);
						// 添加数据表字段信息节点
						for (TableMetadata meta : tableMetadataList) {
							Element eMetaData = eTable.addElement("field");
							eMetaData.addElement("name").addText(meta.getName());
							eMetaData.addElement("type").addText(meta.getType() + "");
							eMetaData.addElement("key").addText(meta.getKey().toString());
							eMetaData.addElement("size").addText(meta.getSize() + "");
						}

						for (Map<String, String> data : datas) {
							Element eDatas = eTable.addElement("recordcontent");
							for (TableMetadata meta : tableMetadataList) {
								Element eData = eDatas.addElement("recordvalue");
								eData.addElement("fieldname").addText(meta.getName());

								String fieldvalue = null;
								fieldvalue = data.get(meta.getName()) == null ? "null" : data.get(meta.getName());
								eData.addElement("value").addText(fieldvalue);
							}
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
     * Tries updatetime, then updateTime, then update_time, moving on only when a value is null or
     * empty; a whitespace-only value ends the search, and callers then treat it as having no time
     * because they test with isNotBlank.
     */
    private String getUpdateTime(Map<String, String> map){
    	String updateTime = map.get("updatetime");
    	if(StringUtils.isEmpty(updateTime)){
    		updateTime = map.get("updateTime");
    		if(StringUtils.isEmpty(updateTime)){
    			updateTime = map.get("update_time");
    		}
    	}
    	return updateTime;
    }

	/**
	 * 执行实时数据同步
	 * @param context
	 * @return
	 */
	public String sendDataRealTime(MessageContext context) {
		log.info("Real-time synchronization of data begin!");
		try {
			// A missing DEST_NODEID, SERVER_ID or SYNC_SRC header makes toString throw
			// NullPointerException, which the catch below turns into the returned text.
			String nodeId = context.getHeader(CommConstants.DEST_NODEID).toString();
			String serverId = context.getHeader(CommConstants.SERVER_ID).toString();
			String syncSrc = context.getHeader(CommConstants.SYNC_SRC).toString();
			
			// ROUTETYPE为空时使用子网类型路由计算目标节点路由，否则使用report路由
			Object routetype = context.getHeader("ROUTETYPE");
			
			// The body must be a UTF-8 JSON object mapping table name to the value used to select
			// that table's rows; net.sf.json's JSONObject implements Map, which allows the cast in
			// the getProcessRealData call below.
			String bodyStr = new String(context.getBody().array(), "UTF-8");
			JSONObject jsonObject = JSONObject.fromObject(bodyStr);

			// The local node code is written as nodename in the XML and is the start of the route
			// path.
			String selfId = MngAgent.getSysConfiger().getLocalNodeCode();
			ManagerRouteTree mrt = RouteTreeConext.getInstance().getManagerRouteTree();
			// Problems are reported as returned text rather than exceptions, so callers must
			// inspect the string; only "success" means the data was delivered.
			if (mrt == null) {
				log.warn("ManagerRouteTree is null.");
				return "managerRouteTree is null.";
			}

			if (nodeId == null || nodeId.equals("")) {
				log.error("Dest node is null!");
				return "Dest node is null!";
			}

			String dataXml = getProcessRealData(selfId, (Map<String, String>)jsonObject);
			// The XML is saved and parsed back only to learn which tables it contains; with none,
			// nothing is sent.
			Document doc = XmlBuiderTools.saveXmlDataToFile(dataXml);
			List<String> tableNameListOfData = XmlBuiderTools.readTableNameByXml(doc);

			if (tableNameListOfData != null && tableNameListOfData.size() > 0) {
				String routeNodePath = null;
				if (routetype == null) {
					routeNodePath = mrt.findManagerRoutePath(selfId, nodeId,
							"subNet");
				} else {
					routeNodePath = mrt.findManagerRoutePath(selfId, nodeId,
							"report");
				}
				// The final destination's comm model travels in the COMM_MODEL header so
				// sendXmlData can use it when the next hop is the destination itself.
				CommModel commModel = mrt.getCommModelByNodeId(nodeId,
						serverId);
				MessageContext content = new MessageContext();
				content.addHeader(CommConstants.DEST_NODEID, nodeId);
				content.addHeader(CommConstants.SERVER_ID, serverId);
				content.addHeader(CommConstants.ROUTE_PATH, routeNodePath);
				content.addHeader(CommConstants.COMM_MODEL, commModel);
				content.addHeader(CommConstants.TYPE, CommConstants.ACTION_SEND);
				content.addHeader(CommConstants.SYNC_TYPE, SYNC_REAL);
				// The body carries the same XML text as UTF-8 bytes, and SYNC_SRC is copied
				// through from the incoming message.
				content.setBody(ByteBuffer.wrap(dataXml.getBytes("UTF-8")));
				content.addHeader(CommConstants.SYNC_SRC, syncSrc);
				// sendXmlData gives "success" only when every server of the next hop replied
				// success; any other text is logged and returned as is.
				String syncState = sendXmlData(content);
				if (syncState.equals("success")) {
					log.info("Real-time synchronization of data success!");
					return syncState;
				} else {
					log.error("Real-time synchronization of data failed:"+syncState+"!");	
					return syncState;
				}
			} else {
				log.info("Data of real-time synchronization to nodeId("+ nodeId + ") is null. Not call sendMessage!");
				return "Data of real-time synchronization to nodeId("+ nodeId + ") is null. Not call sendMessage!";
			}
		} catch (Exception e) {
			log.error("error: ", e);
			// Any exception becomes its toString text as the return value, so this method never
			// throws.
			return e.toString();
		}
	}

	/**
	 * 发送请求
	 * @param content
	 * @return
	 * @throws Exception
	 */
	public  String sendXmlData(MessageContext content) throws Exception {
		String selfId = MngAgent.getSysConfiger().getLocalNodeCode();
		boolean flag = true;
		ManagerRouteTree mrt = RouteTreeConext.getInstance().getManagerRouteTree();
		if (mrt == null) {
			log.warn("ManagerRouteTree is null,retrun.");
			return "ManagerRouteTree is null.";
		}

		try {
			// The DEST_NODEID, SERVER_ID and ROUTE_PATH headers must all be set, or toString
			// throws and the exception reaches the caller.
			String nodeId = content.getHeader(CommConstants.DEST_NODEID).toString();
			String serverId = content.getHeader(CommConstants.SERVER_ID).toString();
			String routhPath = content.getHeader(CommConstants.ROUTE_PATH).toString();
			// Next hop after this node on the path: if it is the destination, the comm model
			// already in the COMM_MODEL header is reused, otherwise the hop's model is looked up
			// with the same serverId.
			String nextNodeId = RouterUtils.getNextNode(selfId, routhPath);
			CommModel commModel = new CommModel();
			if (nextNodeId != null) {
				if (nextNodeId.equals(nodeId)) {
					commModel = (CommModel) content.getHeader(CommConstants.COMM_MODEL);
				} else {
					commModel = mrt.getCommModelByNodeId(nextNodeId, serverId);
				}
			}
			CommunicationHandler communicationHandler = new CommunicationHandler();
			MessageContext result = null;

			// Every server of the hop is sent the same message in turn, and a failure does not
			// stop the loop; 60 is passed unchanged to sendMessage.
			for (ServerVo sv : commModel.getSvList()) {
				result  = communicationHandler.sendMessage(sv.getUserName(), sv.getPassword(),
								sv.getIp(), sv.getPort(),
								content, 60);
				// Only a reply body that is exactly "success" counts; anything else marks the
				// whole send failed.
				String res = new String(result.getBody().array(), "UTF-8");
				if (res.equals("success")) {
					log.debug("send data to node[{}],server [{}] success.",nodeId, sv.getIp());	
				} else {
					flag = false;
					log.warn("send data to node[{}],server [{}] failed.", nodeId, sv.getIp());	
				}
			}
			// Example: two servers answering "success" and "error" give "failed", while an empty
			// server list leaves flag true and gives "success".
			if (flag) {	
			    return "success";			
		    } else {
			    return "failed";
		    }
		} catch (Exception e) {
			// Send errors, such as a null reply making result.getBody() throw, reach the caller,
			// and sendDataRealTime turns them into returned text.
			throw e;
		}
	}

	
}
