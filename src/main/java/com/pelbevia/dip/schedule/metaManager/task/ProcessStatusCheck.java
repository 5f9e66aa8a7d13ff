/*
 * Compares, for each process assigned to the local node, the status stored in the database with
 * the live status held by its send proxy, and raises a system monitor event for each mismatch.
 * Quartz calls execute(JobExecutionContext) and the monitor task framework calls execute(); both
 * run the same check, and Quartz never runs two copies at once. checkMonitor turns each mismatch
 * into one monitor record.
 */
package com.pelbevia.dip.schedule.metaManager.task;

import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.error.MonitorUtils;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.moni.task.ITask;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.ProcessStatus;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * <p>类说明: 数据中心流程状态监控
 * <p>类校验: 
 * <p> 如果流程状态在数据库为停止状态，流程实际在运行状态，抛监控 
 * <p> 如果流程状态在数据库为运行状态，流程实际为停止状态，抛监控
 */
@DisallowConcurrentExecution
public class ProcessStatusCheck implements ITask,Job
{
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException 
	{
		execute();
	}

	@Override
	public void execute() 
	{
		String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
		// Both branches are bound to the local node code, res_prop by currentNodeId and
		// pub_resource by logic_node_id; aliasing dbid to id gives both tables one row shape.
		String sql = "SELECT dbid as id,status,mng_node_id from res_prop where record_state = 1 and currentNodeId = ? union all select  id,status,mng_node_id from pub_resource where record_state = 1 and logic_node_id = ?";
		List<Map<String,Object>> flowList = SystemJdbcTemplate.queryRowsFromDB(sql,new Object[]{localNodeId,localNodeId});
		String moniContext = "";
		if(null != flowList && flowList.size() > 0)
		{
			for (Map<String,Object> map : flowList) 
			{
				String propId = (String) map.get("id");
				String status = (String) map.get("status");
				String mngNodeId = (String) map.get("mng_node_id");
				
				ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(propId);
				
				// A stored status of "1" means started and "0" means stopped. Live STOPED or
				// STOPING against "1" is one mismatch, and WORKFREE, WORKBUSY or STARTING against
				// "0" is the other; any other pairing raises nothing.
				if(proxy.getProcessStatus() == ProcessStatus.ProcessWorkStatus.STOPED.toInt() || proxy.getProcessStatus() == ProcessStatus.ProcessWorkStatus.STOPING.toInt())
				{
					if("1".equals(status))
					{
						moniContext = "数据库状态为启动状态，实际未启动。";
						checkMonitor(moniContext,propId,mngNodeId);
					}
				}
				else if(proxy.getProcessStatus() == ProcessStatus.ProcessWorkStatus.WORKFREE.toInt() || proxy.getProcessStatus() == ProcessStatus.ProcessWorkStatus.WORKBUSY.toInt() || proxy.getProcessStatus() == ProcessStatus.ProcessWorkStatus.STARTING.toInt())
				{
					if("0".equals(status))
					{
						moniContext = "数据库状态为停止状态，实际为启动状态。";
						checkMonitor(moniContext,propId,mngNodeId);
					}
				}
			}
		}
	}

	/***
	 * 上报流程状态不一致监控
	 * */
	private static void checkMonitor(String monitorContext, String propId,String mngNodeId) 
	{
		// The event carries the local node as its node id and the checked row's mng_node_id as its
		// manager node, and is always typed CHECKFLOW.
		SystemMonitorData smd = new SystemMonitorData();
		smd.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
		smd.setOpTime(new Date());
		smd.setErrorMsg("流程状态与数据库不一致");
		smd.setMonitorContext(monitorContext);
		smd.setMoniObjectId(propId);
		smd.setMonitorType(MoniObjects.CHECKFLOW.getValue());
		smd.setMngNodeId(mngNodeId);
		MonitorUtils.doSysMonitor(smd);
	}

}
