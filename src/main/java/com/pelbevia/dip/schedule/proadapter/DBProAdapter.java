/*
 * Schedules and unschedules database-type processing jobs (adapter type "pro.work.db") for the
 * local node. Both warpSchedulerJob variants and startProcessJob read process rows from res_prop,
 * generate their metadata through ProcessJobUtils, read the matching task rows from res_task, and
 * register a ProcessSendWorkJob JobInfo with ScheduleJobContext. stopProcessJob removes a
 * process's job while moving its send proxy through STOPING to STOPED, and stopScheulerTaskJob
 * applies it to every process of a task. ProcessStatusCheck reads those two states as stopped.
 */
package com.pelbevia.dip.schedule.proadapter;

import com.pelbevia.dip.database.QueryCallback;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.JobInfo;
import com.pelbevia.dip.schedule.ProcessJobUtils;
import com.pelbevia.dip.schedule.ProcessSendWorkJob;
import com.pelbevia.dip.schedule.ScheduleJobContext;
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

/**
 * DB数据处理适配器
 */
public class DBProAdapter implements ProAdapter 
{
	private static Logger logger = LoggerFactory.getLogger(DBProAdapter.class);
	
	@Override
	public String getdapterType() 
	{
		return "pro.work.db";
	}

	@Override
	public void warpSchedulerJob() 
	{
		// Loading everything applies the started filters: only processes with status 1 and tasks
		// with enable 1 are scheduled.
		warpSchedulerJob(null, true);
	}
	
	@Override
	public void warpSchedulerJob(String taskId) 
	{
		// Loading one task skips those filters, so its processes are scheduled whatever their
		// stored status or enable flag.
		warpSchedulerJob(taskId,false);
	}
	
	private void warpSchedulerJob(String taskId,boolean enable) 
	{
		Connection conn = null;
		ResultSet propResult = null;
		ResultSet ts = null;
		PreparedStatement st =null;
		PreparedStatement pst =null;
		List<JobInfo> infos = new ArrayList<>();
		try
		{
			boolean hasTaskId = !StringUtils.isEmpty(taskId);
			// Only dataType 0 rows are read; the taskId condition and its parameter are added
			// together, so the placeholder index stays 1.
			String sqlP = new StringBuilder("select p.dbid,p.taskId,p.resName,p.dataType,p.propType from res_prop p where p.record_state=1").append(" and p.dataType=0 ").append(hasTaskId ? " and taskId=?" : "").toString();
			//检测流程数据库状态
			if(enable)
			{
				sqlP = new StringBuilder(sqlP).append(" and p.status=1 ").toString();
			}
			conn = SystemJdbcTemplate.getConnfromPool();
			st = conn.prepareStatement(sqlP);
			if(hasTaskId)
			{
				st.setString(1, taskId);
			}
			propResult = st.executeQuery();
			// JobInfo 组装
			while(propResult.next())
			{
				String propId = propResult.getString(1);
				String tId = propResult.getString(2);
				int dataType = propResult.getInt("dataType");
				int propType = propResult.getInt("propType");
				//生成元数据
				ProcessJobUtils.generateMeta(propId, dataType, propType);
				
				String sql=new StringBuilder("select t.workType,t.forverTime,t.cornTime,t.resDatasource,t.")
				.append("exchangeType")
				.append(",t.")
				.append("resNodeId")
				.append(" from res_task t where t.record_state=1 and t.taskId=?")
				.append(" and t.resNodeId=?")
				.toString();
				
				//进行启停状态检测
				if(enable)
				{
					sql = new StringBuilder(sql).append(" and t.enable=1").toString(); 
				}
				// A statement and result set are prepared for each process and closed at the end
				// of its pass, so the finally block only has to close the last pair; closing an
				// already closed JDBC object has no effect.
				pst = conn.prepareStatement(sql);
				pst.setString(1, tId);
				pst.setString(2, MngAgent.getSysConfiger().getLocalNodeCode());
				ts = pst.executeQuery();
				while (ts.next())
				{
					String workMode = ts.getString(1);
					String forverTime = ts.getString(2);
					String nodeId = ts.getString("resNodeId");
					// Each job gets a fresh random name and group, so no two jobs built in one
					// pass share them.
					String name = UUID.randomUUID().toString();
					String group = UUID.randomUUID().toString();
					JobInfo info = null;
					// workType "0" and "2" become FOREVER jobs and "1" a CRON job; only "2" also
					// records workMode in the extend map, and any other value builds no job. The
					// time string is the forverTime column in every case, since cornTime is not
					// read.
					if("0".equals(workMode))
					{
						info = new JobInfo(propId,ProcessSendWorkJob.class, name, group,forverTime,ScheduleJobContext.FixType.FOREVER,tId);
					}
					else if("1".equals(workMode))
					{
						info = new JobInfo(propId,ProcessSendWorkJob.class, name, group,forverTime,ScheduleJobContext.FixType.CRON,tId);
					}
					else if("2".equals(workMode))
					{
						info = new JobInfo(propId,ProcessSendWorkJob.class, name, group,forverTime,ScheduleJobContext.FixType.FOREVER,tId);
						info.getExtendMap().put("workMode", workMode);
					}
					if(null != info)
					{
						info.setMode(workMode);
						info.setNodeId(nodeId);
						infos.add(info);
					}
				}
				ts.close();
				pst.close();
			}
			//启动job处理
			if(infos.size()==0)
			{
				logger.info("No RDB task on the node[{}].",MngAgent.getSysConfiger().getLocalNodeCode());
				return;
			}
			// Jobs are registered only after all queries finish, so an exception while reading
			// registers none of this pass's jobs. The count is taken first because the loop below
			// empties the list as it adds each job.
			int size  = infos.size();
			Iterator<JobInfo> it = infos.iterator();
			while (it.hasNext())
			{
				JobInfo job = it.next();
				ScheduleJobContext.getInstance().addJob(job);
				it.remove();
			}
			logger.info("init data process size[{}] ok.",size);
		}
		catch(Throwable th)
		{
			// Any Throwable is logged and not rethrown, so callers get no signal that loading
			// failed.
			logger.error("init data process occur error :",th);
		}
		finally
		{
			if(ts != null)
			{
				try{ts.close();}catch (SQLException e) {logger.error("error:",e);}
			}
			if(propResult != null)
			{
				try{propResult.close();}catch (SQLException e) {logger.error("error:",e);}
			}
			if(st!=null)
			{
				try{st.close();}catch (SQLException e) {logger.error("error:",e);}
			}
			if(pst!=null)
			{
				try{pst.close();}catch (SQLException e) {logger.error("error:",e);}
			}
			if(conn != null)
			{
				try{conn.close();}catch (SQLException e) {logger.error("error:",e);}
			}
			propResult= null;
		}
	}

	@Override
	public void stopScheulerTaskJob(String taskId) 
	{
		// The query has no record_state filter, so processes of the task in every record state are
		// stopped.
		String sql = "select dbid from res_prop where taskId=?";
		try 
		{
			// The callback receives the SQL, the values and a connection, binds the values by
			// position and returns null, which is ignored.
			SystemJdbcTemplate.executeSqlQuery(sql, new Object[]{taskId}, new QueryCallback<Object>() 
			{  
			    @Override  
			    public Object callback(String sql, Object[] values,Connection conn) 
			    {  
					PreparedStatement pst = null;
					ResultSet rs = null;
					try {
						pst = conn.prepareStatement(sql);						
						if (values != null) 
						{
							for (int i = 0; i < values.length; ++i) 
							{
								pst.setObject(i + 1, values[i]);
							}
						}
						
						rs = pst.executeQuery();
						String dbid = null;
						// Processes are stopped one by one. A failure to stop one is logged and
						// the rest are still stopped.
						while (rs.next()) 
						{
							dbid = rs.getString("dbid");
							try {
								stopProcessJob(dbid);
							} catch (Exception e) {
								logger.error("error:",e);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (rs != null) {
								rs.close();
							}
							rs = null;
						} catch (SQLException e) {
							e.printStackTrace();
						}
						try {
							if (pst != null) {
								pst.close();
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					return null;
			    }
			});
		} 
		catch (Exception e) 
		{
			logger.error("error:",e);
		}
		
	}

	@Override
	public void startProcessJob(String proccessId, String nodeId)
	{
		// A process is started only if its row has status 1 and is assigned to the local node;
		// otherwise nothing is scheduled and no error is raised.
		String sqlP =new StringBuilder("select p.dbid,p.taskId,p.resName,p.dataType,p.propType from res_prop p where p.status=1").append(" and p.dbid=?").append(" and p.currentNodeId=?").toString();
		Connection conn = null;
		ResultSet rs =null;
		PreparedStatement st = null;
		PreparedStatement pst = null;
		ResultSet ts = null;
		try
		{
			conn = SystemJdbcTemplate.getConnfromPool();
			st = conn.prepareStatement(sqlP);
			st.setString(1, proccessId);
			st.setString(2, MngAgent.getSysConfiger().getLocalNodeCode());
			rs = st.executeQuery();
			if(rs.next())
			{
				String propId = rs.getString("dbid");
				String taskId = rs.getString("taskId");
				String name = UUID.randomUUID().toString();
				String group = UUID.randomUUID().toString();
				int dataType = rs.getInt("dataType");
				int propType = rs.getInt("propType");
				//生成元数据
				ProcessJobUtils.generateMeta(propId, dataType, propType);
				// Unlike the bulk load, the task row is matched on the nodeId argument rather than
				// the local node code, and only enabled tasks are read.
				String sql=new StringBuilder("select t.workType,t.forverTime,t.cornTime,t.resDatasource,t.")
				.append("exchangeType")
				.append(" from res_task t where t.enable=1 and t.taskId=?")
				.append(" and t.resNodeId=?")
				.toString();
				pst = conn.prepareStatement(sql);
				pst.setString(1, taskId);
				pst.setString(2, nodeId);
				ts = pst.executeQuery();
				String workMode = null;
				String forverTime = null;
				// Only the first task row is used, just as only the first process row is read
				// above.
				if(ts.next())
				{
					workMode = ts.getString(1);
					forverTime = ts.getString(2);
					JobInfo info = null;
					// Here workType "0" as well as "2" records workMode in the extend map, and the
					// job's node id is the argument, not a column value.
					if("0".equals(workMode)||"2".equals(workMode))
					{
						info = new JobInfo(propId,ProcessSendWorkJob.class, name, group,forverTime,ScheduleJobContext.FixType.FOREVER,taskId);
						info.getExtendMap().put("workMode", workMode);
					}
					else if("1".equals(workMode))
					{
						info = new JobInfo(propId,ProcessSendWorkJob.class, name, group,forverTime,ScheduleJobContext.FixType.CRON,taskId);
					}
					if(null != info)
					{
						info.setMode(workMode);
						info.setNodeId(nodeId);
						ScheduleJobContext.getInstance().addJob(info);
					}
				}
			}
		}
		catch(Exception ex)
		{
			logger.error("error:",ex);
		}
		finally
		{
			if(ts != null)
			{
				try{ts.close();}catch (SQLException ex) {logger.debug("error:",ex);}
			}
			if(rs != null)
			{
				try{rs.close();}catch (SQLException ex) {logger.debug("error:",ex);}
			}
			if(st!=null)
			{
				try{st.close();}catch (SQLException ex) {logger.debug("error:",ex);}
			}
			if(pst!=null)
			{
				try{pst.close();}catch (SQLException ex) {logger.debug("error:",ex);}
			}
			if(conn !=null)
			{
				try{conn.close();}catch (SQLException ex) {logger.debug("error:",ex);}
			}
		}
		
	}
	
	@Override
	public void stopProcessJob(String proccessId) throws Exception 
	{
		// STOPING is set before the job is removed, so a status check during removal already sees
		// the process as stopped; if removeJob throws, the state stays STOPING and the exception
		// reaches the caller, which in stopScheulerTaskJob is logged before the next process is
		// stopped.
		ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(proccessId);
		proxy.setWorkState(ProcessStatus.ProcessWorkStatus.STOPING.toInt());
		ScheduleJobContext.getInstance().removeJob(proccessId);
		proxy.setWorkState(ProcessStatus.ProcessWorkStatus.STOPED.toInt());
	}
}
