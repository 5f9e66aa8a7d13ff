/*
 * Pairs a Quartz TriggerKey with a JobKey so a scheduled task's trigger and job can be passed and
 * stored together as one value.
 */
package com.pelbevia.dip.schedule.busionmodel;

import org.quartz.JobKey;
import org.quartz.TriggerKey;

public class JobKeyInfo {
	public JobKeyInfo(){}
	public JobKeyInfo(TriggerKey triggerKey, JobKey taskKey) {
		super();
		this.triggerKey = triggerKey;
		this.taskKey = taskKey;
	}
	private TriggerKey triggerKey;
	private JobKey taskKey;
	public JobKey getTaskKey() {
		return taskKey;
	}
	public void setTaskKey(JobKey taskKey) {
		this.taskKey = taskKey;
	}
	public TriggerKey getTriggerKey() {
		return triggerKey;
	}
	public void setTriggerKey(TriggerKey triggerKey) {
		this.triggerKey = triggerKey;
	}
	
}
