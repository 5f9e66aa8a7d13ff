/*
 * Takes run-monitoring summaries sent as JSON in a control request. On the node whose route-tree
 * entry has type "M", it writes them into the run_moni_log and run_moni_file_log tables; on any
 * other node it passes the request up through the local route node. handMsg decodes the two JSON
 * lists, and syncRunMoniMngNode opens one pooled auto-commit connection and walks both lists. Each
 * record becomes an update-then-insert pair run by executeSql through executeSqlupdate. Write
 * failures are logged and swallowed, so the reply never reports them, and each non-empty list sets
 * its summary flag on RunMoniComponent.
 */
package com.pelbevia.dip.mng.handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.dip.beans.RunMoniFileLog;
import com.pelbevia.dip.database.SystemDbPool;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.moni.DBExchangeFlowMoniInfo;
import com.pelbevia.dip.moni.component.RunMoniComponent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 交换流水信息汇总
 */
public class RunMoniLogHandler implements IAgentHandler {
	private static Logger logger = LoggerFactory.getLogger(RunMoniLogHandler.class);
	
	
	@Override
	public String getHandlerCode(){
		// Code identifying this handler through the IAgentHandler contract.
		return "bus_runmoniLog";
	}
	
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try{
			// Finds this agent's own node in the management route tree by the configured local
			// node code; its type then decides between storing here and forwarding.
			RouteNode localNode = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());

			// Without the local node there is nowhere to store or forward to, so the reply fails
			// with -1 and names the code that was not found.
			if(localNode==null){
				resp.setResponseCode(-1);
				resp.setResposneContent(new StringBuilder("can not find logicNode : [").append(MngAgent.getSysConfiger().getLocalNodeCode()).append("]").toString());
				return resp;
			}
			
			if(localNode.nodeInfo.type.equals("M")){//是数据管理,是最接收到数据的节点
				String runmonilog = (String)request.getProperties().get("rmlogList");
				String rmFileLogList = (String)request.getProperties().get("rmFileLogList");  // 文件流程信息
				List<DBExchangeFlowMoniInfo> rmList = null;
				// A missing or empty rmlogList leaves rmList null, which the sync step treats as
				// nothing to write; the TypeToken keeps the element type so Gson builds
				// DBExchangeFlowMoniInfo objects instead of generic maps.
				if (runmonilog!=null && !"".equals(runmonilog)) {
					Gson gson = new Gson();
					Type listType = new TypeToken<List<DBExchangeFlowMoniInfo>>(){}.getType();
					rmList = gson.fromJson(runmonilog, listType);
				}
				// 文件流程信息
				List<RunMoniFileLog> rmflList = null;
				// Same decoding for the file log list; absent or empty input leaves rmflList null.
				if (rmFileLogList!=null && !"".equals(rmFileLogList)) {
					Gson gson = new Gson();
					Type listType = new TypeToken<List<RunMoniFileLog>>(){}.getType();
					rmflList = gson.fromJson(rmFileLogList, listType);
				}
				// Storage errors stay inside syncRunMoniMngNode, so a management node answers with
				// the untouched response even if rows were not written.
				syncRunMoniMngNode(rmList, rmflList);
			}
			else
			{
				// Other node types return whatever reply the upward hop produces.
				resp = localNode.up(request);
			}
		}catch(Exception e ){
			// Lookup, JSON or forwarding exceptions end up here and become a -1 reply carrying the
			// exception message.
			logger.error(new StringBuilder("e:").append(e).toString());
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
		}
		return resp;
	}
	
	/**
	 * 同步数据
	 * @param rmList 交换流水信息汇总
	 * @param rmflList 文件流程信息
	 */
	private void syncRunMoniMngNode(List<DBExchangeFlowMoniInfo> rmList, List<RunMoniFileLog> rmflList) {
		// One connection serves every row of both lists and is closed in finally; pst stays null
		// here because each executeSqlupdate prepares and closes its own statement.
		Connection conn = null;
		PreparedStatement pst = null;
		try {
			conn = getConnfromPool();
			// With auto-commit each update or insert is committed alone, so rows written before a
			// failing row stay stored.
			conn.setAutoCommit(true);
			if (rmList!=null && rmList.size()>0) {
				for (DBExchangeFlowMoniInfo rm:rmList) 
					syncRunMoniMngNode(conn, pst, rm);
				// The flag is set after the loop even when single rows failed, because executeSql
				// logs those errors instead of throwing.
				RunMoniComponent.getInstance().setDSummary(true);
			}
			// 文件流程信息
			if (rmflList!=null && rmflList.size()>0) {
				for (RunMoniFileLog rmfl : rmflList) 
					syncRunMoniFileLog(conn, pst, rmfl);
				RunMoniComponent.getInstance().setFSummary(true);
			}
			
		} catch (Exception e) {
			// Failures such as the pool not handing out a connection are only logged; handMsg is
			// not told.
			logger.error("error : ", e);
		}finally{
			releaseConnection(pst, null, conn);
		}
	}
	
	/**
	 * 文件流程信息 数据插入或更新
	 */
	private void syncRunMoniFileLog(Connection conn, PreparedStatement pst, RunMoniFileLog rmfl) {
		// send_flag is always written as "1"; dbid is written only by this insert, never by the
		// update.
		String insql = "insert into run_moni_file_log(dbid,msgid,propid,querybatchtime,msg_type,"
				+ "file_name,file_uuid,file_size,intime,outTime,nodeid,srcNodeId,destnodeid,nextnodeIp,send_flag,mng_node_id)"
				+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		Object[] inobj = new Object[] { rmfl.getDbid(), rmfl.getMsgId(), rmfl.getPropid(), rmfl.getQueryBatchTime(),
				rmfl.getMsgType(), rmfl.getFile_name(), rmfl.getFile_uuid(), rmfl.getFile_size(), rmfl.getInTime(), 
				rmfl.getOutTime(), rmfl.getNodeId(), rmfl.getSrcNodeId(), rmfl.getDestNodeId(), rmfl.getNextnodeIp(), "1", rmfl.getMngNodeId()};
		
		// Rows are matched on msgid and nodeid, and the update writes those same values back into
		// both columns.
		String upsql = "update run_moni_file_log set msgid=?,propid=?,querybatchtime=?,msg_type=?,file_name=?,file_uuid=?,file_size=?,intime=?,outTime=?,"
				+ "nodeid=?,srcNodeId=?,destnodeid=?,nextnodeIp=?,send_flag=?,mng_node_id=? where msgid=? and nodeid=?";
		
		Object[] upobj = new Object[] { rmfl.getMsgId(), rmfl.getPropid(), rmfl.getQueryBatchTime(),
				rmfl.getMsgType(), rmfl.getFile_name(), rmfl.getFile_uuid(), rmfl.getFile_size(), rmfl.getInTime(), 
				rmfl.getOutTime(), rmfl.getNodeId(), rmfl.getSrcNodeId(), rmfl.getDestNodeId(), rmfl.getNextnodeIp(), "1", rmfl.getMngNodeId(),
				rmfl.getMsgId(), rmfl.getNodeId()};

		// The update runs first; the insert runs only when no row matched.
		executeSql(conn, pst, insql, inobj, upsql, upobj);

	}

	/**
	 * 交换流水信息汇总 数据插入或更新
	 */
	private int syncRunMoniMngNode(Connection conn, PreparedStatement pst, DBExchangeFlowMoniInfo rm) {
		String insql = "";
		Object[] inobj = null;
		String upsql = "";
		Object[] upobj = null;
		// Type 1 carries the query and send side: source and destination table, select and send
		// counts and times.
		if (rm.getType() == 1) {//pub
			insql = "insert into run_moni_log (dbid,nodeid,propid,datasourceid,tablename,querybatchtime,destnodeid,destdatasourceid,desttablename,subid,selectnum,selectendtime,sendnum,sendendtime,areaid,mng_node_id) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			inobj = new Object[] { rm.getDbId(), rm.getNodeId(),rm.getPropId(),rm.getDatasourceId(),rm.getTableName(),rm.getQueryBatchTime(),
					rm.getDestNodeId(),rm.getDestDatasourceId(),rm.getDestTableName(), rm.getSubId(),
					rm.getSelectNum(),  rm.getSelectEndTime(), rm.getSendNum(),  rm.getSendEndTime(), rm.getAreaId(), rm.getMngNodeId() };
			// Rows are keyed by propid and querybatchtime; 12 set values plus these 2 keys make 14
			// parameters, and subid is written only on insert.
			upsql = "update run_moni_log set nodeid=?,datasourceid=?,tablename=?,destnodeid=?,destdatasourceid=?,desttablename=?,selectnum=?,selectendtime=?,sendnum=?,sendendtime=?,areaid=?,mng_node_id=? where propid=? and querybatchtime=? ";
			upobj = new Object[] { rm.getNodeId(), rm.getDatasourceId(), rm.getTableName(), rm.getDestNodeId(),rm.getDestDatasourceId(),rm.getDestTableName(), rm.getSelectNum(), 
					rm.getSelectEndTime(), rm.getSendNum(),	rm.getSendEndTime(), rm.getAreaId(), rm.getMngNodeId(), rm.getPropId(), rm.getQueryBatchTime() };
			
			// A real subId narrows the match to that subscription, while null, empty or the
			// literal text "null" leave it out; the array is rebuilt so the extra placeholder gets
			// a 15th value at the end.
			if (rm.getSubId()!=null && !rm.getSubId().equals("null") && rm.getSubId().length()>0) {
				upsql += " and subid=? ";
				upobj = new Object[] { rm.getNodeId(), rm.getDatasourceId(), rm.getTableName(), rm.getDestNodeId(),rm.getDestDatasourceId(),rm.getDestTableName(), rm.getSelectNum(), 
						rm.getSelectEndTime(), rm.getSendNum(),	rm.getSendEndTime(), rm.getAreaId(), rm.getMngNodeId(), rm.getPropId(), rm.getQueryBatchTime(), rm.getSubId() };
			}
			
		} else if(rm.getType() == 2) {
			// Type 2 adds the receiving side: receive count and time, insert, update and delete
			// counts and split end time.
			insql = "insert into run_moni_log (dbid,nodeid,propid,datasourceid,tablename,querybatchtime,destnodeid,destdatasourceid,desttablename,subid,selectnum,selectendtime,sendnum,sendendtime,rcvnum,rcvendtime,insertnum,updatenum,deletenum,splitendtime,areaid,mng_node_id) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			inobj = new Object[] { rm.getDbId(), rm.getNodeId(),rm.getPropId(),rm.getDatasourceId(),rm.getTableName(),rm.getQueryBatchTime(),
					rm.getDestNodeId(),rm.getDestDatasourceId(),rm.getDestTableName(), rm.getSubId(),
					rm.getSelectNum(),  rm.getSelectEndTime(), rm.getSendNum(),  rm.getSendEndTime(), 
					rm.getRcvNum(), rm.getRcvEndTime(),rm.getInsertNum(),rm.getUpdateNum(),rm.getDeleteNum(), rm.getSplitEndTime(), rm.getAreaId(), rm.getMngNodeId() };
			
			upsql = "update run_moni_log set nodeid=?,datasourceid=?,tablename=?,destnodeid=?,destdatasourceid=?,desttablename=?,selectnum=?,selectendtime=?,sendnum=?,sendendtime=?,rcvnum=?,rcvendtime=?,insertnum=?,updatenum=?,deletenum=?,splitendtime=?,areaid=?,mng_node_id=? where propid=? and querybatchtime=? ";
			upobj = new Object[] { rm.getNodeId(), rm.getDatasourceId(), rm.getTableName(), rm.getDestNodeId(),rm.getDestDatasourceId(),rm.getDestTableName(), 
					rm.getSelectNum(), rm.getSelectEndTime(), rm.getSendNum(), rm.getSendEndTime(), rm.getRcvNum(), rm.getRcvEndTime(),
					rm.getInsertNum(), rm.getUpdateNum(), rm.getDeleteNum(), rm.getSplitEndTime(), rm.getAreaId(), rm.getMngNodeId(), rm.getPropId(), rm.getQueryBatchTime() };
			
			// Same subId rule as type 1; 18 set values and 2 keys grow to 21 parameters.
			if (rm.getSubId()!=null && !rm.getSubId().equals("null") && rm.getSubId().length()>0) {
				upsql += " and subid=?";
				upobj = new Object[] { rm.getNodeId(), rm.getDatasourceId(), rm.getTableName(), rm.getDestNodeId(),rm.getDestDatasourceId(),rm.getDestTableName(), 
						rm.getSelectNum(), rm.getSelectEndTime(), rm.getSendNum(), rm.getSendEndTime(), rm.getRcvNum(), rm.getRcvEndTime(),
						rm.getInsertNum(), rm.getUpdateNum(), rm.getDeleteNum(), rm.getSplitEndTime(), rm.getAreaId(), rm.getMngNodeId(), rm.getPropId(), rm.getQueryBatchTime(), rm.getSubId() };
			}
			
		} else{
			// Any other type writes only receive-side figures, so a row first created here leaves
			// nodeid, table, destination and area columns unset until a type 1 or 2 record updates
			// it.
			insql = "insert into run_moni_log (dbid,propid,querybatchtime,subid,rcvnum,rcvendtime,insertnum,updatenum,deletenum,splitendtime,mng_node_id) values (?,?,?,?,?,?,?,?,?,?,?)";
			inobj = new Object[] { rm.getDbId(), rm.getPropId(), rm.getQueryBatchTime(), rm.getSubId(),
					rm.getRcvNum(), rm.getRcvEndTime(),rm.getInsertNum(),rm.getUpdateNum(),rm.getDeleteNum(), rm.getSplitEndTime(), rm.getMngNodeId() };
			
			upsql = "update run_moni_log set rcvnum=?,rcvendtime=?,insertnum=?,updatenum=?,deletenum=?,splitendtime=?,mng_node_id=? where propid=? and querybatchtime=? ";
			upobj = new Object[] { rm.getRcvNum(), rm.getRcvEndTime(), rm.getInsertNum(), rm.getUpdateNum(), rm.getDeleteNum(), rm.getSplitEndTime(), rm.getMngNodeId(), rm.getPropId(), rm.getQueryBatchTime() };
			
			if (rm.getSubId()!=null && !rm.getSubId().equals("null") && rm.getSubId().length()>0) {
				upsql += " and subid=?";
				upobj = new Object[] { rm.getRcvNum(), rm.getRcvEndTime(), rm.getInsertNum(), rm.getUpdateNum(), rm.getDeleteNum(), rm.getSplitEndTime(), rm.getMngNodeId(), rm.getPropId(), rm.getQueryBatchTime(), rm.getSubId() };
			}
		}
		// Returns executeSql's result; the caller ignores it.
		return executeSql(conn, pst, insql, inobj, upsql, upobj);
	}
	
	public static Connection getConnfromPool() throws Exception {
		// Each call takes a new connection from the system pool; callers must hand it back through
		// releaseConnection.
		return SystemDbPool.getInstance().getConnection();
	}
	

	/**
	 * Closes result set, statement and connection in that order, each in its own try so one
	 * failing close does not skip the others; null arguments are skipped.
	 */
	public static void releaseConnection(Statement stt, ResultSet rs, Connection conn){
		try{
			if (rs!=null)
				rs.close();
		}catch(Throwable e){
			logger.error("error :", e);
			
		}
		
		try{
			if (stt!=null)
				stt.close();
		}catch(Throwable e){
			logger.error("error :", e);
		}
		
		try{
			if (conn!=null)
			{
				conn.close();
				conn = null;
			}
		}catch(Throwable e){
			logger.error("error :", e);
		}
	}
	
	/**
	 * The insert runs only when the update reports 0 rows or returns -1 for an empty statement. A
	 * run with no exception returns 1 even if the insert touched nothing. After an exception it
	 * logs and returns the count so far: -1 if the update threw, or the update's 0 or -1 if the
	 * insert threw.
	 */
	public static int executeSql(Connection conn, PreparedStatement pst, String insql, Object[] inobj, String upsql, Object[] upobj) {
		int i = -1;
		try {
			i = executeSqlupdate(conn, pst, upsql, upobj);
			if (i <= 0) {
				i = executeSqlupdate(conn, pst, insql, inobj);
			}
		} catch (Exception e) {
			logger.error("error :", e);
			return i;
		}
		return 1;
	}
	
	/**
	 * Prepares sql on the caller's connection, binds values to placeholders 1..n in array order
	 * and returns the affected-row count; null or empty sql returns -1 without touching the
	 * database. The statement is closed in finally, and the connection stays open.
	 */
	public static int executeSqlupdate(Connection conn, PreparedStatement pst, String sql, Object... values) throws Exception {
		int n = -1;
		try {
			if (sql==null || sql.equals("")) return n;
			pst = conn.prepareStatement(sql);
			if (values != null)
				for (int i = 0; i < values.length; i++) {
					pst.setObject(i + 1, values[i]);
				}
			n = pst.executeUpdate();
		} catch (Exception e) {
			// Rethrown so executeSql can decide the return value, after finally has closed the
			// statement.
			throw e;
		} finally {
			RunMoniLogHandler.releaseConnection(pst, null, null);
		}
		return n;
	}
}
