/*
 * Turns file-process rows from res_prop and their linked res_task rows into scheduled FileWorkJob
 * entries, and removes them again. warpFileJob scans active file-type props, either all of them or
 * those of one task, and sets each prop's send metadata through ProcessJobUtils.generateMeta. It
 * then reads the task rows bound to the local node and hands one JobInfo per row to
 * ScheduleJobContext. startFileJob does the same for a single prop id, while stopFileJob and
 * stopFileTaskJob remove jobs by prop or by task and move the prop's work state through STOPING to
 * STOPED. The two start methods take a pooled connection and close it, with all their statements,
 * in finally.
 */
package com.pelbevia.dip.schedule;

import com.pelbevia.dip.database.QueryCallback;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.ProcessStatus;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileJobUtils {
	private static final Logger logger = LoggerFactory.getLogger(FileJobUtils.class);
	/**
	 * With a null or empty taskId this loads every active file prop, otherwise only that task's
	 * props; one connection serves both the prop query and each per-prop task query. Any Throwable
	 * is logged and swallowed, so a caller cannot tell a failed load from one that found nothing.
	 */
	public static void warpFileJob(String taskId,boolean enable) {
		Connection conn = null;
		ResultSet propResult =null;
		ResultSet ts = null;
		PreparedStatement st = null;
		PreparedStatement pst = null;
		List<JobInfo> infos = new ArrayList<>();
		try {
			// The placeholder is appended only when a task id is given, so the bind at index 1
			// below must follow the same empty check.
			String taskFilter= StringUtils.isEmpty(taskId) ? "":" and taskId=?";
			String sqlP="select p.dbid,p.taskId,p.resName,p.dataType,p.propType "
					+ "from res_prop p "
					+ "where p.record_state=1 and p.status=1 and p.dataType=1 " + taskFilter;
			if(enable) {
				sqlP+=" and p.status=1 ";
			}
			conn = SystemJdbcTemplate.getConnfromPool(); 
			st = conn.prepareStatement(sqlP);
			if(!taskFilter.isEmpty()) {
				st.setString(1, taskId);
			}
			propResult = st.executeQuery();
			while(propResult.next()) {
				String propId=propResult.getString(1);
				String tId=propResult.getString(2);
				int dataType=propResult.getInt("dataType");
				int propType=propResult.getInt("propType");
				// Metadata is set to STARTING for every matching prop, before and regardless of
				// whether a task row for this node is found.
				ProcessJobUtils.generateMeta(propId, dataType, propType);
				String sql="select t.workType,t.forverTime,t.cornTime,t.resDatasource,t.exchangeType,t.resNodeId "
						+ "from res_task t "
						+ "where t.record_state=1 and t.taskId=? "
								+ "and t.resNodeId=?";
                // With enable set, disabled task rows are skipped, so a prop whose task is
                // disabled gets metadata but no job.
                if(enable) {
                	sql+=" and t.enable=1 ";
				}
				// The statement from the previous prop is closed before a new one is prepared; the
				// last one is closed in finally.
				if(pst != null) {
					pst.close();
				}
				pst = conn.prepareStatement(sql);
				pst.setString(1, tId);
				// Only task rows assigned to this node's local code produce jobs.
				pst.setString(2, MngAgent.getSysConfiger().getLocalNodeCode());
				ts = pst.executeQuery();
				while(ts.next()) {
					String workMode = ts.getString(1);
					String forverTime = ts.getString(2);
					String nodeId = ts.getString("resNodeId");
					// Random UUIDs for name and group give each scheduled job a distinct identity,
					// even when one prop yields several task rows.
					String name = UUID.randomUUID().toString();
					String group = UUID.randomUUID().toString();
					JobInfo info = null;
					// work type "0" runs forever, "1" runs on a cron schedule
					if("0".equals(workMode)) {
						info = new JobInfo(propId,FileWorkJob.class, name, group, forverTime,
								ScheduleJobContext.FixType.FOREVER,tId);
					} else if ("1".equals(workMode)) {
						info = new JobInfo(propId,FileWorkJob.class, name, group, forverTime,
								ScheduleJobContext.FixType.CRON,tId);
					}
					// Any workType other than "0" or "1" leaves info null, so that row is skipped
					// without a log entry.
					if(info!=null) {
						info.setMode(workMode);
						info.setNodeId(nodeId);
						infos.add(info);
					}
				}
				ts.close();
			}
			// Returning here still runs the finally block, so the connection and statements are
			// closed.
			if(infos.size()==0) {
				logger.info("No file task on this node[{}}",MngAgent.getSysConfiger().getLocalNodeCode());
				return;
			}
			int size = infos.size();
			// Jobs are handed to the scheduler one at a time and removed from the local list as
			// they go; size is captured first because the list ends empty.
			Iterator<JobInfo> it = infos.iterator();
			while(it.hasNext()) {
				JobInfo job = it.next();
		        ScheduleJobContext.getInstance().addJob(job);
		        it.remove();
	        }
			logger.info("Init file process ok ,job size[{"+size+"}]");
		}catch(Throwable th) {
			logger.error("Init file process occur error: ",th);
		}finally {
			if (propResult != null) {
				try {
					propResult.close();
				} catch (SQLException e) {
					logger.error("error:", e);
				}
			}

			if (ts != null) {
				try {
					ts.close();
				} catch (SQLException e) {
					logger.error("error:", e);
				}
			}

			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
					logger.error("error:", e);
				}
			}

			if (pst != null) {
				try {
					pst.close();
				} catch (SQLException e) {
					logger.error("error:", e);
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error("error:", e);
				}
			}

			propResult = null;
		}
		return;
	}
	/**
	 * Schedules one file job for prop pId only if the prop is active and currently assigned to
	 * this node; the task row is then looked up under the caller's nodeId, which is also stored on
	 * the job. Only the first prop row and the first task row are used, and exceptions are printed
	 * to standard error rather than logged or rethrown.
	 */
	public static void startFileJob(String pId,String nodeId) {
		String sqlP="select p.dbid,p.taskId,p.resName,p.dataType,p.propType "
				+ "from res_prop p "
				+ "where p.record_state=1 and p.status=1 and p.dbid=? "
				+"and p.currentNodeId=?";
		String localNodeCode = MngAgent.getSysConfiger().getLocalNodeCode();
	    Connection conn = null;
		ResultSet rs =null;
		ResultSet ts = null;
		PreparedStatement st = null;
		PreparedStatement pst = null;
		try {
			conn = SystemJdbcTemplate.getConnfromPool(); 
			st = conn.prepareStatement(sqlP);
			st.setString(1, pId);
			st.setString(2, localNodeCode);
			rs = st.executeQuery();
			if(rs.next()) {
				String propId=rs.getString("dbid");
				String taskId=rs.getString("taskId");
				int dataType=rs.getInt("dataType");
				int propType=rs.getInt("propType");
				ProcessJobUtils.generateMeta(propId, dataType, propType);
				// Unlike warpFileJob, the task must always be enabled here.
				String sql="select t.workType,t.forverTime,t.cornTime,t.resDatasource,t.exchangeType "
						+ "from res_task t "
						+ "where t.record_state=1 and t.enable=1 and t.taskId=? "
								+ "and t.resNodeId=?";
                pst = conn.prepareStatement(sql);
				pst.setString(1, taskId);
				pst.setString(2, nodeId);
				ts = pst.executeQuery();
				if(ts.next()) {
					String workMode = ts.getString(1);
					String forverTime = ts.getString(2);
					String name = UUID.randomUUID().toString();
					String group = UUID.randomUUID().toString();
					JobInfo info = null;
					if("0".equals(workMode)) {
						info = new JobInfo(propId,FileWorkJob.class, name, group, forverTime,
								ScheduleJobContext.FixType.FOREVER,taskId);
					} else if ("1".equals(workMode)) {
						info = new JobInfo(propId,FileWorkJob.class, name, group, forverTime,
								ScheduleJobContext.FixType.CRON,taskId);
					}
					if(info!=null) {
						info.setMode(workMode);
						info.setNodeId(nodeId);
						// The RDS flag is set again from propType, after generateMeta, just before
						// the job is added.
						ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(pId);
						proxy.setIsRds(propType==1);
						ScheduleJobContext.getInstance().addJob(info);
					}					
				}else {
					logger.debug("The task of process [{}] is not enable!",pId);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (ts != null) {
				try {
					ts.close();
				} catch (SQLException e) {
					logger.error("error:", e);
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error("error:", e);
				}
			}

			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
					logger.error("error:", e);
				}
			}

			if (pst != null) {
				try {
					pst.close();
				} catch (SQLException e) {
					logger.error("error:", e);
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error("error:", e);
				}
			}
		}
	}
	/**
	 * If removeJob throws, the state is left at STOPING and the exception goes to the caller.
	 */
	public static void stopFileJob(String propId) throws Exception {
		ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(propId);
		proxy.setWorkState(ProcessStatus.ProcessWorkStatus.STOPING.toInt());
		ScheduleJobContext.getInstance().removeJob(propId);
		proxy.setWorkState(ProcessStatus.ProcessWorkStatus.STOPED.toInt());
	}
	
	/**
	 * Stops every prop row of the task without filtering on record_state, status or node. A
	 * failure on one prop ends the loop for the rest and is logged, not passed to the caller.
	 */
	public static void stopFileTaskJob(String taskId) throws Exception {
		
		String sql="select dbid from res_prop where taskId=?";
		SystemJdbcTemplate.executeSqlQuery(sql, new Object[] { taskId }, new QueryCallback<Integer>(){
			public Integer callback(String sql, Object[] values, Connection conn) {
				PreparedStatement pst =null;
				ResultSet rs =null;
				try {
					pst = conn.prepareStatement(sql);
					for(int i=0;i<values.length;i++) {
						pst.setObject(i+1, values[i]);
					}
					rs = pst.executeQuery();
					while(rs.next()) {
						String propId =rs.getString("dbid");
						logger.info("Stop file process[{}}.",propId);
						FileJobUtils.stopFileJob(propId);
					}
				} catch(Exception e) {
					e.printStackTrace();
					logger.error("Stop file prop error:",e);
				} finally {
					// The callback owns the connection handed in by executeSqlQuery and releases
					// it together with its statement and result set.
					SystemJdbcTemplate.releaseConnection(pst, rs, conn);
				}
			    return null;
			}
	    });
		
	}
}
