/*
 * Carries out publish-resource commands sent to this node: switching a resource on or off,
 * dropping its capture trigger, or removing its definition. handMsg acts only when destNodeId
 * equals the local node code and pubResId is non-blank, then dispatches on opType. The opType
 * names are distinct, so at most one branch runs. Enabling stores the new status first and only
 * then sets up capture and the publishing process, undoing the status change if setup fails.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.message.VerifyNullList;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.PubJobUtils;
import com.pelbevia.dip.util.PlatFormAES;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 功能描述:  发布资源同步
 */
public class SyncPubResourceHandler implements IAgentHandler {
	private static final Logger logger = LoggerFactory.getLogger(SyncPubResourceHandler.class);
 
	/* (non-Javadoc)
	 * @see com.pelbevia.dip.mng.handler.IAgentHandler#getHandlerCode()
	 */
	@Override
	public String getHandlerCode() {
		return "pub_0001";
	}

	/* (non-Javadoc)
	 * @see com.pelbevia.dip.mng.handler.IAgentHandler#handMsg(com.pelbevia.dip.mng.ControlRequest)
	 */
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			//1.获取参数
			Map<String, Object> prop = request.getProperties();
			String opType = (String)prop.get("opType");
			String destNodeId = (String)prop.get("destNodeId");
			String localId = MngAgent.getSysConfiger().getLocalNodeCode();
			String pubResId = (String)prop.get("pubResId");
			// A null local node code throws here and is reported as a failure, while a null
			// destNodeId simply fails the match.
			if(localId.equals(destNodeId)&&StringUtils.isNotBlank(pubResId)){
				if("deleteTrigger".equalsIgnoreCase(opType)){
					// Unboxing a missing pubModel throws NullPointerException, which the outer
					// catch turns into code -1.
					int pubM =(Integer)prop.get("pubModel");
					String dataSourceId =(String)prop.get("dataSourceId");
					String tableName =(String)prop.get("tableName");
					// Triggers are dropped only for pubModel 0; any other model returns success
					// without doing any work.
					if(pubM==0){
						logger.debug("drop trigger =================================");
						dropPubResourceTrigger(dataSourceId,tableName);
						logger.debug("drop trigger =================================ok");
					}
				}
				if("enable".equals(opType)){
					int pubM =(Integer)prop.get("pubModel");
					String dataSourceId =(String)prop.get("dataSourceId");
					//状态修改成功后才能创建触发器，修改失败不能继续，返回失败，统一设置可用或不可用
					 int i = updatePub(1,pubResId);
					 // When the status update touches no row, setup is skipped and the response
					 // stays successful.
					 if(i>0){
						 // pubModel 0 installs a source-table trigger and pubModel 3 registers CDC
						 // subscription info; any other value only starts the process. Any
						 // exception resets the status to 0, so the stored status matches a
						 // process that never started.
						 try {
							 if(pubM==0)// 源表变化
	             		   			doPubTrigger(pubResId,dataSourceId);
						     else if(3==pubM) //CDC 入库
						   		    doPubCDCSubInfo(pubResId,dataSourceId);
						     operaterStart(pubResId, resp);
						} catch (Exception e) {
							updatePub(0,pubResId);
							resp.setResponseCode(-1);
							resp.setResposneContent("start pub res error : "+e.getMessage());
							logger.error("when startOrStop pub occur error,but update status to old success: ",e);
						}
					 }
				}
				if("disable".equals(opType)){
					 int i = updatePub(0,pubResId);
					 // The process is stopped only after status 0 is stored. operaterStop reports
					 // stop failures in resp itself instead of throwing them.
					 if(i>0){
						 try {
							 	operaterStop(pubResId, resp);
							} catch (Exception e) {
								updatePub(1,pubResId);
								logger.error("when startOrStop pub occur error,but update status to old success: ",e);
							}
					 }
					
				}
				if("unDeploy".equals(opType)){
					unDeploy(pubResId,resp);
				}
			}
		} catch (Throwable th) {
			logger.error(th.getMessage());
			resp.setResponseCode(-1);
			resp.setResposneContent(th.getMessage());
		}
		return resp;
	}
	private void operaterStop(String pubId,ControlResponse resp){
		try {
			PubJobUtils.stopPubprocess(pubId);
		} catch (Exception e) {
			resp.setResponseCode(-1);
			resp.setResposneContent("stop pub res process error : "+e.getMessage());
			logger.error("error : ",e);
		}
	}
	
	/**
	 * Starts the publishing process under this node's own code. Exceptions propagate so that the
	 * enable branch can roll back the status.
	 */
	private void operaterStart(String pubId,ControlResponse resp) throws Exception{
		 
			PubJobUtils.startPubprocess(pubId,MngAgent.getSysConfiger().getLocalNodeCode()); 
 
	}
	//创建触发器
   private void doPubTrigger(String pubId ,String sourceId) throws Exception{
	   // An unknown data source id fails with a message naming both ids, which sends the enable
	   // branch into its rollback.
	   BusinessDbPool pool = DataBasePoolFactory.getDBPool(sourceId);
	   if(pool==null)throw new Exception("not found source :["+sourceId+"] for this pubId :["+pubId+"]");
	   pool.operaterTrigger("", "", pubId);
   }
   
   private void doPubCDCSubInfo(String pubId ,String sourceId) throws Exception{
	   BusinessDbPool pool = DataBasePoolFactory.getDBPool(sourceId);
	   if(pool==null)throw new Exception("not found source :["+sourceId+"] for this pubId :["+pubId+"]");
	   pool.operaterCDCSubInfo("", "", pubId);
   }
   
 //删除触发器
   private void dropPubResourceTrigger(String dataSourceId ,String tableName){
	   //将该表对应触发器删除
	    String dbSql ="select db_type,driver,url,db_user,db_pwd,schema_name,db_type from datasource where id =?";
		// Connection details come from the system datasource table. An unknown id returns quietly
		// with nothing dropped.
		Map<String, Object> dbRet = SystemJdbcTemplate.queryUniqueRowFromDB(dbSql, new Object[]{dataSourceId});
		if(dbRet==null||dbRet.size()==0)return ;
		String driver=(String)dbRet.get("driver");
		String usr=(String)dbRet.get("db_user");
		String url = (String)dbRet.get("url");
		String pwd= (String)dbRet.get("db_pwd");
		pwd  = PlatFormAES.getDecryptResultStr(pwd);
		String type=(String)dbRet.get("db_type");//oracle mysql
		String schemaName=(String)dbRet.get("schema_name");
		Connection conn = SystemJdbcTemplate.getDbConnection(driver, url, pwd,	usr);
		// If no connection can be opened, the drop is skipped without error.
		if (conn == null) return ;
		// dropTrigger takes a list of tables; here the list holds only the table named in the
		// request.
		List<String> tns = new VerifyNullList<String>();
		tns.add(tableName);
		try {
			SystemJdbcTemplate.dropTrigger(conn, schemaName,tns, type);
		} catch (Exception e) {
			logger.error("error :",e);
			// Wrapping the failure as a RuntimeException lets it reach the outer catch in handMsg
			// and set code -1. The connection is still closed in the finally block.
			throw new RuntimeException(e);
		}finally{
			if (conn != null) {
				try {
					conn.close();
					conn=null;
				} catch (SQLException e) {
					logger.error("error :",e);
				}
			}
		}  
   }
   private int  updatePub(int status ,String pubId) throws Exception {
	     // 更新pub_resource  --pub_0001
	    String sql ="update pub_resource set status=? where id=?";
	    return SystemJdbcTemplate.executeSqlupdate(sql, status, pubId); 
   } 

   private void unDeploy(String pubId ,ControlResponse resp) {
	    //删除pub_resource、pub_sub_relation、pub_db_res_relation、pub_db_res_table、pub_db_resource
	   try {
		   // Rows are deleted in this order, with relations and tables removed before pub_resource
		   // itself. Each statement runs separately, so a failure stops the loop and leaves the
		   // later rows in place. The failure is written to resp rather than thrown.
		   String pubsubSQL = "delete from pub_sub_relation where pub_id=?";
		   String pubdbresrelationSQL ="delete from pub_db_res_relation where pub_db_resource_id =?";
		   String pubdbrestableSQL ="delete from pub_db_res_table where pub_resource_id =?";
		   String pubdbresSQL ="delete from pub_db_resource where pub_resource_id =?";
		   String pubSQL = "delete from pub_resource where id =?";
		   String[] parmaSqls={pubsubSQL,pubdbresrelationSQL,pubdbrestableSQL,pubdbresSQL,pubSQL};
		   for (String sql : parmaSqls) {
			   SystemJdbcTemplate.executeSqlupdate(sql, pubId);
		   }
	   }catch (Exception e) {
		   resp.setResponseCode(-1);
			resp.setResposneContent("unDeploy pub error : "+e.getMessage());
		   logger.error("error : ",e);
	   }
   }
}
