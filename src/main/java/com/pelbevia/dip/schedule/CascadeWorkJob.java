/*
 * Quartz job that runs one cascade publish process, whose id it reads from the job data map. If
 * ScheduleJobContext still marks that id as running, the run is skipped. Otherwise the id is
 * marked started and the process send state is set busy. DoCascadePubWorker then does the work,
 * after which the state is set free and the id marked finished.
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

@DisallowConcurrentExecution
public class CascadeWorkJob implements Job{

	private static final Logger logger = LoggerFactory.getLogger(CascadeWorkJob.class);
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		String pubResId=null;
		try {
			long st = System.currentTimeMillis();
			long end = 0;
			// The key is spelled "proccessId" and must match the key used when the job was
			// scheduled.
			pubResId = (String) context.getJobDetail().getJobDataMap().get("proccessId");
			//检查上次任务是否执行完毕
			 if (ScheduleJobContext
			 .getInstance()
			 .isTaskonDo(
			 pubResId)) {
			 logger.info(
			 "The cascade pubProcess[{}] not finished please wait for next time."
			 ,
			 pubResId);
			 // Skipping leaves the running flag untouched, so only the run in progress clears it.
			 return;
			 }else{
			logger.info(
			"Start cascade the pubProcess[{}].",
			pubResId);
			ScheduleJobContext
			.getInstance().taskStartWord(
			pubResId);
			 }
			
			ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(pubResId);
			proxy.setWorkState(ProcessStatus.ProcessWorkStatus.WORKBUSY.toInt());
			DoCascadePubWorker.startCascadePubWork(pubResId);
			end = System.currentTimeMillis();
			proxy.setWorkState(ProcessStatus.ProcessWorkStatus.WORKFREE.toInt());
			ScheduleJobContext
			.getInstance().taskFinished(
					pubResId);
			logger.info("End the cascade pubProcess[{}] and use[{}]ms.", pubResId,end-st);
		} catch (Throwable th) {
			// The flag is cleared even on failure so the next trigger can run. pubResId may still
			// be null if the failure came before it was read. The cause is rethrown wrapped for
			// Quartz.
			ScheduleJobContext.getInstance().taskFinished(pubResId);
			throw new JobExecutionException(th);
		}
	}

}
