/*
 * Quartz job that runs one database extract pass for the process whose id, node and work mode come
 * from the job data map. It skips the run while ScheduleJobContext says the process is active.
 * Otherwise it marks the process running and WORKBUSY, calls SendWorkJob.startDBExtractFlow, and
 * returns the state to WORKFREE.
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
public class ProcessSendWorkJob implements Job{
	private static Logger logger = LoggerFactory.getLogger(ProcessSendWorkJob.class); 
	@Override
	public void execute(JobExecutionContext Context) throws JobExecutionException {
		// Timing starts before the in-progress check, so the logged duration also covers the
		// metadata lookup.
		long st = System.currentTimeMillis();
		String workMode = (String) Context.getJobDetail().getJobDataMap().get("workMode");
		String proccessId = (String) Context.getJobDetail().getJobDataMap().get("proccessId");
		boolean started = false;
		ProcessSendProxy proxy = null;
		try {
			String nodeId = (String) Context.getJobDetail().getJobDataMap().get("nodeId");
			if(ScheduleJobContext.getInstance().isTaskonDo(proccessId)) {
				logger.info("The process[{}] not finished please wait for next time.",proccessId);
				return;
			}
			logger.info("Start the job process[{}] on node[{}].",proccessId,nodeId);
			// started is set before taskStartWord, so taskFinished still runs in finally if
			// taskStartWord throws.
			started = true;
			ScheduleJobContext.getInstance().taskStartWord(proccessId);
			proxy = ProcessMetaManager.getSendMeta(proccessId);
			proxy.setWorkState(ProcessStatus.ProcessWorkStatus.WORKBUSY.toInt());
			boolean startResult=SendWorkJob.startDBExtractFlow(proccessId,nodeId);
			// A false result is only logged; the run still counts as finished and the state
			// returns to WORKFREE.
			if(!startResult) {
				logger.warn("Not execute DB extract for flow[{} for some reson, please see previous sys log.]", proccessId);
			}
		    long   end=System.currentTimeMillis();
		    proxy.setWorkState(ProcessStatus.ProcessWorkStatus.WORKFREE.toInt());
			logger.info("End the job process[{}] and use [{}]ms.",proccessId,(end-st));
		} catch (Throwable th) {
			logger.error("error : ", th);
			// proxy is still null when the failure came before getSendMeta, and then the state
			// reset is skipped.
			if(proxy != null) {
				proxy.setWorkState(ProcessStatus.ProcessWorkStatus.WORKFREE.toInt());
			}
			throw new JobExecutionException(th);
		} finally {
			if(started) {
				// The two-argument taskFinished also receives the work mode read from the job data
				// map.
				ScheduleJobContext.getInstance().taskFinished(proccessId,workMode);
			}
		}		
	}
}
