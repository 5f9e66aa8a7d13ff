/*
 * Sends selected table rows from this node to the management node and starts cascade publish jobs.
 * sendCascadeData2MngCenter turns a map of table names to id lists into a map of table names to
 * SQL condition fragments. It wraps that map as JSON in a MessageContext addressed to the
 * management node's server and sends it through BaseDataSender. Conditions from sends that did not
 * return "success" are kept in failedMap and extended on the next call for the same table, then
 * dropped once a send succeeds. getInstance hands out one shared instance.
 */
package com.pelbevia.dip.cascade.datasync;

import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.database.SystemDbPool;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.PubJobUtils;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.sysdatasync.BaseDataSender;
import com.pelbevia.sysdatasync.tools.DBHelper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DxpNodeCascadeData2MngCenter {


	private Logger log = LoggerFactory.getLogger(DxpNodeCascadeData2MngCenter.class);


	private static DxpNodeCascadeData2MngCenter dxpNodeCascadeData2MngCenter = null;

	/**
	 * Maps a table name to the condition text of a send that did not succeed, so that the next
	 * send for that table retries those ids.
	 */
	private HashMap<String, String> failedMap = new HashMap<String, String>();

	
	public synchronized static DxpNodeCascadeData2MngCenter getInstance(){
		if(dxpNodeCascadeData2MngCenter == null){
			dxpNodeCascadeData2MngCenter = new DxpNodeCascadeData2MngCenter();
			
		}
		return dxpNodeCascadeData2MngCenter;
	}

	public void startPubJob(Map<String,List<String>> condition){

		// Only the list under the rds_source_pub key is used, and each id in it starts one cascade
		// publish job for the local node.
		List<String> list= condition.get(PUBTABLENAME);
		String nodeId = MngAgent.getSysConfiger().getLocalNodeCode();

		for(int i=0;i<list.size();i++){

			String pubid = list.get(i);
			log.debug("startPubJob.....pubid[{}] nodeid[{}]", pubid, nodeId);
			startPubJob(pubid,nodeId);
		}


	}



	private void startPubJob(String pubId,String nodeId){
		PubJobUtils.initCascadePub(pubId,nodeId);

	}



	public String sendCascadeData2MngCenter(Map<String,List<String>> condition){

		//condition中参数表示的是表名与主键id，
		//condition = {vvbackup1=[8predfgh], vvbacup2=[826bd869-7b07-4f3f-98b8-c65dd47efb5d,2bdf5f48-19e4-49be-b0ee-c9281695f6ba,d3536d5a-9af5-4c08-8152-6045ff84e9a8]}
		String rtn = null;
		if(condition == null)
		{
			log.error("sendCascadeData2MngCenter input condition == null");
			return rtn;
		}
		HashMap<String,String> conditionMap = new HashMap<String, String>();
		for(String key : condition.keySet())
		{

			List<String> valueList = condition.get(key);
			int size = valueList.size();
			String wherevalue ="";
			String value  = failedMap.get(key);
			// A table with an earlier failed send reuses that condition and appends the new ids.
			// For example, a stored " and id = 'a'" plus ids [b] gives " and id = 'a' or id='b'".
			// With an empty id list the stored condition is resent unchanged.
			if(value != null){
				wherevalue = value;
				for(int i =0;i<size;i++){
					wherevalue = wherevalue + " or id=" + quoteLiteral(valueList.get(i)) ;
				}
				log.debug("Map....key[{}]  value[{}]", key,wherevalue );
				conditionMap.put(key, wherevalue);
			}
			else if(size>0){
				// With no stored failure, ids [x, y] give " and id = 'x' or id='y'". An empty list
				// adds no entry for that table.
				wherevalue = " and id = " + quoteLiteral(valueList.get(0));

				for(int i =1;i<size;i++){
					wherevalue = wherevalue + " or id=" + quoteLiteral(valueList.get(i)) ;
				}
				log.debug("Map....key[{}]  value[{}]", key,wherevalue );
				conditionMap.put(key, wherevalue);
			}

		}

		// Nothing is sent when no table produced a condition, so rtn stays null.
		if(conditionMap.size()>0)
		{
			BaseDataSender syncDataSender = new BaseDataSender();
			try{
				MessageContext context = getMessageContext(getDestNodeId() ,conditionMap);
				rtn = syncDataSender.sendDataRealTime(context);
			}
			catch (Exception e) {
				log.error("sendCascadeData2Mng[{}]",e.toString());
			}
		}
		// Anything other than the exact string success counts as failure, including null after an
		// exception, and stores every condition for retry. Success removes those tables from
		// failedMap.
		if(!"success".equals(rtn))
		{
			log.error("sendDataRealTime failed!");
			failedMap.putAll(conditionMap);
		}
		else {
			log.debug("sendDataRealTime success!");
			failedMap.keySet().removeAll(conditionMap.keySet());
		}

		return rtn;
	}



	private static String quoteLiteral(String value) {
		// Wraps the value in single quotes and doubles any embedded quotes, so O'Neil becomes
		// 'O''Neil'. Null becomes 'null' through String.valueOf.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private String getDestNodeId() throws Exception{
		String destId = null;

		destId = MngAgent.getSysConfiger().getMngNodeCode();

		log.debug("getDestNodeId()...destid[{}]", destId);		
		return destId;
	}

	//根据节点id查询serverid
	private String getServerid(String nodeid) {
		String sql = "select id from server where node_id=?";

		Connection conn=null;

		PreparedStatement pst = null;

		String server_id = null;

		ResultSet rs = null;

		try {
			conn = SystemDbPool.getInstance().getConnection();
			if(conn == null)
			{
				log.error("SystemDbPool.getInstance().getConnection() failed!");
				return null;
			}
			pst = conn.prepareStatement(sql);
			if(pst== null)
			{
				log.error("prepareStatement failed!");
				return null;
			}
			pst.setString(1, nodeid);

			rs = pst.executeQuery();

			if (rs != null){
				// If several rows match, the last one read wins. No match or any error returns
				// null.
				while (rs.next()){
					server_id = rs.getString("id");
				}
			}

		} catch (Exception e) {
			log.error("error : ", e);
		} finally {
			// Releases the statement, result set and connection on every path, including the early
			// returns.
			SystemJdbcTemplate.releaseConnection(pst, rs, conn);
		}
		return server_id;
	}

	private MessageContext getMessageContext(String destnodeid, Map<String,String> conditionMap) throws UnsupportedEncodingException {

		String  body = "";
		MessageContext context = new MessageContext();

		context.addHeader(CommConstants.TYPE, CommConstants.ACTION_QRY);
		// The server id comes from looking up the destination node id in the server table.
		context.addHeader(CommConstants.SERVER_ID, getServerid(destnodeid));
		context.addHeader(CommConstants.DEST_NODEID, destnodeid);
		context.addHeader("ROUTETYPE", "report");
		// The body is the table-to-condition map serialized to JSON and encoded as UTF-8.
		body = JsonHelper.toJson(conditionMap);
		context.setBody(ByteBuffer.wrap(body.getBytes("UTF-8")));

		String selfId = MngAgent.getSysConfiger().getLocalNodeCode();
		context.addHeader(CommConstants.SYNC_SRC, selfId);

		return context;
	}

	private static final String PUBTABLENAME="rds_source_pub";
	/**
	 * Sends two sample tables through a separate instance, so it uses the configured management
	 * node and sender.
	 */
	public static void main(String[] args)
	{
		DxpNodeCascadeData2MngCenter dxpNodeCascadeData2MngCenter = new DxpNodeCascadeData2MngCenter();
		HashMap<String,List<String>> conditionMap = new HashMap<String, List<String>>();
		List<String> listA = new ArrayList<String>();

		listA.size();
		conditionMap.get("aa");
		List<String> listB = new ArrayList<String>();
		listA.add("11");
		listA.add("22");

		listB.add("111");
		listB.add("1");
		conditionMap.put("testsend",listA);
		conditionMap.put("aa",listB);
		dxpNodeCascadeData2MngCenter.sendCascadeData2MngCenter(conditionMap);
	}


	private static void testInsert(){
		Connection conn = DBHelper.getInstance().getConnection();
		PreparedStatement pstmt = null;
		try
		{
			pstmt = conn.prepareStatement("insert into aa (id, a1) values(?,?)");
			pstmt.setString(1, "123");
			pstmt.setString(2, "中国");
			pstmt.execute();
		} catch (SQLException e)
		{
			e.printStackTrace();
		}finally{
			try
			{
				pstmt.close();
				conn.close();
			} catch (SQLException e)
			{

				e.printStackTrace();
			}
		}
	}
}
