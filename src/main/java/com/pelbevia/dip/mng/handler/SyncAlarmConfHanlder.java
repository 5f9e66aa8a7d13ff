/*
 * Applies one alarm configuration from a control request to the local alarm_conf table. The
 * alarmMsg property holds an AlarmConf as JSON; opType "delete" removes the row by id, and any
 * other value updates it or inserts it when no row matched. handMsg first checks that the local
 * node exists in the management route tree, then callBackDo runs the database work under the
 * handler's lock, and operaterDo builds and runs the SQL. Any Throwable becomes a -1 response
 * carrying its message.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.beans.AlarmConf;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncAlarmConfHanlder implements IAgentHandler {
	
	/**
	 * When non-null, replaces the centre node id of every incoming configuration before it is
	 * stored.
	 */
	private String logicId;

	
	private static final Logger logger = LoggerFactory.getLogger(SyncAlarmConfHanlder.class);
	
	@Override
	public String getHandlerCode() {
		return "bus_sync_alarm_conf";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			Map<String, Object> propMap = request.getProperties();
			String opType = (String)propMap.get("opType");
			// The local node is only checked for presence; the work below does not use it.
			RouteNode localNode = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
				if(localNode==null){
					resp.setResponseCode(-1);
					resp.setResposneContent("can not foud the local node from router tree,please restart agent to try ..");
					return resp;
				}
				
				callBackDo(resp, propMap, opType);
		} catch (Throwable th) {
			logger.error("error : ", th);
			resp.setResponseCode(-1);
			resp.setResposneContent(th.getMessage());
		}

		return resp;
	}
	
	/**
	 * Synchronized on the handler instance, so concurrent requests change alarm_conf one at a
	 * time; the work runs only while resp still carries code 0, otherwise the response is logged
	 * and nothing is written.
	 */
	private synchronized void callBackDo(ControlResponse resp,Map<String, Object> propMap,String opType) throws Exception{
		
		if(resp!=null && resp.getResponseCode()==0){
			operaterDo(propMap, opType);
		}else{
			logger.error("sync alarm conf info error :[{}] ",resp);
		}
	}
	
	private void operaterDo(Map<String, Object> propMap,String opType) throws Exception{
		String msg = (String)propMap.get("alarmMsg");
		// A missing or empty alarmMsg ends the call without writing, leaving the response as it
		// was.
		if(StringUtils.isEmpty(msg))return;
		AlarmConf conf = JsonHelper.fromJson(msg, AlarmConf.class);
		if(logicId!=null){
			conf.setCenterNodeId(logicId);
		}
		int r = -1;
		if("delete".equals(opType)){
			String sql = "delete from alarm_conf where id = ? ";
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("alarm_conf sql [").append(sql).append("]").toString());
			}
			// Deletes by id only; r receives the number of rows removed.
			r = SystemJdbcTemplate.executeSqlupdate(sql, conf.getId());
		}else{
			String sqlu = "update alarm_conf set id=?,name=?,pop_or_url=?,form_email=?,port=?,pwd=?,m_code=?,sys_name=?,account=?,to_email_or_phone=?,conf_type=?,logic_node_id=?,moni_obj_type=?,user_name=?,update_time=?,active_=?,interval_time=?,center_node_id=? where id =?";
			String sqli = "insert into alarm_conf (id,name,pop_or_url,form_email,port,pwd,m_code,sys_name,account,to_email_or_phone,conf_type,logic_node_id,moni_obj_type,user_name,update_time,active_,interval_time,center_node_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
			// The 19 values follow the update's placeholders: 18 set columns in order, then the id
			// again for the where clause.
			Object [] up = {conf.getId(),conf.getName(),conf.getPopOrUrl()
					,conf.getFormEmail(),conf.getPort(),conf.getPwd(),conf.getmCode(),conf.getSysName(),conf.getAccount()
					,conf.getToEmailOrPhone(),conf.getConfType(),conf.getLogicNodeId(),conf.getMoniObjType(),conf.getUserName()
					,conf.getUpdateTime(),conf.getActive(),conf.getIntervalTime(),conf.getCenterNodeId(),conf.getId()};
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("alarm_conf sql [").append(sqlu).append("]").toString());
			}
			r = SystemJdbcTemplate.executeSqlupdate(sqlu, up);
			// An update touching no row means the id is not stored yet, so the insert runs
			// instead.
			if(r<=0){
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("alarm_conf sql [").append(sqli).append("]").toString());
				}
				// the insert takes every update value except the trailing where-id
				r = SystemJdbcTemplate.executeSqlupdate(sqli, Arrays.copyOfRange(up, 0, up.length-1));
			}
		}
		// r is the row count of the last statement run, or -1 if none ran.
		logger.info("operater sync alarm conf result :[{}}",r);
	}

	

	

}
