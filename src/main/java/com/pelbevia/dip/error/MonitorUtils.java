/*
 * Drops repeated monitor records with a shared in-memory filter, then routes the ones that get
 * through by the sending node's place in the manager route tree. For a node of type "M", a record
 * is written to system_monitor_data, or, when its error message equals the Normal alert type, the
 * matching rows are copied to history and deleted. A node with a parent also queues the record
 * under "bus_sys_error_log" for reporting upward. reportMonitorData queues a record directly,
 * without the filter or the tree lookup.
 */
package com.pelbevia.dip.error;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.moni.task.AbstractMoniTask;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.sms.AlarmWorkCenter;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(MonitorUtils.class);
	
	/**
	 * Maps each filter key to the last value seen for it, for all callers. An entry expires the
	 * configured number of minutes after it is written, so an identical record gets through again
	 * once its entry is gone. The class cannot load unless MngAgent's configuration can already be
	 * read.
	 */
	private static Cache<String, String> errorFilterCache = CacheBuilder.newBuilder().maximumSize(100000L).expireAfterWrite(
			MngAgent.getSysConfiger().getCacheCheckTime(), TimeUnit.MINUTES).build();

	public final static String insertSql = "insert into system_monitor_data (id,node_id,op_time,source,target,action,error_msg,monitor_context,pk_info,file_name,"
            + "moni_object_id,monitor_type,flow_stage,mng_node_id,sendFlag)"
            +"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Adds CURDATE(), an empty string and 0 after every current column, so the history table needs
	 * the same columns plus three trailing ones in that order. The five parameters are in the same
	 * order as deleteSql, so both statements match the same rows.
	 */
	public final static String insertFromSql = "insert into system_monitor_data_history " +
			"select *,CURDATE(),'',0 from system_monitor_data where source = ? and node_id = ? and moni_object_id = ? and monitor_type = ? and mng_node_id = ?";
	
	public final static String deleteSql = "delete from system_monitor_data where source = ? and node_id = ? and moni_object_id = ? and monitor_type = ? and mng_node_id = ?";

	public final static String validateSql = "select 1 from system_monitor_data where source = ? and node_id = ? and moni_object_id = ? and monitor_type = ? and mng_node_id = ?";
	
	public static final String MNodeType = "M";
	
	/**
	 * The filter runs first and stores the record's value even if the method then stops because
	 * the tree or node is missing. An identical record sent before that entry expires is then
	 * dropped.
	 */
	public static void doMonitor(SystemMonitorData smd){		
		//不需要缓存
		if(!isNeedCached(smd)){
			return ;
		}	
		
		ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
		if(tree == null){
			logger.warn("the ManagerRouteTree is null!");					
			return ;
		} 
		
		RouteNode node = tree.findById(smd.getNodeId());
		if(node == null){
			logger.warn("the localNode[{}] is null!", smd.getNodeId());
			return ;
		}
		
		// The two checks are independent: an "M" node that also has a parent gets both the local
		// write and the upward report.
		if(node.nodeInfo.type.equals(MNodeType)){
			operateMonitorData(smd);
		}
		
		if(node.hasParent()){
			logger.debug("cache the monitor data nodeId[{}],source[{}],objectId[{}],monitorType[{}],mngNodeId[{}],to[{}],errorMsg[{}]  to report!",
					new Object[]{smd.getNodeId(), smd.getSource(), smd.getMoniObjectId(),smd.getMonitorType(),smd.getMngNodeId(),smd.getTo(),smd.getErrorMsg()});
			CacheContext.getInstance().cacheSystemElement(new CacheElement(smd, "bus_sys_error_log"));
		}
	}
	
	public static void doSysMonitor(SystemMonitorData smd){
		doMonitor(smd);
	}
	
	/**
	 * Returns -1 for null input or a failed statement. Otherwise it returns the affected row count
	 * from the insert, or from the delete when the record is Normal.
	 */
	public static int operateMonitorData(SystemMonitorData smd){
		if(smd==null) {
			logger.info("the SystemMonitorData is null!");
			return -1;
		}
		if(AbstractMoniTask.AlertType.Normal.toString().equals(smd.getErrorMsg())) {
			return moveMonitorData(smd);
		} else {
			return insertMonitorData(smd);
		}
	}
	
	/**
	 * Skips the duplicate filter and the route-tree checks that doMonitor applies, and always
	 * returns 0 once the record is queued.
	 */
	public static int reportMonitorData(SystemMonitorData smd){
		if(smd==null) {
			logger.info("the SystemMonitorData is null!");
			return -1;
		}
		logger.debug("cache the monitor data nodeId[{}],source[{}],objectId[{}],monitorType[{}],mngNodeId[{}],to[{}],errorMsg[{}]  to report!",
				new Object[]{smd.getNodeId(), smd.getSource(), smd.getMoniObjectId(),smd.getMonitorType(),smd.getMngNodeId(),smd.getTo(),smd.getErrorMsg()});
		CacheContext.getInstance().cacheSystemElement(new CacheElement(smd, "bus_sys_error_log"));
		return 0;
	}

	/**
	 * The 15 arguments follow the column order of insertSql. The id is freshly generated and
	 * sendFlag starts at 0.
	 */
	private static int insertMonitorData(SystemMonitorData smd) {
		try {
			return SystemJdbcTemplate.executeSqlupdate(insertSql,
					StringUtil.getRandomId(), smd.getNodeId(),
					smd.getOpTime(), smd.getSource(),smd.getTarget(), smd.getAction(),
					smd.getErrorMsg(), smd.getMonitorContext(), 
					smd.getPkInfo(), smd.getFileName(), smd.getMoniObjectId(), smd.getMonitorType(),
					smd.getFlowStage(), smd.getMngNodeId(),0);
		} catch (Exception e) {
			logger.error("error :", e);
			return -1;
		}
	}

	/**
	 * The copy and the delete run as separate statements. If the copy succeeds and the delete
	 * fails, the method returns -1 while the rows are already in history. The result is the delete
	 * count: 0 when no current row matched. checkAlarm runs only after both statements succeed.
	 */
	private static int moveMonitorData(SystemMonitorData smd) {
		int result = 0;
		try {
			result = SystemJdbcTemplate.executeSqlupdate(
					insertFromSql,
					smd.getSource(), smd.getNodeId(), smd.getMoniObjectId(),smd.getMonitorType(), smd.getMngNodeId());
		} catch (Exception e) {
			logger.error(insertFromSql, new Object[]{smd.getSource(), smd.getNodeId(), smd.getMoniObjectId(),smd.getMonitorType(), smd.getMngNodeId()});
			logger.error("error :", e);
			return -1;
		}
		try {
			result = SystemJdbcTemplate.executeSqlupdate(
					deleteSql,
					smd.getSource(), smd.getNodeId(), smd.getMoniObjectId(),smd.getMonitorType(), smd.getMngNodeId());
		} catch (Exception e) {
			logger.error(deleteSql, new Object[]{smd.getSource(), smd.getNodeId(), smd.getMoniObjectId(),smd.getMonitorType(), smd.getMngNodeId()});
			logger.error("error:", e);
			return -1;
		}

		AlarmWorkCenter.checkAlarm(smd);

		return result;
	}
	
	/**
	 * By default the key is nodeId-monitorType-source and the value is the error message. For
	 * example, N1-cpu-S1 with "High" sent twice blocks the second record, and a later "Normal"
	 * differs, so it passes and replaces the stored value. For flow types, the error text is part
	 * of the key and the value equals the key, so only an exact repeat is blocked. For CHECKFLOW,
	 * the value includes monitorContext, so the same error with a new context gets through.
	 */
	private static boolean isNeedCached(SystemMonitorData smd){
		boolean isNeedCached = true;
		String key = new StringBuilder().append(smd.getNodeId()).append("-").append(smd.getMonitorType()).append("-").append(smd.getSource()).toString();
		String moniType = smd.getMonitorType();
		String value = smd.getErrorMsg();
		if(MoniObjects.getFlowTypes().contains(moniType)){
			key = new StringBuilder().append(smd.getNodeId()).append("-").append(smd.getSource()).append("-").append(smd.getTarget()).append("-").append(smd.getErrorMsg()).toString();
			value = key;
		}
		else if(MoniObjects.CHECKFLOW.getValue().equals(moniType)){
			key = new StringBuilder().append(smd.getNodeId()).append("-").append(smd.getMoniObjectId()).append("-").append(smd.getErrorMsg()).toString();
			value = new StringBuilder().append(smd.getNodeId()).append("-").append(smd.getMoniObjectId()).append("-").append(smd.getMonitorContext()).toString();
		}					
		
		String lastValue = errorFilterCache.getIfPresent(key);
		// An empty stored value counts as absent, so a record whose value is an empty string is
		// never blocked. On the default path the error message must not be null, because Guava's
		// cache rejects null values.
		if(StringUtils.isEmpty(lastValue)){
			errorFilterCache.put(key, value);
		}
		else if(lastValue.equals(value)){
			isNeedCached = false;
		}else{
			errorFilterCache.put(key, value);
		}
		
		logger.debug("the monitor data nodeId[{}],source[{}],objectId[{}],monitorType[{}],mngNodeId[{}],to[{}],errorMsg[{}] cache: key[{}],lastValue[{}],currentValue[{}],isNeedCached[{}]",
				new Object[]{smd.getNodeId(), smd.getSource(), smd.getMoniObjectId(),smd.getMonitorType(),smd.getMngNodeId(),smd.getTo(),smd.getErrorMsg(),key,lastValue,value,isNeedCached});
		return isNeedCached;
	}
}
