/*
 * Quartz job that DBCache.init schedules at the configured interval; each run logs the job name at
 * debug level and reloads the logic node cache through DBCache.refreshLogicNodes.
 */
package com.pelbevia.dip.mng.db.cache;

import com.pelbevia.dip.mng.db.CommonDao;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 刷新缓存任务
 */
public class RefreshJob implements Job {
	private static Logger logger = Logger.getLogger(RefreshJob.class);

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		CommonDao dao = null;
		try {
			logger.debug(new StringBuilder("Execute job: ").append(context
					.getJobDetail().getKey().getName()).toString());
			// Query failures are caught and logged inside refreshLogicNodes, so they do not reach
			// Quartz as a JobExecutionException.
			DBCache.getInstance().refreshLogicNodes();
		} finally {
			if (dao != null) {
				try {
					dao.close();
				} catch (SQLException e) {
				}
			}
		}

	}

}
