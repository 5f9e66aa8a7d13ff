/*
 * Quartz job that deletes raw monitor states, state history and error records older than a
 * configured number of days, 30 by default. One DAO serves all three deletes and is closed
 * afterwards.
 */
package com.pelbevia.dip.mng.moni.task;

import com.pelbevia.dip.mng.conf.ConfigKeys;
import com.pelbevia.dip.mng.db.CommonDao;
import com.pelbevia.dip.mng.server.MngAgent;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>删除监控历史数据任务</p>
 * <p>定时清除监控数据采集项和历史记录表</p>
 */
public class DelMoniHisDataTask implements ITask,Job{
	private static Logger logger = LoggerFactory.getLogger(DelMoniHisDataTask.class);
	
	private static final String SQL_DEL_MONI_OBJECT_ORI_STATE = 
			"delete from moni_object_ori_state where moni_time<?";
	private static final String SQL_DEL_MONI_OBJECT_STATE_HIS = 
			"delete from moni_object_state_his where alert_time<?";
	private static final String SQL_DEL_MONI_ERROR_INFO = 
			"delete from error_info where optime<?";
	
	/**
	 * 执行清理操作
	 */
	@Override
	public void execute(){
		CommonDao dao = null;
		try
		{
			dao = new CommonDao();
			int days=MngAgent.getSysConfiger().getInt(
					ConfigKeys.moni_data_keep_days.getKey(), 30);
			logger.debug(ConfigKeys.moni_data_keep_days.getKey()+"="+days);
			logger.debug("SQL_DEL_MONI_OBJECT_ORI_STATE is: "+SQL_DEL_MONI_OBJECT_ORI_STATE);
			logger.debug("SQL_DEL_MONI_OBJECT_STATE_HIS is: "+SQL_DEL_MONI_OBJECT_STATE_HIS);
			// Multiplying by 1000L first keeps the arithmetic in long. For example, 30 days gives
			// 2,592,000,000 ms, which would overflow an int.
			long time=days*1000L*60*60*24;
			Date cutoff = new Date(System.currentTimeMillis()-time);
			//删除指定时间之前的监控数据采集项
			dao.update(SQL_DEL_MONI_OBJECT_ORI_STATE,new Object[]{new java.sql.Date(cutoff.getTime())});
			//删除指定时间之前的历史记录表
			dao.update(SQL_DEL_MONI_OBJECT_STATE_HIS,new Object[]{new java.sql.Date(cutoff.getTime())});
			
			// 删除指定时间之前的error_info信息
			Timestamp timestamp = new Timestamp(cutoff.getTime());
			// error_info is compared against a Timestamp of the cutoff. The two tables above
			// receive a java.sql.Date built from the same instant.
			logger.debug("SQL_DEL_MONI_ERROR_INFO is:[{}] and timestamp is : [{}]",SQL_DEL_MONI_ERROR_INFO,timestamp);
			dao.update(SQL_DEL_MONI_ERROR_INFO, new Object[] { timestamp });
		}
		catch(Exception ex)
		{
			// A failed delete skips the ones after it. This method does not roll back deletes that
			// already ran.
			logger.error("Process MoniObjectState error", ex);
		}
		finally
		{
			if(dao!=null)
			{
				try
				{
					// Once created, the DAO is closed on every path, even when reading the config
					// or a delete failed.
					dao.close();
				}
				catch (SQLException ex2)
				{
					logger.error("Close dao error", ex2);
				}
			}
		}
	}
	
	/**
	 * 实现Job接口中的方法
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException{
		// Ignores the Quartz context and delegates to the plain execute.
		this.execute();
	}

}
