/*
 * A Quartz job, also run as an ITask, that keeps the shared route tree in step with the latest
 * update times of five configuration tables. Each run builds the tree first if none exists, then
 * reads the five maximum update_time values in one query. On the first run with a tree, it only
 * stores those times in RouteTreeConext. On later runs, it rebuilds the tree and stores the new
 * times when any table's time is newer than the stored one. @DisallowConcurrentExecution keeps
 * Quartz from running two of these refreshes at once.
 */
package com.pelbevia.router.task;

import com.pelbevia.dip.database.SystemDbPool;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.moni.task.ITask;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class TreeRefreshTask implements ITask,Job {
	private static Logger logger = LoggerFactory.getLogger(TreeRefreshTask.class);
	
	/**
	 * Pivots the five per-table maxima into one row. Columns t1..t5 map to server, server_ip,
	 * server_channal, logic_node and node_link, the order execute reads by index 1..5.
	 */
	private static final String MAX_TIME_SQL = "select  MAX(case type when 1 then t  else null end) as t1,"
	+" MAX(case type when 2 then t  else null end) as t2,"
	+" MAX(case type when 3 then t  else null end) as t3,"
	+" MAX(case type when 4 then t  else null end) as t4,"
	+" MAX(case type when 5 then t  else null end) as t5"
	+" from ("
	+" SELECT '1' as type,MAX(s.update_time) AS t\tFROM server s "
	+" union all select '2' as type,MAX(i.update_time) AS t from server_ip i "
	+" union all select '3' as type,MAX(c.update_time) AS t from server_channal c "
	+" union all select '4' as type,MAX(l.update_time) AS t from logic_node l "
	+" union all select '5' as type,MAX(n.update_time) AS t from node_link n"
	+") as tt";
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		execute();
	}
	
	@Override
	public void execute(){
		ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
		if(tree==null){
			try {
				RouteTreeConext.getInstance().initRouteTree();
				tree = RouteTreeConext.getInstance().getManagerRouteTree();
			} catch (Exception e) {
				logger.error("init managerTree error:",e);
			}
		}
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try{
			conn = SystemDbPool.getInstance().getConnection();
			pst = conn.prepareStatement(MAX_TIME_SQL);
			rs = pst.executeQuery();
			while(rs.next()){
				Date maxServerTime = rs.getTimestamp(1);
				Date maxServerIpTime = rs.getTimestamp(2);
				Date maxServerChannalTime = rs.getTimestamp(3);
				Date maxLogicNodeTime = rs.getTimestamp(4);
				Date maxNodeLinkTime = rs.getTimestamp(5);
				// A null stored logic-node time marks the first pass with a tree. Only the times
				// are recorded, with no rebuild.
				if((tree!=null)&&(RouteTreeConext.getInstance().getMaxLogicNodeTime()==null)){
					buildTreeTime(maxServerTime,maxServerIpTime,maxServerChannalTime,maxLogicNodeTime,maxNodeLinkTime);
				}else{
					if((tree!=null)&&(RouteTreeConext.getInstance().getMaxLogicNodeTime()!=null)){
						 boolean flag = checkIsNeedInit(maxServerTime,maxServerIpTime,maxServerChannalTime,maxLogicNodeTime,maxNodeLinkTime);
						if(flag){
							logger.debug("ManagerRouteTree is need to innt.");
							// The rebuild runs before the times are stored, so if initRouteTree
							// throws, the old times remain and the next run retries.
							RouteTreeConext.getInstance().initRouteTree();
							buildTreeTime(maxServerTime,maxServerIpTime,maxServerChannalTime,maxLogicNodeTime,maxNodeLinkTime);
						}
					}
				}
			}
		}catch(Exception e){
			logger.error("Init router error : ",e);
		}finally{
			// Runs on success and on failure, so the pooled connection is handed back either way.
			SystemJdbcTemplate.releaseConnection(pst, rs, conn);
		}
	}
	/**
	 * Rebuild is needed when at least one table's current maximum is newer than the time stored
	 * for it.
	 */
	private boolean checkIsNeedInit(Date maxServerTime,Date maxServerIpTime,Date maxServerChannalTime,Date maxLogicNodeTime,Date maxNodeLinkTime){
		
		boolean flag1 = compareDate(maxServerTime,RouteTreeConext.getInstance().getMaxExchangeServerTime());
		boolean flag2 = compareDate(maxServerIpTime,RouteTreeConext.getInstance().getMaxServerIpTime());
		boolean flag3 = compareDate(maxServerChannalTime,RouteTreeConext.getInstance().getMaxServerChannalTime());
		boolean flag4 = compareDate(maxLogicNodeTime,RouteTreeConext.getInstance().getMaxLogicNodeTime());
		boolean flag5 = compareDate(maxNodeLinkTime,RouteTreeConext.getInstance().getMaxNodeLinkTime());
		if(flag1||flag2||flag3||flag4||flag5){
			return true;
		}
		return false;
	}
	private void buildTreeTime(Date maxServerTime,Date maxServerIpTime,
			Date maxServerChannalTime,Date maxLogicNodeTime,Date maxNodeLinkTime){
		RouteTreeConext.getInstance().setMaxExchangeServerTime(maxServerTime);
		RouteTreeConext.getInstance().setMaxServerIpTime(maxServerIpTime);
		RouteTreeConext.getInstance().setMaxServerChannalTime(maxServerChannalTime);
		RouteTreeConext.getInstance().setMaxLogicNodeTime(maxLogicNodeTime);
		RouteTreeConext.getInstance().setMaxNodeLinkTime(maxNodeLinkTime);
	}
	
	/**
	 * Returns true when start is later than end, or when start is set and end is null. A null
	 * start, as from an empty table, never counts as newer. For example, a start of 10:05 against
	 * an end of 10:00 gives true, and equal times give false.
	 */
	public static boolean compareDate(Date start, Date end) {
		
		if(start == null)
			return false;
		else if(start != null && end == null){
			return true;
		}else if(start.getTime() > end.getTime()){
			return true;
		}
		
		return false;
	}

}
