/*
 * Enables, disables, undeploys or redirects a synchronisation task for "task_0003" requests. The
 * request's opType first drives operatorBusin, which rewrites the task's rows in the system
 * database. For enable or disable, the matching runtime step then runs: a database trigger or CDC
 * subscription plus a process job for business data (dataType 0), or a file job for file data
 * (dataType 1). If that runtime step throws, the stored state is flipped to the opposite value and
 * the response carries code -1 with the exception.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.schedule.FileJobUtils;
import com.pelbevia.dip.schedule.ProcessJobUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskOperateHandler implements IAgentHandler {

	private static final Logger logger = LoggerFactory
			.getLogger(TaskOperateHandler.class);

	@Override
	public String getHandlerCode() {// 本地管理接口启动/停止任务
		return "task_0003";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			Map<String, Object> prop = request.getProperties();
			String opType = (String) prop.get("opType");
			String taskId = (String) prop.get("taskId");
			String businSource = (String) prop.get("businSource");
			// These casts unbox Integer values, so a request without exchangeType or dataType
			// throws NullPointerException before any table is touched; the outer Throwable handler
			// turns it into code -1.
			int exchangeType = (int) prop.get("exchangeType");
			int dataType = (int) prop.get("dataType");
			// State is written before the runtime step so the catch below can undo it. Example:
			// opType "enable", dataType 0, exchangeType 1 sets res_task.enable and res_prop.status
			// to 1, enables the trigger on businSource, then starts the job; if the trigger step
			// throws, both columns are reset to 0.
			operatorBusin(prop, opType);// 更新主表
			try {
				if ("enable".equalsIgnoreCase(opType)) {
					if (dataType == 0){// 业务数据
						// Exchange type 1 needs a trigger on the source database and type 4 a CDC
						// subscription; any other type goes straight to starting the job.
						if (1 == exchangeType) {
							operatorTrigger(businSource, taskId);
						} else if (4 == exchangeType) {
							operatorCDCSubInfo(businSource, taskId);
						}
						operatorStart(taskId);
					}else if(1 == dataType){
						operatorFileTaskStart(taskId);
					}
				} else if ("disable".equalsIgnoreCase(opType)) {
					// Disabling only stops the job or file job; triggers and CDC subscriptions are
					// not touched here.
					if (dataType == 0)
						operatorStop(taskId);
					if(1 == dataType )
						operatorFileTaskStop(taskId);
				}
			} catch (Exception e) {
				// Only failures of the runtime step are compensated; an exception from the first
				// operatorBusin reaches the outer handler with nothing rolled back.
				logger.error("when startOrStop[{}] task occur error: ", opType, e);
				if ("enable".equalsIgnoreCase(opType)) {
					operatorBusin(prop, "disable");// 启用失败，改为停用
				} else if ("disable".equalsIgnoreCase(opType)) {
					operatorBusin(prop, "enable");// 停用失败，改为启用
				}
				resp.setResponseCode(-1);
				resp.setResposneContent(e);
			}
		} catch (Throwable th) {
			logger.error("error : ", th);
			resp.setResponseCode(-1);
			resp.setResposneContent(th);
		}
		return resp;
	}

	/**
	 * Looks up the named business pool and asks it to enable or create the task's CDC
	 * subscription, passing empty strings for the last two arguments. An unknown source raises an
	 * exception naming it.
	 */
	private void operatorCDCSubInfo(String sourceDB, String taskId)
			throws Exception {
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(sourceDB);
		if (pool != null) {
			pool.operaterCDCSubInfo(taskId, "", "");// 启用 已订阅或订阅
		} else {
			throw new Exception(new StringBuilder().append("not found datasource:").append("[")
					.append(sourceDB).append("]  in the businPool").toString());
		}
	}

	private void operatorFileTaskStart(String taskId) {
		FileJobUtils.warpFileJob(taskId, false);//新增或启用文件同步任务
	}

	private void operatorFileTaskStop(String taskId) throws Exception {
		FileJobUtils.stopFileTaskJob(taskId);
	}

	private void operatorStart(String taskId) throws Exception {
		// Start and stop both address the job through the same "pro.work.db" identifier together
		// with the task id.
		ProcessJobUtils.startJobByTaskId(taskId, "pro.work.db");
	}

	private void operatorStop(String taskId) throws Exception {
		ProcessJobUtils.stopJobByTaskId(taskId, "pro.work.db");
	}

	private void operatorTrigger(String busionSource, String taskId)
			throws Exception {
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(busionSource);
		if (pool != null) {
			pool.operaterTrigger(taskId, "", "");// 启用
		} else {
			throw new Exception(new StringBuilder().append("not found datasource:").append("[")
					.append(busionSource).append("]  in the businPool").toString());
		}
	}

	/**
	 * 对业务操作，enable，disable
	 * 
	 * @param prop
	 * @param opType
	 * @throws Exception
	 */
	private void operatorBusin(Map<String, Object> prop, String opType)
			throws Exception {
		String taskId = (String) prop.get("taskId");
		// unDeployState deletes the task's destination-node rows and its res_task row. Enable and
		// disable set res_task.enable and res_prop.status to 1 or 0. updateDestNode, matched
		// case-sensitively unlike the others, sets the task's destination-node rows to status 1.
		// Any other opType changes nothing.
		if ("unDeployState".equalsIgnoreCase(opType)) {
			deteleTaskInfo(taskId);
		} else if ("enable".equalsIgnoreCase(opType)) {
			updateTask(1, taskId);
			String sql = "update res_prop set status = 1 where taskId = ?";
			SystemJdbcTemplate.executeSqlupdate(sql, taskId);

		} else if ("disable".equalsIgnoreCase(opType)) {
			updateTask(0, taskId);
			String sql = "update res_prop set status = 0 where taskId = ?";
			SystemJdbcTemplate.executeSqlupdate(sql, taskId);
		}else if("updateDestNode".equals(opType)){
		    updatePropDestnode(taskId);
		}
	}

	private void updateTask(int enable, String taskId)
			throws Exception {
		String sqld = "update res_task set enable=? where taskId = ?";
		SystemJdbcTemplate.executeSqlupdate(sqld, enable, taskId);
	}
	
	private void updatePropDestnode(String taskId)
            throws Exception {
	    String sqld = "update t_dip_prop_destnode set status=? where task_id = ?";
	    SystemJdbcTemplate.executeSqlupdate(sqld, 1, taskId);
	}
	private void deteleTaskInfo(String taskId) throws Exception {
		String sqld = "delete from t_dip_prop_destnode where task_id = ?";
		String sqlr = "delete from res_task where taskId = ?";
		// Destination-node rows are deleted before the res_task row, each by its own
		// executeSqlupdate call.
		SystemJdbcTemplate.executeSqlupdate(sqld, taskId);
		SystemJdbcTemplate.executeSqlupdate(sqlr, taskId);
	}
}
