/*
 * Runs one consumption pass over the shared cache context each time it is called, either as a
 * plain Runnable or as a scheduled job through execute.
 */
package com.pelbevia.cache.recv;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.context.DxpLooper;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CacheLooper extends DxpLooper{
	
	@Override
	public void run() {
		CacheContext.getInstance().comsumer();
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		CacheContext.getInstance().comsumer();
	}
	
}
