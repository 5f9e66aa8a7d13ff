/*
 * Decides whether one process on one node should extract data from its source table now, and runs
 * the extraction if so. startDBExtractFlow reads the process's task and prop row with
 * queryDBExtractFlowInfo and asks refreshWorkMode whether the schedule parameters changed. It then
 * builds a DipPropInfo with getProInfo, which adds the table rows and destination nodes. Next it
 * counts the matching source rows with SQL assembled by warpSimleTableCount. Only a non-zero count
 * leads to executeDBExtract, which builds components by exchange type and runs them through
 * ModelUtils.doSourceComponent. Every method is static, and only the first table of a prop is ever
 * used.
 */
package com.pelbevia.dip.schedule;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.dip.beans.Cause;
import com.pelbevia.dip.beans.CloumnRelease;
import com.pelbevia.dip.beans.DipPropInfo;
import com.pelbevia.dip.beans.TDipProp;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.beans.TDipPropTable;
import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.QueryCallback;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;
import com.pelbevia.dip.schedule.busionmodel.ModelUtils;
import com.pelbevia.dip.schedule.filter.HeartBeatModelFilter;
import com.pelbevia.dip.schedule.task.ScheduleTaskFatory;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.DbVauleUtils;
import com.pelbevia.ftp.util.FtpStringUtils;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendWorkJob  {
	/**
	 * Keys of the info map that queryDBExtractFlowInfo fills from one result row and that
	 * refreshWorkMode and getProInfo read back; every value is the column read as a string, so it
	 * may be null.
	 */
	private static final String PROTYPE = "protype";
	private static final String WORKMODE = "workmode";
	private static final String INTERVAL = "interval";
	private static final String CRON = "cron";
	private static final String RSENODE = "resnode";
	private static final String DATASOURCE = "resource";
	private static final String TASKID = "taskid";
	private static final String EXCHANGE_TYPE = "exchangeType";
	private static final String FETCHSIZE = "fetchsize";
	private static final String DOMAINID = "domainId";
	private static final String USERID = "userid";
	private static final String ORDERLYFLAG = "orderlyFlag";
	private static final String ISZIP = "isZip";
	private static final String TRIGGERFLAG = "triggerFlag";
	private static final String CDCSERVERPARAMS = "cdcServerParams";
	private static final String MNGNODEID = "mngNodeId";
	
	private static Logger logger = LoggerFactory.getLogger(SendWorkJob.class);

	/**
	 * Returns false when no active row exists, when the schedule changed, when no table is
	 * configured or when no pool matches the datasource. It returns true otherwise, including when
	 * the count is zero and nothing is extracted. Errors from counting or extracting are logged
	 * and rethrown wrapped in a new Exception.
	 */
	public static boolean startDBExtractFlow(String processId, String nodeId)
			throws Exception {
		Map<String, String> dbExtractFlowInfoMap = queryDBExtractFlowInfo(
				processId, nodeId);
		if (dbExtractFlowInfoMap == null || dbExtractFlowInfoMap.isEmpty()) {
			logger.warn(
					"No anything infomation for the DB Extract flow[id={}], can't start it. ",
					processId);

			return false;
		}

		// A true result means HeartBeatModelFilter accepted new schedule values, so this run is
		// dropped and only later runs use the new timing.
		boolean refresh = refreshWorkMode(dbExtractFlowInfoMap, processId);

		if (refresh) {
			logger.warn(
					"Some schedule paramters of the DB Extract flow[id={}] has been changed, so give up the current schedule.",
					processId);

			return false;
		}
		// Null here means getTableList found no table rows for the process.
		DipPropInfo info = getProInfo(processId, dbExtractFlowInfoMap);
		if (info == null) {
			return false;
		}
		// 现在它里面只有一张表，是列表
		TDipPropTable table = info.getDipPropTableList().get(0);

		// The pool is keyed by the resource column of the task row, which getProInfo stored as the
		// datasource id.
		BusinessDbPool pool = DataBasePoolFactory.getDBPool(info.getDipProp()
				.getDatasourceId());
		if (pool == null) {
			logger.error(
					"Not found datasource Pool[datasourceId={}],for the process[id={}].",
					info.getDipProp().getDatasourceId(), processId);

			return false;
		}

		try {
			StringBuilder sb = new StringBuilder();
			List<Object> parmas = new LinkedList<Object>();

			// The count must run before extraction: in timestamp mode warpSimleTableCount sets
			// nextTime on this same table object, and initTimeAndFullAbsModel later copies that
			// value into the model.
			warpSimleTableCount(pool, table, sb, parmas,
					info.getDipProp().getTriggerFlag());
			// Context describing the datasource, table, process, managing node and flow type,
			// passed to the pool with the count query.
			Map<String, String> eInfo = new HashMap<String, String>();
			eInfo.put("datasourceId", info.getDipProp().getDatasourceId());
			eInfo.put("tableName", table.getTableName());
			eInfo.put("propId", processId);
			eInfo.put("mngNodeId", info.getMngNodeId());
			eInfo.put("flowType", MoniObjects.DBFLOW.getValue());
			String countSQL = sb.toString();
			Long count = pool.getCount(countSQL,
					parmas.toArray(), eInfo);
			// Joins the bound parameters only for the log line; for example, parameters 5 and "A"
			// give "5 A ".
			String sParams = "";
			for (int i = 0; i < parmas.toArray().length; i++)
				sParams += parmas.toArray()[i] + " ";

			logger.info(
					"There are {} records on the table '{}' to be extract.(processId = {}, CountSQL = {}, "+"CountParameters = {}).",
					count,
					pool.getSchemaName() + "."
							+ table.getTableName(), processId, countSQL,sParams);

			// A zero count skips extraction but still returns true, so a quiet table is not
			// treated as a failure.
			if (count != 0L) {
				executeDBExtract(info);
				table = null;
				info = null;
				return true;
			}
		} catch (Exception th) {
			logger.error("StartSendProcess occur error:", th);
			throw new Exception(th);
		}
		// Reached only when the count was zero.
		table = null;
		info = null;
		return true;
	}

	/**
	 * Chooses the extraction path from the table's exchange type and trigger flag and returns the
	 * last component run. The count r is only used for the final log line.
	 */
	private static BaseExtractComponent executeDBExtract(DipPropInfo info)
			throws Exception {
		String processId = info.getDipProp().getDbid();

		BaseExtractComponent model = null;

		// 现在它里面只有一张表，是列表
		TDipPropTable table = info.getDipPropTableList().get(0);

		long startTime = System.currentTimeMillis(); // 开始统计时间
		long r = 0L;
		//--------------------------   判断抽取类型   --------------------------------

		if (4 == table.getExchangeType()) //处理in抽取
		{
			//----------------------------------  in 与  时间戳 模块------------------
			if (info.getDipProp().getTriggerFlag() == 1) {
				// The shared table object is switched to type 3 before the component is built,
				// because initTimeAndFullAbsModel chooses its builder from
				// table.getExchangeType(). With trigger flag 1, type 4 is therefore run as a full
				// timestamp extraction.
				table.setExchangeType(3/*ExtractMode.FULL_TIMESTAMP_MODE*/);
				model = initTimeAndFullAbsModel(info, processId, table);
				ModelUtils.doSourceComponent(model);
				r = model.getTotal();
			} else {
				// This path runs the component once, with sequence 1 and no batch time; r stays 0,
				// so the log line reports a total of 0.
				Long queryBatchTime = null;

				int seq = 1;
				long batchTotal = 0L;

				model = initCDCAbsModel(info, processId,
						table.getExchangeType(), queryBatchTime, seq,
						batchTotal);
				ModelUtils.doSourceComponent(model);
				batchTotal = model.getBatchTotal();
				seq++;
			}
		}
		//------------------------------------- TIME and Full Model -----------------------
		else if (table.getExchangeType() == 0 /* 时间戳模式*/|| 3 /* 全量时间戳模式*/== table.getExchangeType()) {
			// Types 0 and 3 run as a single package, and r takes the component's total.
			model = initTimeAndFullAbsModel(info, processId, table);
			ModelUtils.doSourceComponent(model);
			r = model.getTotal();
		}
		//------------------------------- 标志日志  and 触发器  Model   CDC ----------------------------------
		else // 基于触发器和日志的 
			if ((1 == table.getExchangeType()) // 日志场景 
					&& (info.getDipProp().getTriggerFlag() == 1)) // 没有触发器
			{
				// 没有触发器时进行整表抽取
				table.setExchangeType(3
				/*ExtractMode.FULL_TIMESTAMP_MODE*/);
				// Type 1 with trigger flag 1 is rewritten to type 3 in the same way as type 4
				// above.
				model = initTimeAndFullAbsModel(info, processId, table);
				ModelUtils.doSourceComponent(model);
				r = model.getTotal();
			} else // 触发器 以及 标志位
			{
				// Each pass builds a new component for the next package number and reuses the
				// batch time captured from the first package.
				boolean flag = true;
				int seq = 1; // 序列号，第一包从1 开始

				Long queryBatchTime = null; // 全批次时间值初始化null,
											// 第一次传递的时候为空，因为第一次我们要查最新的时间值，第一次之后queryBatchTime
											// 传递值全部一样，以第一次抽取的时间作为全批次的时间。
				long batchTotal = 0; // 批次总量，该批次数据总量，第一包计算完之后往下递交，累计到各包中，最后total=batchTotal

				do {
					model = initFlagAndTriggerAbsModel(info, processId,
							table.getExchangeType(), queryBatchTime, seq,
							batchTotal);
					ModelUtils.doSourceComponent(model);

					// Only the first package's batch time is kept; later packages receive it
					// through initFlagAndTriggerAbsModel.
					if (queryBatchTime == null) {
						queryBatchTime = model.getQueryBatchTime();
					}

					int flagNum = model.getFetchSize(); // 当前包一次抽取的规定值
					long total = model.getTotal(); // 当前包实际抽取的
					// A full package means more rows may remain. For example, with fetch size
					// 1000, packages of 1000, 1000 and 250 rows give three passes and r = 2250.
					// With exactly 2000 rows, a third pass returns 0 and ends the loop.
					flag = total >= flagNum; // 循环跳出标志
					r += total == flagNum ? model.getFetchSize() : total; // 抽取数累计，进行日志记录
					// The running batch total is carried into the next package's component by
					// setBatchTotal.
					batchTotal = model.getBatchTotal(); // 本批次个数，本次批次处理完后，会累计到下一条数据
					seq++;

				} while (flag);
			}
		//------------------------------- 标志日志  and 触发器  Model end   ----------------------------------

		long time = (System.currentTimeMillis() - startTime) / 1000;
		// The elapsed time uses integer division, so it is in whole seconds, truncated; 1999 ms
		// logs as 1.
		logger.info("The process [{}] query over, DB total [{}], use time [{}] s",
				new Object[] { model.getPropId(), r, time });
		return model;
	}

	/**
	 * Builds one package of a flag or trigger extraction. The factory picks the component class by
	 * extType, and warpModel applies the prop configuration. Each call gets a fresh UUID package
	 * id, the given sequence number and a tpm of 1. The batch time is set only when non-null, so
	 * the first package is left to determine it itself. The table name is read from the model
	 * after warpModel has run.
	 */
	private static BaseExtractComponent initFlagAndTriggerAbsModel(
			DipPropInfo info, String processId, int extType,
			Long queryBatchTime, int seq, long batchTotal) throws Exception {
		logger.info("Start flag or trigger process[{}] ",
				processId);

		BaseExtractComponent model = ScheduleTaskFatory
				.buildSourceComponent(extType);

		model.setDataSourceId(info.getDipProp().getDatasourceId());

		// 初始化抽取model的配置信息
		ModelUtils.warpModel(model, info);

		if (queryBatchTime != null) {
			model.setQueryBatchTime(queryBatchTime); // 当前序号不是1的话，需要将批次的查询时间进行设置
		}

		model.setBatchTotal(batchTotal);
		model.getPackageInfo().setPcId(FtpStringUtils.getUUIDFileName());
		model.getPackageInfo().setPseq(seq);
		model.getPackageInfo().setTpm(1);
		model.getPackageInfo().setTname(model.getTableName());
		model.setOrderlyFlag(info.getDipProp().getOrderlyFlag());
		model.setIsZip(info.getDipProp().getIsZip());
		model.setDataFilestate(true);
		model.setMngNodeId(info.getMngNodeId());
		
		return model;
	}

	/**
	 * Same package setup as initFlagAndTriggerAbsModel, but the batch time is set before warpModel
	 * runs, and no orderly flag is set on the model.
	 */
	private static BaseExtractComponent initCDCAbsModel(DipPropInfo info,
			String processId, int extType, Long queryBatchTime, int seq,
			long batchTotal) throws Exception {
		logger.info("Start cdc process[{}] ", processId);

		BaseExtractComponent model = ScheduleTaskFatory
				.buildSourceComponent(extType);

		if (queryBatchTime != null) {
			model.setQueryBatchTime(queryBatchTime); // 当前序号不是1的话，需要将批次的查询时间进行设置
		}

		model.setDataSourceId(info.getDipProp().getDatasourceId());

		// 初始化抽取model的配置信息
		ModelUtils.warpModel(model, info);

		model.getPackageInfo().setPseq(seq);
		model.getPackageInfo().setTpm(1);
		model.getPackageInfo().setTname(model.getTableName());

		model.setBatchTotal(batchTotal);
		model.getPackageInfo().setPcId(FtpStringUtils.getUUIDFileName());
		model.setDataFilestate(true);
		model.setIsZip(info.getDipProp().getIsZip());
		model.setMngNodeId(info.getMngNodeId());
		
		return model;
	}

	/**
	 * Builds a single-package component for timestamp or full extraction, so the sequence is
	 * always 1. Unlike the other builders, it also passes on the trigger flag, the MD5 max time
	 * and the nextTime that warpSimleTableCount set on the table.
	 */
	private static BaseExtractComponent initTimeAndFullAbsModel(
			DipPropInfo info, String processId, TDipPropTable table)
			throws Exception {
		logger.info("Start timesmap or full process[{}] ",
				processId);

		BaseExtractComponent model = ScheduleTaskFatory
				.buildSourceComponent(table.getExchangeType());

		model.setDataSourceId(info.getDipProp().getDatasourceId());
		ModelUtils.warpModel(model, info);

		model.getPackageInfo().setPseq(1);
		model.getPackageInfo().setTpm(1);
		model.getPackageInfo().setTname(model.getTableName());
		model.getPackageInfo().setPcId(FtpStringUtils.getUUIDFileName());

		model.setOrderlyFlag(info.getDipProp().getOrderlyFlag());
		model.setIsZip(info.getDipProp().getIsZip());
		model.setTriggerFlag(info.getDipProp().getTriggerFlag());
		model.setMd5MaxTime(info.getDipProp().getMd5MaxTime());

		model.setNextTime(table.getNextTime());
		model.setDataFilestate(true);
		model.setMngNodeId(info.getMngNodeId());
		
		return model;

	}

	/*
	 * 刷新调度时间
	 */
	private static boolean refreshWorkMode(Map<String, String> dbInfo,
			String processId) throws Exception {
		// When the mode is "1", the interval is also passed as the cron argument. For example,
		// mode "1" with interval "30" calls filterModel(id, "1", "30", "30"); any other mode
		// passes the cron column.
		String newMode = dbInfo.get(WORKMODE); // 1 是秒 ，other 是 cron
		String interval = dbInfo.get(INTERVAL);
		String cron = dbInfo.get(CRON);
		if ("1".equals(newMode)) {
			cron = interval;
		}

		boolean updated = HeartBeatModelFilter.getInstance().filterModel(
				processId, newMode, interval, cron);

		if (updated) {
			logger.info("The process["+ processId+ "] refresh new workemode["+ newMode+ "] interval["+ interval+ "] cron["
							+ cron + "]");
		}
		return updated;
	}

	/**
	 * Reads the enabled task joined to its active prop for this process and node. If several rows
	 * match, later rows overwrite earlier keys, so the map holds the last row. If no row matches,
	 * the scheduled job is removed and an empty map is returned, which makes startDBExtractFlow
	 * stop. Query errors are wrapped in a RuntimeException.
	 */
	private static Map<String, String> queryDBExtractFlowInfo(String processId,
			String nodeId) throws Exception {
		String sql = "select t.propType,t.workType,t.forverTime,t.cornTime,t.resNodeId,t.resDatasource,t.taskId "
				+ ",t.exchangeType,p.fetchOp as fetchSize,p.mng_node_id as mngNodeId,t.source_domain_id,t.creator,p.orderlyFlag "
				+ ",p.isZip,p.triggerFlag, p.cdcServerParams "
				+ " from res_task t,res_prop p where t.enable=1 and t.taskId= p.taskId and p.status=1 and p.dbid=? and t.resNodeId=?"
				+ " and p.record_state=1 ";
		Map<String, String> dbInfo = SystemJdbcTemplate.executeSqlQuery(sql,
				new Object[] {processId, nodeId },
				new QueryCallback<Map<String, String>>() {
					@Override
					public Map<String, String> callback(String sql,
							Object[] values, Connection conn) {
						Map<String, String> inf = new HashMap<String, String>();
						PreparedStatement pst = null;
						ResultSet rs = null;
						try {
							pst = conn.prepareStatement(sql);
							if (values != null) {
								for (int i = 0; i < values.length; i++) {
									pst.setObject(i + 1, values[i]);
								}
							}

							rs = pst.executeQuery();
							boolean isEmpty = true;
							while (rs.next()) {
								isEmpty = false;
								inf.put(PROTYPE, rs.getString(1));
								inf.put(WORKMODE, rs.getString(2));
								inf.put(INTERVAL, rs.getString(3));
								inf.put(CRON, rs.getString(4));
								inf.put(RSENODE, rs.getString(5));
								inf.put(DATASOURCE, rs.getString(6));
								inf.put(TASKID, rs.getString(7));
								inf.put(EXCHANGE_TYPE, rs.getString(8));
								inf.put(FETCHSIZE, rs.getString(9));
								// The first nine columns are read by position and the rest by
								// label, so the SQL column order and aliases must stay in step
								// with these reads.
								inf.put(MNGNODEID, rs.getString("mngNodeId"));
								inf.put(DOMAINID, rs.getString("source_domain_id"));
								inf.put(USERID, rs.getString("creator"));
								inf.put(ORDERLYFLAG,rs.getString("orderlyFlag"));  // 是否顺序传递
								inf.put(ISZIP,rs.getString("isZip")); 
								inf.put(TRIGGERFLAG,rs.getString("triggerFlag")); 
								inf.put(CDCSERVERPARAMS,rs.getString("cdcServerParams"));

							}
							// Removing the job here means a disabled or deleted process stops
							// being scheduled after its next run attempt.
							if (isEmpty) {
								boolean b = ScheduleJobContext.getInstance()
										.removeJob(processId);
								if (b) {
									logger.info("Remove job id[" + processId
											+ "] succcess!");
								} else {
									logger.warn("The job id[" + processId
											+ "] do not exsit remove failed!");
								}
							}
						} catch (Exception e) {
							logger.error("ListenDbInfo occur error : ", e);
							throw new RuntimeException(e);
						} finally {
							// Setting values to null clears only the local parameter; the
							// connection, statement and result set are released in every case.
							values = null;
							SystemJdbcTemplate.releaseConnection(pst, rs, conn);
						}

						return inf;
					}

				});

		return dbInfo;
	}

	/**
	 * Combines the task row with its table and destination node rows into one DipPropInfo. Parsing
	 * triggerFlag, exchangeType or fetch size throws if the column is null or not numeric, and
	 * that exception reaches the caller. The exchange type and fetch size are parsed only when a
	 * table exists.
	 */
	private static DipPropInfo getProInfo(String proId,
			Map<String, String> dbInfo) throws Exception {
		String proType = dbInfo.get(PROTYPE);
		String taskId = dbInfo.get(TASKID);
		String exchangeType = dbInfo.get(EXCHANGE_TYPE);
		String fechSize = dbInfo.get(FETCHSIZE);
		String domainId = dbInfo.get(DOMAINID);
		String userId = dbInfo.get(USERID);
		String orderlyFlag = dbInfo.get(ORDERLYFLAG); // 是否顺序
		String isZip = dbInfo.get(ISZIP); // 是否压缩
		String cdcServerParams = dbInfo.get(CDCSERVERPARAMS);
		String mngNodeId = dbInfo.get(MNGNODEID);
		
		int triggerFlag = Integer.parseInt(dbInfo.get(TRIGGERFLAG)); // 是否有触发器
		TDipProp dipProp = new TDipProp(proId, proType);// 封装dip的prop信息
		// getTableList logs SQL errors instead of throwing, so a failed lookup gives an empty
		// list, and this method then returns null.
		List<TDipPropTable> tables = getTableList(proId);// 封装prop表信息 含有condition字段
		List<TDipPropDestnode> destNodes = getDestNodes(taskId);// 封装destnodes信息
		dipProp.setOrderlyFlag(orderlyFlag);
		dipProp.setIsZip(isZip);
		dipProp.setTriggerFlag(triggerFlag);
		if (!tables.isEmpty()) {
			dipProp.setMd5MaxTime(tables.get(0).getMd5MaxTime());
		}
		dipProp.setCdcServerParams(cdcServerParams);
		// 对象封装
		DipPropInfo info = new DipPropInfo();
		info.setDipProp(dipProp);
		info.setDipPropTableList(tables);
		info.setDipPropDestnodeList(destNodes);
		info.setDomainId(domainId);
		info.setUserId(userId);
		info.setMngNodeId(mngNodeId);

		if (info.getDipPropTableList().size() == 0 ) {
			logger.warn(
					"Normal process[{}] can not find DipPropTableList info this time! than giveup process!",
					proId);
			info = null;
		} else {
			// Datasource and node ids are set only on this branch, since a null info is returned
			// otherwise.
			info.getDipProp().setDatasourceId(dbInfo.get(DATASOURCE)); // 置入该prop所对应的资源ID信息
			info.getDipProp().setNodeId(dbInfo.get(RSENODE));
			int et = Integer.valueOf(exchangeType);
			// 以下将信息复制到具体的table中，仅有一张表。
			info.getDipPropTableList().get(0).setTaskId(taskId);
			info.getDipPropTableList().get(0).setPropType(proType);
			info.getDipPropTableList().get(0).setExchangeType(et);
			info.getDipPropTableList().get(0).setFetchSize(Integer.parseInt(fechSize));
		}
			
		return info;
	}

	private static List<TDipPropTable> getTableList(String proId)
			throws Exception {
		// Produces one TDipPropTable per joined row of table, prop and active condition. A blank
		// LAST_TIME becomes DateUtil's default timestamp, so timestamp mode always has a lower
		// bound. An SQLException is logged and the rows read so far are returned, unlike the other
		// queries, which rethrow.
		String sql = "SELECT b.TABLE_NAME, b.TIMESTAMP_COL_NAME, b.PK_COL_NAMES, b.LAST_TIME,b.SIGN_COL_NAME,b.SIGN_VALUE,b.FILE_SIGN,"
				+ "t.prop_cause,t.prop_cols,r.destName,r.processname,r.selfType,r.defaultType,b.MD5MAXTIME "
				+ " FROM t_dip_prop_table b,res_prop r,tab_condition t WHERE t.tab_id=b.dbid and r.dbid=b.prop_id and b.PROP_ID = ? and "
				+ "t.record_state=1 and b.record_state=1 and r.record_state=1 ";

		return SystemJdbcTemplate.executeSqlQuery(sql, 
				new Object[] {proId }, 
				new QueryCallback<List<TDipPropTable>>() {

					@Override
					public List<TDipPropTable> callback(String sql,
							Object[] values, Connection conn) {
						List<TDipPropTable> ret = new ArrayList<TDipPropTable>();
						PreparedStatement pst = null;
						ResultSet rs = null;
						try {
							pst = conn.prepareStatement(sql);
							if (values != null) {
								for (int i = 0; i < values.length; i++) {
									pst.setObject(i + 1, values[i]);
								}
							}
							rs = pst.executeQuery();
							while (rs.next()) {
								TDipPropTable propTable = new TDipPropTable();
								propTable.setTableName(rs.getString(1));
								propTable.setTimestampColName(rs.getString(2));
								propTable.setPkColNames(rs.getString(3));
								String sTime = rs.getString(4);
								Timestamp lastTime = null;
								if (StringUtils.isNotBlank(sTime))
									lastTime = FtpStringUtils
											.formStringTime(sTime);
								else{
									lastTime=DateUtil.getDefaultTimestamp();
								}
								propTable.setLastTime(lastTime);
								propTable.setSignName(rs.getString(5));
								propTable.setSignValue(rs.getString(6));
								propTable.setFileSign(rs.getString(7));
								propTable.setCauseString(rs.getString(8));
								propTable.setColsString(rs.getString(9));
								propTable.setDestName(rs.getString(10));
								propTable.setPropName(rs.getString(11));// 添加流程名称
								propTable.setResPath(rs.getString("selfType"));// 线上文件存放路径
								propTable.setDestPath(rs.getString("defaultType"));// 线下文件存放路径
								propTable.setMd5MaxTime(rs.getString("MD5MAXTIME"));
								propTable.setPropId(proId);
								ret.add(propTable);
							}
						} catch (SQLException e) {
							logger.error("get prop table info erro : ", e);
						} finally {
							values = null;
							SystemJdbcTemplate.releaseConnection(pst, rs, conn);
						}

						return ret;
					}
				});

	}

	/**
	 * Called with the task id from getProInfo. Lists the active destination nodes of that task and
	 * wraps any failure in a RuntimeException.
	 */
	private static List<TDipPropDestnode> getDestNodes(String proId)
			throws Exception {
		String sql = "select DEST_NODE_ID,DATASOURCE_ID,dest_server_id from t_dip_prop_destnode  where task_id = ? and record_state = 1 ";

		return SystemJdbcTemplate.executeSqlQuery(sql,
				new Object[] {proId},
				new QueryCallback<List<TDipPropDestnode>>() {
					@Override
					public List<TDipPropDestnode> callback(String sql,
							Object[] values, Connection conn) {
						PreparedStatement pst = null;
						ResultSet rs = null;
						List<TDipPropDestnode> propDestnodeList = new ArrayList<TDipPropDestnode>();
						try {
							pst = conn.prepareStatement(sql);
							if (values != null) {
								for (int i = 0; i < values.length; i++) {
									pst.setObject(i + 1, values[i]);
								}
							}
							rs = pst.executeQuery();
							while (rs.next()) {
								TDipPropDestnode propDestnode = new TDipPropDestnode();
								propDestnode.setDestNodeId(rs
										.getString("DEST_NODE_ID"));
								propDestnode.setDatasourceId(rs
										.getString("DATASOURCE_ID"));
								propDestnode.setDestServerId(rs
										.getString("dest_server_id"));
								propDestnodeList.add(propDestnode);
							}
						} catch (Throwable e) {
							logger.error("get dest node info erro : ", e);
							throw new RuntimeException(e);
						} finally {
							values = null;
							SystemJdbcTemplate.releaseConnection(pst, rs, conn);
						}

						return propDestnodeList;
					}
				});
	}

	/**
	 * Builds a count query into sb and its bound values into values. Conditions come from the
	 * table's JSON cause list, and each value is converted using the column type found in the JSON
	 * column list. For example, a cause with col AGE, samble ">" and val "18" adds " and AGE > ?"
	 * plus the converted value. Any exception is only logged, so sb may be left partly built.
	 */
	public static void warpSimleTableCount(BusinessDbPool pool, TDipPropTable t,
			StringBuilder sb, List<Object> values, int triggerFlag) {
		try {
			sb.append("select count(*) from ").append(
					pool.getSchemaName() + "." + t.getTableName());
			sb.append(" where 1=1 ");
			Gson gson = new Gson();
			List<Cause> cause = (List<Cause>) gson.fromJson(
					t.getCauseString(), new TypeToken<List<Cause>>() {
					}.getType());
			List<CloumnRelease> clos = (List<CloumnRelease>) gson.fromJson(
					t.getColsString(), new TypeToken<List<CloumnRelease>>() {
					}.getType());
			// Maps each column name to its type string, so a cause or timestamp column can be
			// converted to the right value type.
			Map<String, String> cloMap = new HashMap<String, String>();
			for (CloumnRelease cr : clos) {
				cloMap.put(cr.getRname(), cr.getRtype());
			}
			Iterator<Cause> it = cause.iterator();
			boolean ts = false;
			while (it.hasNext()) {

				Cause ca = it.next();
				String name = ca.getCol();
				String samble = ca.getSamble();
				String v = ca.getVal();
				String rtType = cloMap.get(name);
				int type = DbVauleUtils.convertTypeFromString(rtType);
				Object ov = DbVauleUtils.convertValueByType(type, v);
				sb.append(" and ").append(name).append(" ").append(samble);
				logger.debug("Cause------->" + ov + ",type:" + ov.getClass());
				// For "in", the converted value is written straight into the SQL text after the
				// operator instead of being bound. For example, a value of ('a','b') gives " and
				// COL in('a','b')".
				if ("in".equals(samble)) {
					sb.append(ov);
				} else {
					sb.append(" ?");
					values.add(ov);
				}
				it.remove();
			}

			// In timestamp mode the count covers rows from the last recorded time up to the
			// database's current maximum timestamp, and both bounds are bound as values.
			if ((!ts) && t.getExchangeType() == 0/* 时间戳模式*/) {
				sb.append(" and ").append(t.getTimestampColName()).append(">=?");// 上一次最后一条
				sb.append(" and ").append(t.getTimestampColName());
				sb.append("<=?"); // 当前最后一条，maxtime
				Timestamp dbCurrentTime = pool.getMaxTimeStampByDbType();
				// Storing the upper bound on the table lets initTimeAndFullAbsModel give the
				// extraction the same end point that the count used.
				t.setNextTime(dbCurrentTime);
				String rtType = cloMap.get(t.getTimestampColName());
				int type = DbVauleUtils.convertTypeFromString(rtType);
				Object ov = DbVauleUtils.convertValueByType(type,
						t.getLastTime().toString());
				Object maxTv = DbVauleUtils.convertValueByType(type, dbCurrentTime.toString());
				logger.debug("Cause------->" + ov + ",type:" + ov.getClass());
				values.add(ov);
				values.add(maxTv);
				logger.info("Timestamp model last time [{}],next time [{}]",t.getLastTime(),dbCurrentTime);
			}
			if ( t.getExchangeType() == 1 /*日志*/  && triggerFlag ==  0  /*有触发器*/)  //有触发器处理
			{
				// Log mode with a trigger replaces the whole query. Both the values and the SQL
				// built so far are cleared, because the new query has no placeholders. It counts
				// BCG_MSG_DXP rows for the service named schema_table, for example SALES_ORDERS
				// for schema SALES and table ORDERS.
				values.clear();
				sb.delete(0, sb.length());
				
				sb.append("select count(*) from ").append("BCG_MSG_DXP");
				sb.append(" where ").append(("MsgServiceId"));
				sb.append(" = ");
				sb.append("(select ").append("MsgServiceId");
				sb.append(" from ").append("BCG_MsgService_DXP");
				sb.append(" where ").append("MsgServiceName").append("='")
				  .append(pool.getSchemaName() + "_" + t.getTableName()).append("') ");
			}
			
		} catch (Exception e) {
			logger.error("warpSimleTableCount sql failed:", e);
		}
	}

}
