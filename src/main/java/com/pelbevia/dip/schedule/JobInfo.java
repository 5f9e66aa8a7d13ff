package com.pelbevia.dip.schedule;

import com.pelbevia.dip.schedule.busionmodel.JobKeyInfo;

import java.util.HashMap;
import java.util.Map;

import org.quartz.Job;

/**
 * What ScheduleJobContext.addJob needs to schedule one process: the job class, its key and
 * group, the trigger type with its period (seconds for FOREVER, a cron expression for CRON), and
 * the values put into the job data map.
 */
public class JobInfo {

	private String processId;
	private Class<? extends Job> clazz;
	private String key;
	private String group;
	private String period;
	private ScheduleJobContext.FixType type;
	private String taskId;
	private String nodeId;
	private String mode;
	/**
	 * Extra job data entries, added after proccessId, taskId and nodeId.
	 */
	private Map<String, Object> extendMap = new HashMap<String, Object>();
	private JobKeyInfo jobKeyInfo;

	public JobInfo() {
	}

	public JobInfo(String processId, Class<? extends Job> clazz, String key, String group, String period,
			ScheduleJobContext.FixType type, String taskId) {
		this.processId = processId;
		this.clazz = clazz;
		this.key = key;
		this.group = group;
		this.period = period;
		this.type = type;
		this.taskId = taskId;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public Class<? extends Job> getClazz() {
		return clazz;
	}

	public void setClazz(Class<? extends Job> clazz) {
		this.clazz = clazz;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public ScheduleJobContext.FixType getType() {
		return type;
	}

	public void setType(ScheduleJobContext.FixType type) {
		this.type = type;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public Map<String, Object> getExtendMap() {
		return extendMap;
	}

	public void setJobKeyInfo(JobKeyInfo jobKeyInfo) {
		this.jobKeyInfo = jobKeyInfo;
	}

}
