/*
 * Quartz job and task whose scheduler entry point calls the no-argument execute, with concurrent
 * runs of the job disallowed by its annotation.
 */
package com.pelbevia.sysdatasync;

import com.pelbevia.dip.mng.moni.task.ITask;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class UploadDataSender implements ITask, Job {

    private Logger log = LoggerFactory.getLogger(UploadDataSender.class);


    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        this.execute();

    }

    @Override
    public void execute() {}

}
