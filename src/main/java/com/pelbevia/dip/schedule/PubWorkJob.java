/*
 * A Quartz job that runs one publish pass for the process whose id addJob stored in the job data
 * map. @DisallowConcurrentExecution prevents overlapping runs of the same JobDetail, and the
 * taskDo flag in ScheduleJobContext also skips a run while the process is still marked in
 * progress. Around DoPubWorker.startPubWork, the job sets the metadata to WORKBUSY and then
 * WORKFREE and clears the flag. On any Throwable it clears the flag, resets the state and
 * rethrows.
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
 * The joBobject of quartz
 */
@DisallowConcurrentExecution
public class PubWorkJob implements Job {

    private static final Logger logger = LoggerFactory.getLogger(PubWorkJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        String pubResId = null;
        ProcessSendProxy proxy = null;
        try {
            long st = System.currentTimeMillis();
            long end = 0;
            // The key is spelled "proccessId" and must match the key used by addJob.
            pubResId = (String) context.getJobDetail().getJobDataMap().get("proccessId");

            // isTaskonDo returns false when the process has no entry.
            if (ScheduleJobContext.getInstance().isTaskonDo(pubResId)) {
                logger.info("The pubProcess[{}] not finished please wait for next time.", pubResId);
                return;
            }
            logger.info("Start the pubProcess[{}].", pubResId);

            // The flag is set before the work starts. It is cleared at the end on success and in
            // the catch block on failure.
            ScheduleJobContext.getInstance().taskStartWord(pubResId);

            // 设置元数据受控流程的工作状态--
            proxy = ProcessMetaManager.getSendMeta(pubResId);
            proxy.setWorkState(ProcessStatus.ProcessWorkStatus.WORKBUSY.toInt());

            DoPubWorker.startPubWork(pubResId);

            end = System.currentTimeMillis();

            // 设置元数据受控流程的工作状态--
            proxy.setWorkState(ProcessStatus.ProcessWorkStatus.WORKFREE.toInt());
            /**
             * task mark finished
             */
            ScheduleJobContext.getInstance().taskFinished(pubResId);
            logger.info("End the pubProcess[{}] and use[{}]ms.", pubResId, (end - st));
        } catch (Throwable th) {
            logger.error("error : ", th);
            ScheduleJobContext.getInstance().taskFinished(pubResId);
            if (proxy != null) {
                proxy.setWorkState(ProcessStatus.ProcessWorkStatus.WORKFREE.toInt());
            }
            // Wrapping the Throwable reports the failure to Quartz. The flag and the work state
            // have already been reset.
            throw new JobExecutionException(th);
        }
    }
}
