/*
 * Scheduled cleanup task. The Quartz entry point and the ITask entry point both end in clear(),
 * which logs the call time at debug level and passes the work to the expired-data DAO's
 * dealExpiredFile.
 */
package com.pelbevia.dip.cascade.job;

import com.pelbevia.dip.cascade.dao.CheckExpiredDaoImpl;
import com.pelbevia.dip.cascade.dao.ICheckExpiredDao;
import com.pelbevia.dip.mng.moni.task.ITask;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearExpiredData implements ITask, Job
{
	private Logger logger = LoggerFactory.getLogger(ClearExpiredData.class);

	private ICheckExpiredDao checkExpireDao = CheckExpiredDaoImpl.getIntance();

	public ClearExpiredData()
	{
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		execute();
	}

	@Override
	public void execute()
	{
		// Calls clear() on a fresh instance rather than on this one, so every run builds its own
		// logger and DAO fields.
		new ClearExpiredData().clear();

	}

	private void clear()
	{
		logger.debug("时间: " + new Date() + "清理任务被调用……");
		checkExpireDao.dealExpiredFile();
	}
}
