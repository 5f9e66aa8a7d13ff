/*
 * Carries out an operation on a JSON list of flow ids from the "propMsg" property. handMsg first
 * writes the new state for the whole list to the system database through operatorDo. It then acts
 * on each flow in turn: enabling sets up a trigger or CDC subscription on the business source and
 * starts a database or file job, and disabling stops the job. If any enable or disable step fails,
 * the failed ids are returned with code 2, and every listed flow's stored status is flipped back
 * to the opposite value.
 */
package com.pelbevia.dip.mng.handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.message.VerifyNullList;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.FileJobUtils;
import com.pelbevia.dip.schedule.ProcessJobUtils;
import com.pelbevia.dip.util.PlatFormAES;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @说明 执行流程操作 流程包含启动、停用、删除; 流程运行类型（数据库、文件）
 */
public class ProcessOperateHandler implements IAgentHandler {
	private static Logger logger = LoggerFactory
			.getLogger(ProcessOperateHandler.class);

	@Override
	public String getHandlerCode() {
		return "prop_0003";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse response = new ControlResponse();
		try {
			Map<String, Object> prop = request.getProperties();
			String opType = (String) prop.get("opType");
			// These casts unbox Integer values, so a missing "dataType" or "exchangeType" throws
			// and ends in the outer catch with code -1.
			int dataType = (Integer) prop.get("dataType");
			int exchangeType = (Integer) prop.get("exchangeType");
			String sourceId = (String) prop.get("businSource");
			String propMsg = (String) prop.get("propMsg");
			if (StringUtils.isEmpty(propMsg)) {
				return response;
			}
			Gson gson = new Gson();
			List<String> propList = gson.fromJson(propMsg, new TypeToken<List<String>>() {
			}.getType());
			StringBuffer sb = new StringBuffer();
			if (propList != null && propList.size() > 0) {
				// This runs before any per-flow work. operatorDo parses "propMsg" again into its
				// own list, so the removals below do not affect it, and the rollback further down
				// still sees every id.
				operatorDo(opType, prop, exchangeType);
				Iterator<String> it = propList.iterator();
				while (it.hasNext()) {
					String propId = it.next();
					// The local list is emptied as it is walked. Nothing reads it after the loop.
					it.remove();
					try {
						if ("enable".equals(opType)) {
							// 1: 触发器方式, 4: CDC方式
							if (exchangeType == 1) {
								operatorTrigger(propId, sourceId);
							}
							else if (exchangeType == 4){
								operatorCDCSubInfo(propId, sourceId);
							}
							// 0: 数据库流程, 1: 文件流程
							if (dataType == 0) {
								operaterStart(propId);
							}
							if (1 == dataType) {
								FileJobUtils.startFileJob(propId,MngAgent.getSysConfiger().getLocalNodeCode());
							}
						}
						if ("disable".equals(opType)) {
							if (dataType == 0) {
								operaterStop(propId);
							}
							if (1 == dataType) {
								FileJobUtils.stopFileJob(propId);
							}
						}
					} catch (Exception e) {
						logger.error("when startOrStop["+opType+"] flow["+propId+"] occur error:", e);
						sb.append(propId).append(",");
					}
					// This sits outside the per-flow try. An exception from dropTrigger therefore
					// leaves the loop, skips the remaining ids and reaches the outer catch with
					// code -1.
					if ("delTrigger".equals(opType)) {
						if (1 == exchangeType) {
							dropTrigger(propId);
						}
					}
				}
				
				if (sb.length() > 0) {
					response.setResponseCode(2);
					// The trailing comma is dropped. For example, "a,b," becomes "a,b".
					response.setResposneContent(sb.substring(0, sb.length() - 1).toString());
					if ("enable".equals(opType)) {
						// The status is reverted for the whole list, including flows that
						// succeeded.
						operatorDo("disable", prop, exchangeType);
					}
					if ("disable".equals(opType)) {
						operatorDo("enable", prop, exchangeType);
					}
					logger.info("when startOrStop flow occur error,but update status to old success.");
				}
			}
		}catch(Throwable th){
			logger.error("error : ", th);
			response.setResponseCode(-1);
			response.setResposneContent(th);
		}
		return response;
	}

	private void operatorDo(String opType, Map<String, Object> prop, int exchangeType)throws Throwable {
		String propMsg = (String) prop.get("propMsg");
		//未选择数据
		if (StringUtils.isEmpty(propMsg)) {
			return;
		}
		Gson gson = new Gson();
		List<String> propList = gson.fromJson(propMsg, new TypeToken<List<String>>() {}.getType());
		if (propList == null || propList.size() == 0) {
			return;
		}
		// "enable" and "disable" match case-insensitively and set status 1 and 0, while
		// "unDeployState" must match exactly. Any other opType, such as "delTrigger", makes no
		// database change here.
		if ("enable".equalsIgnoreCase(opType)) {
			operaterUpdate(1, propList);
		} else if ("disable".equalsIgnoreCase(opType)) {
			operaterUpdate(0, propList);
		} else if ("unDeployState".equals(opType)) {
			operaterDelete(propList, exchangeType, MngAgent.getSysConfiger().getLocalNodeCode());
		}
	}

	/**
	 * 删除流程.
	 * 
	 * @param propList
	 * @throws Throwable
	 */
	private void operaterDelete(List<String> propList, int exchangeTye,
			String destNodeId) throws Throwable {
		Iterator<String> it = propList.iterator();
		String propSql = "delete from  res_prop where dbid=?"; // 删除过程表
		String tableSql = "delete from t_dip_prop_table where prop_id =?";
		String tcSql = "delete from  tab_condition where tab_id in(select dbId from t_dip_prop_table where prop_id =?)";
		Connection conn = null;
		PreparedStatement propPst = null;
		PreparedStatement tablePst = null;
		PreparedStatement tcPst = null;
		try {
			conn = SystemJdbcTemplate.getConnfromPool();
			if (logger.isDebugEnabled()) {
				logger.debug("res_prop sql [" + propSql + "]");
				logger.debug("t_dip_prop_table sql [" + tableSql + "]");
				logger.debug("tab_condition sql [" + tcSql + "]");
			}
			propPst = conn.prepareStatement(propSql);
			tablePst = conn.prepareStatement(tableSql);
			tcPst = conn.prepareStatement(tcSql);
			while (it.hasNext()) {
				String propId = it.next();
				it.remove();
				
				// In the only call, destNodeId is the local node code, so this reduces to
				// exchangeType being 1. The trigger is dropped at once, before any of the batched
				// deletes run.
				if (1 == exchangeTye
						&& destNodeId.equalsIgnoreCase(MngAgent.getSysConfiger().getLocalNodeCode())) {
					dropTrigger(propId);
				}
				
				tablePst.setObject(1, propId);
				tablePst.addBatch();
				tcPst.setObject(1, propId);
				tcPst.addBatch();
				propPst.setObject(1, propId);
				propPst.addBatch();
				
			}
			// The tab_condition delete runs first because its subquery finds rows in
			// t_dip_prop_table, which the next batch removes. res_prop goes last.
			tcPst.executeBatch();
			tablePst.executeBatch();
			propPst.executeBatch();
		} catch (Throwable e) {
			logger.error("error : ", e);
			throw e;
		} finally {
			if (tcPst != null) {
				tcPst.close();
				tcPst = null;
			}
			if (tablePst != null) {
				tablePst.close();
				tablePst = null;
			}
			if (propPst != null) {
				propPst.close();
				propPst = null;
			}
			if (conn != null) {
				conn.close();
			}
		}
	}

	// 更新
	private void operaterUpdate(int status, List<String> propList)
			throws Throwable {
		String sql = "update res_prop set status=? where dbid=?";
		Iterator<String> it = propList.iterator();
		PreparedStatement pst = null;
		Connection conn = null;
		try {
			conn = SystemJdbcTemplate.getConnfromPool();
			pst = conn.prepareStatement(sql);// 重复使用PreparedStatement来执行多条相同的sql正确做法
			while (it.hasNext()) {
				String propId = it.next();
				// Every row gets the same status value: 1 for enable, 0 for disable. The list is
				// left unchanged.
				pst.setObject(1, status);
				pst.setObject(2, propId);
				pst.addBatch();// 要批量执行此处必须调用
			}
			pst.executeBatch();
		} catch (Throwable e) {
			logger.error("error : ", e);
			throw e;
		} finally {
			SystemJdbcTemplate.releaseConnection(pst, null, conn);
		}
	}

	private void dropTrigger(String propId) throws Exception {
		// The table whose trigger is dropped is named by the flow's resName. If the flow has no
		// row, nothing is done.
		String tsql = "select resName from res_prop where dbid = ?";
		Map<String, Object> ret = SystemJdbcTemplate
				.queryUniqueRowFromDB(tsql, new Object[]{propId});
		if (ret == null || ret.size() == 0) {
			// 删除的时候如果没有流程信息则不操作
			return;
		}
		String tname = (String) ret.get("resName");
		List<String> tns = new VerifyNullList<String>();
		tns.add(tname);
		// The data source is found through nested lookups: res_prop gives the task id, res_task
		// gives its datasource id, and that selects the datasource row. If no row is found, the
		// method returns quietly.
		String dbSql = "select db_type,driver,url,db_user,db_pwd,schema_name,db_type from datasource where id"
				+ " = "
				+ "(select resDatasource from res_task where taskId="
				+ "(select taskId from res_prop where dbid = ?))";
		Map<String, Object> dbRet = SystemJdbcTemplate.queryUniqueRowFromDB(
				dbSql, new Object[]{propId});
		if (dbRet == null || dbRet.size() == 0) {
			return;
		}
		String driver = (String) dbRet.get("driver");
		String usr = (String) dbRet.get("db_user");
		String url = (String) dbRet.get("url");
		String pwd = (String) dbRet.get("db_pwd");
		String type = (String) dbRet.get("db_type");
		// The stored password is decrypted before the connection is opened.
		pwd = PlatFormAES.getDecryptResultStr(pwd);
		String schemaName = (String) dbRet.get("schema_name");
		Connection conn = SystemJdbcTemplate.getDbConnection(driver,
				url, pwd, usr);
		if (conn == null) {
			return;
		}
		try {
			SystemJdbcTemplate.dropTrigger(conn, schemaName, tns,
					type);
		} catch (Exception e) {
			logger.error("error:", e);
			throw e;
		} finally {
			// An error on close is only logged, so it cannot hide an exception thrown by
			// dropTrigger.
			try {
				conn.close();
				conn = null;
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("error:", e);
			}
		}
	}

	/** 方法 说明:按照流程ID，启动数据库存储类型的流程 */
	private void operaterStart(String propId) throws Exception {
		ProcessJobUtils.startProcessById(propId,
				"pro.work.db",
				MngAgent.getSysConfiger().getLocalNodeCode());
	}

	/** 方法 说明:按照流程ID，停用数据库存储类型的流程 */
	private void operaterStop(String propId) throws Exception {
		ProcessJobUtils.stopProcessById(propId,
				"pro.work.db");
	}
	
	/** 方法 说明:按照流程ID，启动表的触发器 */
	private void operatorTrigger(String propId, String sourceId)
			throws Exception {
		// The pool is chosen by the request's "businSource" id. When it is missing, the exception
		// makes handMsg record this flow as failed.
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(sourceId);
		if (pool == null) {
			throw new Exception("not found source :["+sourceId+"] for this prop : ["+propId+"]");
		}
		pool.operaterTrigger("", propId, "");
	}
	
	/** 方法 说明:按照流程ID，处理CDC订阅信息 */
	private void operatorCDCSubInfo(String propId, String sourceId)
			throws Exception {
		// This uses the same pool lookup and failure rule as operatorTrigger, but sets up the CDC
		// subscription instead of a trigger.
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(sourceId);
		if (pool == null) {
			throw new Exception("not found source :["+sourceId+"] for this prop : ["+propId+"]");
		}
		pool.operaterCDCSubInfo("", propId, "");
	}

}
