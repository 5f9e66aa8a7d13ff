/*
 * Runs one scheduled publish pass for a publish id. It loads the job's configuration and its
 * downstream subscribers, and lets the heartbeat filter reschedule the job if its timing settings
 * changed. Otherwise it counts the matching rows in the business table and only runs the full
 * extraction when that count is nonzero. warpSimpleTableCount fills a shared StringBuilder and
 * value list that pool.getCount consumes. excuteAbsModelSelect then picks a component builder by
 * publish mode, and each builder creates a fresh component from ScheduleTaskFatory and finishes
 * with PubModelUtils.doDatabaseComponet.
 */
package com.pelbevia.dip.schedule;

import com.pelbevia.dip.beans.PubInfo;
import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.database.QueryCallback;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.pubsub.FieldChunk;
import com.pelbevia.dip.pubsub.PubModelUtils;
import com.pelbevia.dip.pubsub.PubTableCondi;
import com.pelbevia.dip.pubsub.PubTableStructUtils;
import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;
import com.pelbevia.dip.schedule.filter.HeartBeatModelFilter;
import com.pelbevia.dip.schedule.task.ScheduleTaskFatory;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.ftp.util.FtpStringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoPubWorker {

	private static final Logger logger = LoggerFactory
			.getLogger(DoPubWorker.class);

	/**
	 * Entry point for one run. All exceptions end up in the outer catch and are logged, so nothing
	 * is thrown to the scheduler.
	 */
	public static void startPubWork(String pubId) {
		PubInfo info = null;
		try {
			info = warpPubInfo(pubId);
			// A null here means there is no config row, no subscriber, or the load failed;
			// warpPubInfo has already logged or removed the job.
			if (info == null)
				return;
			// A true result means the job was rescheduled with new mode, interval or cron values,
			// so this run stops without reading any data.
			boolean wm = HeartBeatModelFilter.getInstance().filterModel(
					info.getPubId(), info.getWorkeMode() + "",
					info.getIntervalTime(), info.getCornTime());
			if(logger.isDebugEnabled()) {
				logger.debug("pub process[{}] work model is refresh [{}]", new Object[]{pubId, wm});
			}
			if (wm) {
				logger.info("pub process[" + pubId + "] refresh job to the new model["
						+ info.getWorkeMode() + "] interval["
						+ info.getIntervalTime() + "] cron["
						+ info.getCornTime() + "]");
				return;
			}
			BusinessDbPool pool = DataBasePoolFactory.getDBPool(info
					.getResSourceId());
			if (pool == null) {
				logger.error("not found dbresource [{}] for this pubId [{}]",
						info.getResSourceId(), info.getPubId());
				return;
			}
			try {
				AbstractPubDataSourceComponent aps = null;
				aps = ScheduleTaskFatory.buildPubSourceComponent(info
						.getPubMode());
				aps.setPubInfo(info);
				PubModelUtils.warpBaseInfo(aps);
				StringBuilder sb = new StringBuilder();
				List<Object> values = new LinkedList<Object>();
				// Must run before getNextTime. For mode 1 it sets the component's next time to the
				// database's current maximum timestamp, which info then carries into
				// initTimeAndFullAbsModel.
				warpSimpleTableCount(pool, sb, values, aps);
				info.setNextTime(aps.getNextTime());
				// Context map passed to getCount together with the SQL and its bound values.
				Map<String, String> eInfo = new HashMap<String, String>();
				eInfo.put("datasourceId", aps.getDataSourceId());
				eInfo.put("tableName", aps.getTableName());
				eInfo.put("propId", aps.getPropId());
				eInfo.put("mngNodeId", info.getMngNodeId());//表所在节点ID
				eInfo.put("flowType", MoniObjects.DBPUB.getValue());//代表DBPUB
				long count = pool.getCount(sb.toString(), values.toArray(), eInfo);
				logger.debug("pub process [" + pubId + "],tableName["
						+ pool.getSchemaName() + "." + aps.getTableName()
						+ "] get count[" + count + "]");
				// A zero count disposes the counting component. A nonzero count builds new
				// components in excuteAbsModelSelect rather than reusing this one.
				if (count != 0) {
					excuteAbsModelSelect(info);
					info = null;
				} else {
					aps.dispose();
					aps = null;
				}
			} catch (Exception th) {
				logger.error("startPubWork occur error : ", th);
				// The wrapped exception is caught and logged again by the outer handler, so it
				// still does not leave this method.
				throw new Exception(th);
			}
		} catch (Exception e) {
			logger.error("startPubWork occur error : ", e);
		} finally {
			info = null;
		}
	}

	/**
	 * 执行各模式的结果查询
	 * 
	 * @param info
	 * @throws Exception
	 */
	private static void excuteAbsModelSelect(PubInfo info) throws Exception {
		AbstractPubDataSourceComponent aps = null;
		Date startData = new Date();
		long r = 0;
		// Mode 3 runs a single batch with sequence 1.
		if (3 == info.getPubMode()) {
			Long queryBatchTime = null;
			int seq = 1;
			aps = initCDCAbsModel(info, queryBatchTime, seq);
			r += aps.getTotal();
			seq++;
		} else if (1 == info.getPubMode() || 4 == info.getPubMode()) {
			aps = initTimeAndFullAbsModel(info);
			r = aps.getTotal();
		} else {
			// All remaining modes are read in batches until a batch returns no extra row.
			boolean flag = true;
			Long queryBatchTime = null;
			int seq = 1;
			long batchTotal = 0L;
			do {
				aps = initFlagAndTriggerAbsModel(info, queryBatchTime, seq,
						batchTotal);
				// The first batch's query time is kept and passed to every later batch, so all
				// batches share one time reference.
				if (queryBatchTime == null) {
					queryBatchTime = aps.getQueryBatchTime();
				}
				// Each batch may return one row beyond the fetch size, which signals that more
				// data remains. With a fetch size of 500, a total of 501 sets flag and adds 500 to
				// r. A following total of 200 ends the loop with r at 700.
				int fetchSize = aps.getFetchSize() + 1;
				flag = (aps.getTotal() >= fetchSize);
				r += (aps.getTotal() == fetchSize ? aps.getFetchSize() : aps
						.getTotal());
				// The running batch total from this component is fed into the next call.
				batchTotal = aps.getBatchTotal();
				seq++;
			} while (flag);
		}
		Date endData = new Date();
		// Whole seconds by integer division, so 2500 ms logs as 2.
		long time = (endData.getTime() - startData.getTime()) / 1000;
		logger.info("The pubProcess[{}] query over, fetch total[{}],use [{}]s.",
				 aps.getPropId(), r, time);
		aps = null;
	}

	/**
	 * 初始化 FlagAndTrigger 模式对象
	 * 
	 * @param info
	 *            -发布进程信息
	 * @param queryBatchTime
	 *            -双精度时间 batchTotal 如果 该值不等于0 则 为分批查询模式 ，该值则代表 已查询的总数-主要是为了对
	 *            单次查询多余的那条进行 其它操作
	 * @param seq
	 *            -批次
	 * @param batchTotal
	 *            -批次查询总数
	 * @return
	 * @throws Exception
	 */
	private static AbstractPubDataSourceComponent initFlagAndTriggerAbsModel(
			PubInfo info, Long queryBatchTime, int seq, long batchTotal)
					throws Exception {
		// Each call builds a new component with its own UUID package id and the given sequence
		// number. This makes every batch a separate package.
		AbstractPubDataSourceComponent aps = null;
		aps = ScheduleTaskFatory.buildPubSourceComponent(info.getPubMode());
		aps.setPubInfo(info);
		PubModelUtils.warpBaseInfo(aps);
		if (queryBatchTime != null)
			aps.setQueryBatchTime(queryBatchTime);

		aps.getPackageInfo().setPcId(FtpStringUtils.getUUIDFileName());
		aps.getPackageInfo().setTname(aps.getTableName());
		aps.getPackageInfo().setPseq(seq);
		aps.getPackageInfo().setTpm(1);
		aps.setOrderlyFlag("1");
		aps.setDataFilestate(true);
		aps.setIsZip("1");
		aps.setBatchTotal(batchTotal);
		aps.setMngNodeId(info.getMngNodeId());
		// Called last, after all package and flag settings are in place.
		PubModelUtils.doDatabaseComponet(aps);
		return aps;
	}

	/**
	 * 初始化 CDC 模式对象
	 * 
	 * @param info
	 * @param queryBatchTime
	 * @param seq
	 * @return
	 * @throws Exception
	 */
	private static AbstractPubDataSourceComponent initCDCAbsModel(PubInfo info,
			Long queryBatchTime, int seq) throws Exception {
		// Same setup as the flag/trigger builder, except that no batch total is set.
		AbstractPubDataSourceComponent aps = null;
		aps = ScheduleTaskFatory.buildPubSourceComponent(info.getPubMode());
		aps.setPubInfo(info);
		PubModelUtils.warpBaseInfo(aps);
		if (queryBatchTime != null)
			aps.setQueryBatchTime(queryBatchTime);

		aps.getPackageInfo().setTname(aps.getTableName());
		aps.getPackageInfo().setPseq(seq);
		aps.getPackageInfo().setTpm(1);
		aps.getPackageInfo().setPcId(FtpStringUtils.getUUIDFileName());
		aps.setOrderlyFlag("1");
		aps.setDataFilestate(true);
		aps.setIsZip("1");
		aps.setMngNodeId(info.getMngNodeId());
		PubModelUtils.doDatabaseComponet(aps);
		return aps;
	}

	/**
	 * 初始化 TIME 和 FULL 模式对象
	 * 
	 * @param info
	 * @return
	 * @throws Exception
	 */
	private static AbstractPubDataSourceComponent initTimeAndFullAbsModel(
			PubInfo info) throws Exception {
		AbstractPubDataSourceComponent aps = null;
		aps = ScheduleTaskFatory.buildPubSourceComponent(info.getPubMode());
		aps.setPubInfo(info);
		PubModelUtils.warpBaseInfo(aps);
		aps.getPackageInfo().setTname(aps.getTableName());
		aps.getPackageInfo().setPseq(1);
		aps.getPackageInfo().setTpm(1);
		aps.getPackageInfo().setPcId(FtpStringUtils.getUUIDFileName());
		aps.setOrderlyFlag("1");
		aps.setDataFilestate(true);
		aps.setIsZip("1");
		// Trigger flag, MD5 max time and next time come from info. For mode 1, next time was set
		// in startPubWork from the counting step.
		aps.setTriggerFlag(info.getTriggerFlag());
		aps.setMd5MaxTime(info.getMd5MaxTime());
		aps.setNextTime(info.getNextTime());
		aps.setMngNodeId(info.getMngNodeId());
		PubModelUtils.doDatabaseComponet(aps);
		return aps;
	}

	/**
	 * 组建任务需要的资源信息
	 * 
	 * @param pubId
	 * @throws Exception
	 */
	private static PubInfo warpPubInfo(final String pubId) throws Exception {
		// Only resources whose logic node equals this node's code match. The node code is
		// concatenated into the text, while pubId is bound as a parameter.
		String sql = "select r.id,r.table_name,r.pub_struct,"
				+ "t.datasource_id,t.pub_mode,t.batchdo_size,t.interval_time,"
				+ "t.scheduleWorkTime,t.workMode,c.logic_node_id,c.update_user,t.time_stamp,"
				+ "r.relative_root_path,t.key_field_value,c.triggerFlag "
				+ ",c.mng_node_id as mngNodeId,t.md5maxtime,r.cdcServerParams from pub_db_res_table r,pub_db_resource t,pub_resource c "
				+ "where r.pub_resource_id = ? and r.pub_resource_id=t.pub_resource_ID and c.id=r.pub_resource_id and c.logic_node_id='"
				+MngAgent.getSysConfiger().getLocalNodeCode()+"'";
		return SystemJdbcTemplate.executeSqlQuery(sql,
				new Object[] { pubId }, new QueryCallback<PubInfo>() {

					@Override
					public PubInfo callback(String sql, Object[] values,
							Connection conn) {
						PreparedStatement pst = null;
						ResultSet rs = null;
						PubInfo info = null;
						try {
							pst = conn.prepareStatement(sql);
							// Binds the values in order to the statement's placeholders, here the
							// single pubId.
							for (int i = 0; i < values.length; i++) {
								pst.setObject(i + 1, values[i]);
							}
							rs = pst.executeQuery();
							boolean isEmpty = true;
							// Only the first row is used.
							if (rs.next()) {
								isEmpty = false;
								info = new PubInfo();
								info.setPubId(pubId);
								// The columns read by position (1–8 and 10) depend on the order of
								// the select list, so reordering it changes which values are read.
								String tbId = rs.getString(1);
								String tableName = rs.getString(2);
								String tableMsg = rs.getString(3);
								String sourceId = rs.getString(4);
								int pubMode = rs.getInt(5);
								int fetchSize = rs.getInt(6);
								String intervalTime = rs.getString(7);
								String cornTime = rs.getString(8);
								int workeMode = rs.getInt("workMode");
								String nodeId = rs.getString(10);
								String userId = rs.getString("update_user");
								String sTime = rs.getString("time_stamp");
								int triggerFlag = rs.getInt("triggerFlag");
								// A trigger flag of 1 turns mode 0 or 3 into mode 4. For example,
								// pubMode 3 with triggerFlag 1 becomes 4 and is then handled by
								// initTimeAndFullAbsModel.
								if (triggerFlag == 1
										&& (pubMode == 0 || pubMode == 3)) {
									pubMode = 4;
								}
								Timestamp start = null;
								// An empty or null time_stamp falls back to DateUtil's default
								// timestamp.
								if (StringUtils.isNotEmpty(sTime))
									start = FtpStringUtils.formStringTime(sTime);
								else
									start = DateUtil.getDefaultTimestamp();
								String relativePath = rs
										.getString("relative_root_path");
								info.setRelativePath(relativePath);
								List<FieldChunk> pubfields = PubTableStructUtils
										.parseTableStruct(tableMsg);
								List<PubTableCondi> pubconds = PubTableStructUtils
										.parseTableCondi(pubId, tbId);
								info.setTimeValue(start);
								info.setNodeId(nodeId);
								info.setPubId(pubId);
								info.setTableId(tbId);
								info.setResTableName(tableName);
								info.setPubFields(pubfields);
								info.setPubCondi(pubconds);
								info.setResSourceId(sourceId);
								info.setCornTime(cornTime);
								info.setWorkeMode(workeMode);
								info.setFetchSize(fetchSize);
								info.setIntervalTime(intervalTime);
								info.setPubMode(pubMode);
								info.setUserId(userId);
								info.setSignKeyValue(rs
										.getString("key_field_value"));
								info.setTriggerFlag(triggerFlag);
								info.setMd5MaxTime(rs.getString("md5maxtime"));
								info.setCdcServerParams(rs
										.getString("cdcServerParams"));
								info.setMngNodeId(rs
										.getString("mngNodeId"));
								// 准备下游资源信息
								List<SubInfo> subInfos = SystemJdbcTemplate
										.findSubInfos(pubId);
								// Without subscribers the method returns null but leaves the job
								// scheduled. Only a missing config row removes it.
								if (subInfos == null || subInfos.size() == 0) {
									logger.info(
											"Not find a subresource for this pubProcess[{}].",
											pubId);
									info = null;
									return null;
								}
								info.setSubInfos(subInfos);
							}
							// No config row for this node means the job is removed from the
							// schedule context.
							if (isEmpty) {
								boolean b = ScheduleJobContext.getInstance()
										.removeJob(pubId);
								if (b)
									logger.info("remove a pub job[" + pubId
											+ "] succcess!");
								else
									logger.info("the pub job [" + pubId
											+ "] do not exsit remove failed!");
								return null;
							}
						} catch (Exception e) {
							logger.error("warpPubInfo occur error : ", e);
							// Any failure returns null, so startPubWork simply ends this run.
							return null;
						} finally {
							// Runs on every return path, including the early null returns above.
							SystemJdbcTemplate.releaseConnection(pst, rs, conn);
						}
						return info;
					}

				});
	}

	/**
	 * 仅发布表时，组建查询条件
	 * 
	 * @param pool
	 * @param sb
	 * @param values
	 * @param ac
	 */
	public static void warpSimpleTableCount(BusinessDbPool pool,
			StringBuilder sb, List<Object> values,
			AbstractPubDataSourceComponent ac) {
		// Mode 0 counts the BCG_MSG_DXP rows whose service id belongs to the service named
		// schema_table, for example 'SRC_ORDERS' for schema SRC and table ORDERS. The name is
		// inlined into the SQL, so values is cleared to leave no bound parameters.
		if (ac.getPubInfo().getPubMode() == 0) {
			values.clear();
			sb.append("select count(*) from ")
			.append("BCG_MSG_DXP")
			.append(" where ")
			.append("MsgServiceId")
			.append(" = ")
			.append("(select ")
			.append("MsgServiceId")
			.append(" from ")
			.append("BCG_MsgService_DXP")
			.append(" where ")
			.append("MsgServiceName")
			.append("='")
			.append(pool.getSchemaName() + "_" + ac.getTableName())// 获取数据源连接名+表名（用_拼接）
			.append("') ");
		} else {
			ac.getFeilds();
			if (ac.getPubInfo().getPubMode() == 1) {
				String sTime = null;
				Timestamp ti = null;
				// Mode 1 counts rows whose timestamp column lies in a window. The window runs from
				// the stored time_stamp, or the default when it is missing, up to the database's
				// current maximum timestamp.
				Map<String, Object> r = SystemJdbcTemplate.queryUniqueRowFromDB(
						"select time_stamp from pub_db_resource where pub_resource_id=?",
						new Object[] { ac.getPropId() });
				if (r == null || r.size() == 0) {
					ti = DateUtil.getDefaultTimestamp();
				} else {
					sTime = (String) r.get("time_stamp");
					if (sTime != null)
						ti = FtpStringUtils.formStringTime(sTime);
					else
						ti = DateUtil.getDefaultTimestamp();
				}
				// The lower bound must be added before the upper bound to match the order of the
				// two ? placeholders built below.
				values.add(ti);
				Timestamp dbCurrentTime = pool.getMaxTimeStampByDbType();
				// The upper bound is kept as the component's next time, and startPubWork copies it
				// into info.
				ac.setNextTime(dbCurrentTime);
				values.add(dbCurrentTime);
				sb.append("select count(*) from ")
				.append(pool.getSchemaName() + "." + ac.getTableName())
				.append(" t ").append(" where 1=1 ").append(" and t.")
				.append(ac.getTimestampName()).append(">=? ").append(" and t.")
				.append(ac.getTimestampName()).append("<=? ")
				.append(ac.buildTableCause("t"));
			} else {
				// Other modes count with only the table's configured conditions and no time
				// window.
				sb.append("select count(*) from ")
				.append(pool.getSchemaName() + "." + ac.getTableName())
				.append(" t ").append(" where 1=1 ")
				.append(ac.buildTableCause("t"));
			}
			// Condition values are appended after any timestamp values, because buildTableCause's
			// clause comes after the time conditions in the SQL.
			if (ac.getCauseValue() != null && ac.getCauseValue().size() != 0)
				values.addAll(ac.getCauseValue());
		}
	}
}
