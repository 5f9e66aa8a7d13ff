/*
 * Reports connection pool usage for one data source, but only when this node is the request's
 * destNodeId. handMsg confirms the local node is in the manager route tree; operatorDo then picks
 * the system or business pool, opens and closes one connection, and returns the pool's active and
 * idle counts.
 */
package com.pelbevia.dip.mng.handler;

import com.alibaba.druid.pool.DruidDataSource;
import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.SystemDbPool;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryDataSourceStateHandler implements IAgentHandler{

	private static Logger logger = LoggerFactory.getLogger(QueryDataSourceStateHandler.class);
	
	@Override
	public String getHandlerCode() {
		return "queryDataSourceState";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		
		
		ControlResponse response = new ControlResponse();
		try {
			//1.检查节点是否存在
			RouteNode node = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
			if(node == null) {
				response.setResponseCode(-1);
				response.setResposneContent("not found nodeId :["+MngAgent.getSysConfiger().getLocalNodeCode()+"] in router tree");
				return response;
			}
			
			Map<String,Object> prop = request.getProperties();
			String dataSourceId = (String) prop.get("dataSourceId");
			String destNodeId = (String)prop.get("destNodeId");
			//2.检查目标节点是否为本节点
			if(node.nodeInfo.selfId.equals(destNodeId)) {
				response = operatorDo(dataSourceId);
			}
			return response;
		} catch (Throwable th) {
			logger.error("error : ",th);
			response.setResponseCode(-1);
			response.setResposneContent(th.getMessage());
			return response;
		}
	}
	
	
	private ControlResponse operatorDo(String dataSourceId)throws Exception{
		ControlResponse resp = new ControlResponse();
		//1.检查返回的是否空
		if(dataSourceId == null || dataSourceId.equals("")){
			//数据源id不存在，无法定位到数据源，不执行操作。返回原因。
			resp.setResponseCode(-1);
			resp.setResposneContent("dataSourceId is null.");
		}else{
			//数据源也分业务系统和本地的系统数据库
			DataSource source = null;
			// Only the id "mysql_platform" selects the system database pool; every other id is
			// looked up through DataBasePoolFactory.
			if(dataSourceId.equals("mysql_platform")){
			    //系统数据库
				source = SystemDbPool.getInstance().getSource();
			}else{
				//业务系统
				BusinessDbPool pool = DataBasePoolFactory.getDBPool(dataSourceId);
				source = pool.getSource();
			}
			
			Map<String,Integer> map = new HashMap<String,Integer>();
			int numActive = 0;
			int numIdle = 0 ;
			
			Connection conn =null;
			//尝试获取一次连接并随即释放
			try {
				conn = source.getConnection();
			} catch (Exception e) {
				// A failed connection attempt is only logged, so the counts below are still read
				// and reported.
				logger.error("error:",e);
			} finally {
				if(conn!=null) {
					conn.close();
				}
			}
			// The cast expects both kinds of pool to be Druid pools; any other DataSource throws
			// here and handMsg reports it.
			DruidDataSource bs = (DruidDataSource)source;
			//获得连接池中的空闲连接数
			numIdle =   bs.getPoolingCount();
			//获得连接池中的活动连接数
			numActive = bs.getActiveCount();
				
			//3.进行组合，并存放需要返回的消息体
			map.put("0",numActive);
			// Keys are strings: "0" holds active and "1" idle connections, so one connection in
			// use and two pooled gives {"0":1,"1":2}.
			map.put("1",numIdle);
			logger.debug("numIdle="+numIdle+",numActive="+numActive);
			resp = ControlResponse.constructSuccessResponse(map);
		}
		return resp;
	}
}
