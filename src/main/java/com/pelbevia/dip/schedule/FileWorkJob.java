/*
 * Quartz job that runs one file-process pass for the process id stored under "proccessId" in the
 * job data map. It skips the run while ScheduleJobContext reports that process as still active.
 * Otherwise it registers the process as running, marks its send metadata WORKBUSY, calls
 * DoFileWork.startFileBusinWork and then marks it WORKFREE.
 */
package com.pelbevia.dip.schedule;

import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.ProcessStatus;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz runs one instance of a given job detail at a time; the isTaskonDo check below guards by
 * process id instead.
 */
@DisallowConcurrentExecution
public class FileWorkJob   implements Job{
	private static final Logger logger = LoggerFactory.getLogger(FileWorkJob.class);
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {	
		String fileResId = null;
		// started guards taskFinished, so a skipped run does not clear the in-progress mark held
		// by the run still working.
		boolean started = false;
		try {
			long st = System.currentTimeMillis();
			long end = 0;
			fileResId = (String) context.getJobDetail().getJobDataMap().get("proccessId");
			if(ScheduleJobContext.getInstance().isTaskonDo(fileResId)) {
				logger.info("File process[{}] not finished please wait. ",fileResId);
				return;
			} 
			logger.info("Start the file process[{}].",fileResId);
			ScheduleJobContext.getInstance().taskStartWord(fileResId);
			started = true;
			ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(fileResId);
			proxy.setWorkState(ProcessStatus.ProcessWorkStatus.WORKBUSY.toInt());
			DoFileWork.startFileBusinWork(fileResId);
		    end = System.currentTimeMillis();
		    proxy.setWorkState(ProcessStatus.ProcessWorkStatus.WORKFREE.toInt());
			logger.info("End the file process[{}] and use [{}]ms.",fileResId,(end-st));
		} catch(Throwable th) {
			logger.error("Start the file process[{}] error : ", fileResId,th);
			throw new JobExecutionException(th);
		} finally {
			if(started) {
				ScheduleJobContext.getInstance().taskFinished(fileResId);
			}
		}				
	}	
}
