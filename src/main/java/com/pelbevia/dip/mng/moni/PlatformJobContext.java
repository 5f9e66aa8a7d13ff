/*
 * Loads this node's monitor configurations and the platform tasks, turns each into a Quartz job
 * with a cron trigger, and replaces that job whenever its configuration is rescheduled. init must
 * be called first. It points Quartz at conf/quartz-platform.properties and starts the scheduler,
 * then initJob starts the poller and schedules everything loaded. A reschedule first deletes the
 * old job and trigger through the keys stored in memaryJob, then schedules the new configuration
 * if it is active. memaryJob and matcher are static, while the task maps and the scheduler belong
 * to the single instance returned by getInstance.
 */
package com.pelbevia.dip.mng.moni;

import com.pelbevia.dip.beans.MoniObjectConf;
import com.pelbevia.dip.beans.Task;
import com.pelbevia.dip.mng.moni.task.AbstractMoniTask;
import com.pelbevia.dip.mng.moni.task.TLQQueueMonitor;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.AgentMisFireTriggerListener;
import com.pelbevia.dip.schedule.busionmodel.JobKeyInfo;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Matcher;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the Quartz scheduler and this node's monitor and normal tasks. Both kinds are recorded in
 * memaryJob, monitors by id and normal tasks by TASK_KEY and id, and the polling thread schedules
 * any one missing from it.
 */
public class PlatformJobContext {

	private static Logger logger = LoggerFactory
			.getLogger(PlatformJobContext.class);

	/**
	 * Maps monitor id to the configuration last loaded or rescheduled. An id removed on reschedule
	 * and not re-added stays out of this map.
	 */
	private Map<String, MoniObjectConf> moniTasks = new HashMap<String, MoniObjectConf>();
	/**
	 * Maps task id to the Task last loaded or rescheduled, using the same add and remove rules as
	 * moniTasks.
	 */
	private Map<String, Task> normalTasks = new HashMap<String, Task>();
	/**
	 * Holds the Quartz trigger key and job key for each scheduled job. These stored keys are the
	 * only way a reschedule finds the old job to delete.
	 */
	private static ConcurrentHashMap<String, JobKeyInfo> memaryJob = new ConcurrentHashMap<>();
	private static final String TASK_KEY = "task_";

	private static PlatformJobContext instance = null;
	private Scheduler scheduler = null;
	private static List<Matcher<TriggerKey>> matcher = new LinkedList<Matcher<TriggerKey>>();

	/**
	 * Poll period in seconds, default 60. It is read once, when startMoniSchduledTaskThread runs,
	 * so setMoniIntervalSecond has an effect only if called before init.
	 */
	private long moniIntervalSecond = 60;

	/**
	 * 获取单例
	 */
	public static PlatformJobContext getInstance() {

		// The instance is created on the first call and returned on every call after that.
		if (instance == null) {

			instance = new PlatformJobContext();
		}
		return instance;
	}

	public Scheduler getGlobleScheduler() {

		return this.scheduler;
	}

	/**
	 * 初始化
	 */
	public void init() {
		// StdSchedulerFactory reads the org.quartz.properties system property when it builds the
		// default scheduler, so the property must be set first. For example, working directory
		// /opt/app gives /opt/app/conf/quartz-platform.properties.
		System.setProperty(
				"org.quartz.properties",
				new StringBuilder(String.valueOf(System.getProperty("user.dir")))
						.append("/conf/quartz-platform.properties").toString());
		try {
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler
					.getListenerManager()
					.addTriggerListener(new AgentMisFireTriggerListener(),
							matcher);
			scheduler.start();
			logger.info("Init scheduleContext ok !");
			initJob();
		} catch (SchedulerException e) {
			// A SchedulerException here means initJob never runs: no poller starts and no task is
			// scheduled.
			logger.error("start ScheduleJobContext fail : ", e);
		}
	}

	public void initJob() {
		try {
			// The poller starts before loading and waits 30 seconds before its first run. If
			// loadConfig throws, the two scheduling steps below are skipped, but the poller still
			// picks up those tasks later.
			startMoniSchduledTaskThread();
			loadConfig();
			scheduleMoniTasks();
			scheduleNormalTasks();
		} catch (Exception e) {
			logger.error("Load MoniObjectConfs occur error : ", e);
		}
	}

	/**
	 * Returns null for an unknown id, including an id removed by a reschedule whose configuration
	 * is inactive.
	 */
	public MoniObjectConf getMoniObjectConfById(String id) {

		return moniTasks.get(id);
	}

	/**
	 * An existing entry under the same key is overwritten.
	 */
	public void recodeJob(String key, JobKeyInfo info) {

		memaryJob.put(key, info);
	}

	public JobKeyInfo removeJob(String key) {

		return memaryJob.remove(key);
	}

	private void loadConfig() throws Exception {
		List<MoniObjectConf> moniList = MngAgent.getPlatformTool()
				.qryMoniObjectConfs(
						MngAgent.getSysConfiger().getLocalNodeCode());
		// Keys use String.valueOf of the id, so two configurations with the same id leave only the
		// later one.
		for (MoniObjectConf moniObjectConf : moniList) {
			moniTasks.put(String.valueOf(moniObjectConf.getId()),
					moniObjectConf);
		}

		logger.debug("Load system monitor task size [{}] complete ",
				moniList.size());
		moniList.clear();
		moniList = null;

		List<Task> taskList = MngAgent.getPlatformTool().qryTasks();
		for (Task task : taskList) {
			normalTasks.put(String.valueOf(task.getId()), task);
		}
		logger.debug("Load system task size [{}] complete.", taskList.size());
		taskList.clear();
		taskList = null;

	}

	@SuppressWarnings("unchecked")
	private void scheduleNormalTask(Task taskInfo) {
		logger.info(new StringBuilder("start Schedule task: ").append(
				taskInfo.getName()).toString());
		try {
			// Building the job or the trigger can throw a RuntimeException, for example
			// CronScheduleBuilder rejecting an unparsable schedule_exp. That exception lands in
			// the last catch.
			Class<?> taskClass = Class.forName(taskInfo.getTask_class());
			JobDetail job = JobBuilder
					.newJob(
							(Class<? extends org.quartz.Job>) taskClass)
					.withIdentity(getJobName(taskInfo),
							MoniHelper.DEF_JOB_GROUP).build();
			Trigger trigger = TriggerBuilder
					.newTrigger()
					.withIdentity(getTriggerName(taskInfo),
							MoniHelper.DEF_TRIGGER_GROUP)
					.withSchedule(CronScheduleBuilder
							.cronSchedule(taskInfo.getSchedule_exp())
							.withMisfireHandlingInstructionFireAndProceed())
					.build();
			// The running job reads the task id back from its JobDataMap under MONI_ID.
			job.getJobDataMap().put(MoniHelper.MONI_ID, taskInfo.getId());

			scheduler.scheduleJob(job, trigger);
			// Recorded only after scheduleJob succeeds, so a failed task stays out of memaryJob
			// and the poller tries again. Task ids are kept apart from monitor ids by a prefix.
			this.recodeJob(TASK_KEY + taskInfo.getId(), new JobKeyInfo(
					trigger.getKey(), trigger.getJobKey()));

		} catch (ClassNotFoundException e) {
			logger.error(new StringBuilder(String.valueOf(taskInfo.getTask_class()))
					.append(" not found for ").append(taskInfo.getName())
					.toString(), e);
		} catch (SchedulerException e) {
			logger.error(new StringBuilder("Schedule task[")
					.append(taskInfo.getName()).append("] failed").toString(),
					e);
		} catch (RuntimeException e) {

			// This branch logs only the message, without the exception.
			logger.error(new StringBuilder("Quartz Cron Expression[")
					.append(taskInfo.getSchedule_exp())
					.append("] is not valid, parsed failed.").toString());
		}
	}

	private void scheduleNormalTasks() {
		for (Iterator<String> iter = normalTasks.keySet().iterator(); iter
				.hasNext();) {
			String id = iter.next();
			Task taskInfo = normalTasks.get(id);
			scheduleNormalTask(taskInfo);
		}
	}

	/**
	 * 重新调度监控任务
	 * @param taskInfo
	 */
	public void reScheduleMoniTask(MoniObjectConf taskInfo) {

		// A known id has its old job and trigger deleted and is dropped from moniTasks. The
		// configuration is then re-added and scheduled only if active equals 1. For example,
		// active 0 deletes the job and schedules nothing.
		try {
			String key = taskInfo.getId();
			if (moniTasks.containsKey(key)) {
				MoniObjectConf conf = moniTasks.get(key);
				try {
					// The memaryJob entry is removed before the Quartz deletes, so it is gone even
					// if deleteJob then throws.
					JobKeyInfo jk = this.removeJob(key);

					if (jk != null){
						logger.debug(
								"del the job process:[{}] , jobKeyName:[{}]", key,
								taskInfo.getMoni_name());

						// The job is deleted first, then its trigger is unscheduled, both through
						// the keys recorded when it was scheduled.
						scheduler.deleteJob(jk.getTaskKey());
						scheduler.unscheduleJob(jk.getTriggerKey());
					}
					else {

						logger.error(new StringBuilder("key :[")
								.append(key)
								.append("] not found job key info in memary .....")
								.toString());
					}

					moniTasks.remove(key);
				} catch (SchedulerException e) {
					logger.error(new StringBuilder("delete job[")
							.append(conf.getMoni_name()).append("] failed")
							.toString(), e);
				}catch(Exception e){
					logger.error("error : ", e);
				}
			}
			if (taskInfo.getActive() == 1) {
				moniTasks.put(taskInfo.getId(), taskInfo);
				scheduleMoniTask(taskInfo);
			}

		} catch (Exception e) {
			logger.error(new StringBuilder("reSchedule monitor Task job [")
					.append(taskInfo.getMoni_name()).append("] failed")
					.toString(), e);
		}
	}

	/**
	 * Job name is moni_name, an underscore and the id, for example "cpu_12". String.valueOf turns
	 * a null name into "null_12".
	 */
	private String getJobName(MoniObjectConf taskInfo) {
		return new StringBuilder(String.valueOf(taskInfo.getMoni_name()))
				.append("_").append(taskInfo.getId()).toString();
	}

	/**
	 * Trigger names carry the task id, so tasks sharing a name in the "Moni" group do not clash.
	 */
	private String getTriggerName(MoniObjectConf taskInfo) {
		return new StringBuilder(String.valueOf(taskInfo.getMoni_name()))
				.append("_").append(taskInfo.getId()).append("_Trigger").toString();
	}
	
	/**
	 * Uses the same name pattern as the monitor version, so a task and a monitor with the same
	 * name and id would share a job key in the "Moni" group.
	 */
	private String getJobName(Task taskInfo) {
		return new StringBuilder(String.valueOf(taskInfo.getName()))
				.append("_").append(taskInfo.getId()).toString();
	}

	/**
	 * Gives names such as "backup_7_Trigger", matching getJobName for the same Task.
	 */
	private String getTriggerName(Task taskInfo) {
		return new StringBuilder(String.valueOf(taskInfo.getName()))
				.append("_").append(taskInfo.getId()).append("_Trigger").toString();
	}
	

	/**
	 * Synchronized, so calls from the poller thread and from initJob's thread run one at a time on
	 * this instance. A job is recorded in memaryJob only when it is actually scheduled here.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void scheduleMoniTask(MoniObjectConf taskInfo) {

		try {
			String class_name = taskInfo.getMoni_class();
			// With no class name, nothing is scheduled or recorded, so each later poll tries this
			// configuration again.
			if(StringUtils.isEmpty(class_name)){
				logger.error(" monitor :[{}] class for the task not found.",taskInfo.getObject_id());
				return;
			}
			
			Class<?> moniClass = Class.forName(class_name);
			JobDetail job = JobBuilder
					.newJob(
							(Class<? extends org.quartz.Job>) moniClass)
					.withIdentity(getJobName(taskInfo),
							MoniHelper.DEF_JOB_GROUP).build();
			job.getJobDataMap().put(MoniHelper.MONI_ID, taskInfo.getId());
			// Classes are matched by simple name only. A TLQQueueMonitor gets a map as its state
			// and every other class gets the string "0".
			if(TLQQueueMonitor.class.getSimpleName().equals(moniClass.getSimpleName())){
				job.getJobDataMap().put(MoniHelper.KEY_STATE, new HashMap<String, String>());
			}
			else {
				job.getJobDataMap().put(MoniHelper.KEY_STATE, "0");
			}
			
			// The default cron fires at second 0 of every minute. Unit Minute with interval 5
			// gives "0 0/5 * * * ?". Unit Hour with interval 2 gives "0 0 0/2 * * ?". Any other
			// unit keeps the default and ignores the interval. A null unit throws
			// NullPointerException, which is caught and logged below.
			int interval = taskInfo.getInterval_time();
			String cron = "0 0/1 * * * ?";
			String unit = taskInfo.getInterval_unit();

			if (unit.equalsIgnoreCase(AbstractMoniTask.MoniIntervalUnit.Minute.toString())) {
				cron = String.format("0 0/%s * * * ?", interval);

			} else if (unit.equalsIgnoreCase(AbstractMoniTask.MoniIntervalUnit.Hour.toString())) {

				cron = String.format("0 0 0/%s * * ?", interval);	
			}
			
			Trigger trigger = TriggerBuilder
					.newTrigger()
					.withIdentity(this.getTriggerName(taskInfo),
							MoniHelper.DEF_TRIGGER_GROUP)
					.withSchedule(
							CronScheduleBuilder.cronSchedule(cron)
									.withMisfireHandlingInstructionFireAndProceed()).build();
			// If a job with this key already exists, nothing is scheduled and nothing is recorded
			// in memaryJob.
			if (!scheduler.checkExists(job.getKey())) {

				scheduler.scheduleJob(job, trigger);

				this.recodeJob(taskInfo.getId(), new JobKeyInfo(
						trigger.getKey(), trigger.getJobKey()));
			}
		} catch (ClassNotFoundException e) {
			logger.error(new StringBuilder(String.valueOf(taskInfo.getMoni_class()))
					.append(" not found for ").append(taskInfo.getMoni_name())
					.toString(), e);
		} catch (SchedulerException e) {
			logger.error(new StringBuilder("schedule task[")
					.append(taskInfo.getMoni_name()).append("] failed")
					.toString(), e);
		} catch (Exception e) {
			logger.error("load Schedule moni task [{}], occur error :",
					taskInfo.getMoni_name(), e);
		}
	}
	
	/**
	 * Mirrors reScheduleMoniTask, except that memaryJob entries are looked up under TASK_KEY plus
	 * the id.
	 */
	public void reScheduleNormalTask(Task task) {

		try {
			String key = task.getId();
			if (normalTasks.containsKey(key)) {
				Task taskInfo = normalTasks.get(key);
				
				try {
					JobKeyInfo jk = this.removeJob(TASK_KEY + key);

					if (jk != null){
						logger.debug(
								"del the job process:[{}] , jobKeyName:[{}]", key,
								taskInfo.getName());

						scheduler.deleteJob(jk.getTaskKey());
						scheduler.unscheduleJob(jk.getTriggerKey());
					}
					else {

						logger.error(new StringBuilder("key :[")
								.append(key)
								.append("] not found job key info in memary .....")
								.toString());
					}

					normalTasks.remove(key);
				} catch (SchedulerException e) {
					logger.error(new StringBuilder("delete job[")
							.append(taskInfo.getName()).append("] failed")
							.toString(), e);
				}catch(Exception e){
					logger.error("error : ", e);
				}
			}
			// The Task is re-added and scheduled only when active equals 1. Any other value leaves
			// it removed and unscheduled.
			if (task.getActive() == 1) {
				normalTasks.put(task.getId(), task);
				scheduleNormalTask(task);
			}

		} catch (Exception e) {
			logger.error(new StringBuilder("reSchedule monitor Task job [")
					.append(task.getName()).append("] failed")
					.toString(), e);
		}
	}

	private void scheduleMoniTasks() {
		for (Iterator<String> iter = moniTasks.keySet().iterator(); iter
				.hasNext();) {
			String id = iter.next();
			MoniObjectConf taskInfo = moniTasks.get(id);
			logger.debug(new StringBuilder("load Schedule moni task: ").append(
					taskInfo.getMoni_name()).toString());
			scheduleMoniTask(taskInfo);
		}
	}

	/**
	 * 停止
	 */
	public void stop() {
		// memaryJob and matcher are static and set to null here, and nothing recreates them. After
		// stop, recodeJob and removeJob throw NullPointerException, so stop has to be the last
		// call.
		try {

			memaryJob.clear();
			memaryJob = null;
			matcher.clear();
			matcher = null;
			// scheduler.shutdown() is called without asking Quartz to wait for running jobs to
			// complete.
			scheduler.shutdown();
		} catch (SchedulerException e) {

			e.printStackTrace();
		}
	}
	
	
	public void startMoniSchduledTaskThread()
	{
		MonitorPlatformTaskThread thread = new MonitorPlatformTaskThread();    
		// Each call creates its own single-thread executor, so calling this twice runs two
		// pollers.
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
		// First run after 30 seconds, then every moniIntervalSecond seconds from each start.
		service.scheduleAtFixedRate(thread, 30, moniIntervalSecond, TimeUnit.SECONDS);
	}

	
	
	protected class MonitorPlatformTaskThread implements Runnable {

		public MonitorPlatformTaskThread() {
		}

		@Override
		public void run() {
			try {
				List<MoniObjectConf> moniList = MngAgent.getPlatformTool()
						.qryMoniObjectConfs(
								MngAgent.getSysConfiger().getLocalNodeCode());
				
				if (moniList.size() > 0) {
					for (MoniObjectConf moniObjCnf : moniList) {
						// Monitor configurations are looked up by their bare id. Any configuration
						// without an entry, including an inactive one, is passed to
						// reScheduleMoniTask on every poll.
						if (!memaryJob.containsKey(moniObjCnf.getId())) {
							reScheduleMoniTask(moniObjCnf);
						}
					}
				}
				
				List<Task> taskList = MngAgent.getPlatformTool().qryTasks();
				for (Task task : taskList) {
					// Tasks are looked up under the TASK_KEY prefix, matching the key written by
					// scheduleNormalTask.
					if (!memaryJob.containsKey(TASK_KEY + task.getId())) {
						reScheduleNormalTask(task);
					}
				}
			} catch (Exception e) {

				// Every exception is logged here and none leaves run. An exception escaping run
				// would cancel all later runs of scheduleAtFixedRate.
				if (e instanceof SQLException) {

					// An SQLException whose message contains "doesn't exist" is logged under the
					// load message and ends this run. Every other error is logged under the
					// generic poll message.
					if (e.getMessage() != null && e.getMessage().contains("doesn't exist")) {
						logger.error("Load MoniObjectConfs occur error : ", e);
						return;
					}
				}
				logger.error("Poll platform tasks occur error : ", e);

			}
		}

	}

	public long getMoniIntervalSecond() {
		return moniIntervalSecond;
	}

	public void setMoniIntervalSecond(long moniIntervalSecond) {
		this.moniIntervalSecond = moniIntervalSecond;
	}

}
