package com.pelbevia.dip.schedule;

import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.busionmodel.JobKeyInfo;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.ProcessStatus;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;

import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Matcher;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.KeyMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the Quartz scheduler and in-memory maps keyed by process id.
 */
public class ScheduleJobContext {

    /**
     * 定义字枚举
     */
    public enum FixType {
        /**
         * The constant names equal their type strings, so getFixType accepts exactly "CRON" or
         * "FOREVER". Enum.valueOf throws IllegalArgumentException for anything else.
         */
        CRON("CRON"), FOREVER("FOREVER");

        private String type;

        FixType(String type) {
            this.type = type;
        }

        public static FixType getFixType(String type) {
            return FixType.valueOf(type);
        }

        public String getType() {
            return type;
        }
    }

    private static Logger logger = LoggerFactory
            .getLogger(ScheduleJobContext.class);

    private static ScheduleJobContext instance;

    /**
     * The quartz schedule process
     */
    private Scheduler workPower = null;
    /**
     * Used to manage listners
     */
    private static List<Matcher<TriggerKey>> matcher = new LinkedList<Matcher<TriggerKey>>();
    /**
     * Used for recording config of triggerMode
     */
    private static ConcurrentHashMap<String, String> workMode = new ConcurrentHashMap<String, String>();

    /**
     * key : processId value: JobKeyInfo
     */
    private static Map<String, JobKeyInfo> memaryTask = new ConcurrentHashMap<String, JobKeyInfo>();

    /**
     * key : processId, value true while the task is running
     */
    private Map<String, Boolean> taskDo = new ConcurrentHashMap<String, Boolean>();
    /**
     * The lock which is to manager add task
     */
    private static ReentrantLock addLock = new ReentrantLock();
    /**
     * The lock which is to manager update task
     */
    private static ReentrantLock upLock = addLock;
    /**
     * The lock which is to manager delete task
     */
    private static ReentrantLock removeLock = addLock;

    private ScheduleJobContext() {
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static ScheduleJobContext getInstance() {
        if (instance == null) {
            instance = new ScheduleJobContext();
        }
        return instance;
    }

    /**
     * Gets global scheduler.
     *
     * @return the globle scheduler
     */
    public Scheduler getGlobleScheduler() {
        return this.workPower;
    }

    /**
     * Init void.
     */
    public void init() {
        // Quartz reads this property when building the default scheduler, so it must be set before
        // getDefaultScheduler. The path is relative to the working directory.
        System.setProperty("org.quartz.properties", System.getProperty("user.dir") + "/conf/quartz.properties");
        try {
            workPower = StdSchedulerFactory.getDefaultScheduler();
            workPower.getListenerManager().addTriggerListener(new AgentMisFireTriggerListener(), matcher);
            workPower.start();
            logger.info("Init scheduleContext ok !");
        } catch (SchedulerException e) {
            // On failure workPower stays null.
            logger.error("start ScheduleJobContext fail : ", e);
        }
    }

    /**
     * Record task in a pool
     *
     * @param key  the key
     * @param jkey the job key info
     */
    public void recordTaskInPool(String key, JobKeyInfo jkey) {
        memaryTask.put(key, jkey);
    }

    /**
     * Remove task in pool job key info.
     *
     * @param key the key
     * @return the job key info
     */
    public JobKeyInfo removeTaskInPool(String key) {
        return memaryTask.remove(key);
    }

    /**
     * Add job void.
     *
     * @param jobInfo the job info
     */
    public void addJob(JobInfo jobInfo) {
        try {
            addLock.lock();
            // A duplicate process id is ignored and the existing trigger is kept.
            if (hasScheduleInCurrentThread(jobInfo.getProcessId())) {
                logger.info(new StringBuilder("The process[").append(jobInfo.getProcessId()).append("] has alread in memary.").toString());
                return;
            }

            JobDetail job = buildJob(jobInfo.getClazz(), jobInfo.getKey(), jobInfo.getGroup());
            Trigger trigger = buildTrigger(jobInfo.getKey(), jobInfo.getGroup(), jobInfo.getType(), jobInfo.getPeriod());
            // The data keys are read by the job classes; "proccessId" must keep this spelling.
            job.getJobDataMap().put("proccessId", jobInfo.getProcessId());
            job.getJobDataMap().put("taskId", jobInfo.getTaskId());
            job.getJobDataMap().put("nodeId", jobInfo.getNodeId());
            // Extension entries go in last, so any that share a name with the standard keys
            // override them.
            job.getJobDataMap().putAll(jobInfo.getExtendMap());

            /**
             * record the pubprocess mode as "mode=period"
             */
            String pubModel = new StringBuilder(String.valueOf(jobInfo.getMode())).append("=").append(jobInfo.getPeriod()).toString();

            // The mode is recorded before scheduleJob. If scheduling throws, workMode keeps the
            // entry but the pool does not, so the process can be added again.
            recordModeInMemary(jobInfo.getProcessId(), pubModel);

            Matcher matcher = KeyMatcher.keyEquals(trigger.getKey());

            workPower.scheduleJob(job, trigger);

            ScheduleJobContext.matcher.add(matcher);

            // The pool entry is written only after scheduleJob succeeded.
            JobKeyInfo keyInfo = new JobKeyInfo(trigger.getKey(), trigger.getJobKey());
            // jobinfo set job key info
            jobInfo.setJobKeyInfo(keyInfo);
            /**
             * record the job keys by process id, used when removing the job
             */
            recordTaskInPool(jobInfo.getProcessId(), keyInfo);
            logger.info("Add process[{}] and now listener size[{}].", jobInfo.getProcessId(), ScheduleJobContext.matcher.size());

            //generate meta
            ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(jobInfo.getProcessId());
            proxy.setWorkState(ProcessStatus.ProcessWorkStatus.WORKFREE.toInt());
            proxy.setStartTime(System.currentTimeMillis());
            proxy.setIsBreak(false);
            jobInfo = null;
        } catch (Throwable e) {
            logger.error(new StringBuilder("Add process :[").append(jobInfo.getProcessId()).append("] job error :").toString(), e);
        } finally {
            addLock.unlock();
        }
    }

    /**
     * Build job job detail.
     *
     * @param clazz the clazz
     * @param key   the key
     * @param group the group
     * @return the job detail
     */
    public JobDetail buildJob(Class<? extends Job> clazz, String key, String group) {
        return JobBuilder.newJob(clazz).withIdentity(key, group).build();
    }

    /**
     * Build trigger trigger.
     *
     * @param key    the key
     * @param group  the group
     * @param type   the type
     * @param period the period
     * @return the trigger
     * @throws NumberFormatException the number format exception
     * @throws ParseException        the parse exception
     */
    public Trigger buildTrigger(String key, String group, FixType type, String period)
            throws NumberFormatException, ParseException {
        Trigger t = null;
        // Compares by type string; a null type throws here and addJob logs it.
        if (FixType.CRON.getType().equals(type.getType())) {
            t = TriggerBuilder.newTrigger().withIdentity(key, group)
                    .withSchedule(CronScheduleBuilder
                            .cronSchedule(period)
                            .withMisfireHandlingInstructionFireAndProceed())
                    .build();
        } else {
            // period must be whole seconds; for example "30" fires every 30 seconds indefinitely.
            // Empty or non-numeric text throws NumberFormatException.
            t = TriggerBuilder
                    .newTrigger()
                    .withIdentity(key, group)
                    .withSchedule(
                            SimpleScheduleBuilder
                                    .simpleSchedule()
                                    .withIntervalInSeconds(Integer.valueOf(period))
                                    .repeatForever()
                                    .withMisfireHandlingInstructionNowWithExistingCount())
                    .build();
        }
        return t;
    }

    /**
     * Remove the job of the process from the scheduler.
     *
     * @param processId the process id
     * @return true if the job was deleted
     */
    public boolean removeJob(String processId) throws Exception {
        try {
            removeLock.lock();
            // The pool entry is removed only after deleteJob returns, so a failed deletion
            // leaves the job tracked.
            JobKeyInfo jk = memaryTask.get(processId);
            if (jk == null) {
                logger.error("not found jobkey in job pool for this process[{}].", processId);
                return false;
            }
            logger.debug("del the job process:[{}] , jobKeyName:[{}]", processId, jk.getTaskKey().getName());
            boolean b = workPower.deleteJob(jk.getTaskKey());
            removeTaskInPool(processId);
            if (b) {
                workMode.remove(processId);
                /**
                 * remove the meter from listners
                 */
                Matcher matcher = KeyMatcher.keyEquals(jk.getTriggerKey());
                // A fresh KeyMatcher built from the same trigger key compares equal to the one
                // added in addJob, so this removes that entry.
                ScheduleJobContext.matcher.remove(matcher);

                logger.info("remove process [{}} and now listener size[{}] ", processId, ScheduleJobContext.matcher.size());
            }
            // update meta
            ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(processId);
            // Stop time and isBreak are set even when deleteJob returned false.
            proxy.setStopTime(System.currentTimeMillis());
            proxy.setIsBreak(true);
            return b;
        } catch (Throwable th) {
            logger.error(new StringBuilder("remove process[").append(processId).append("] failed cause by : ").toString(), th);
        } finally {
            removeLock.unlock();
        }
        // Reached only after a Throwable was caught and logged.
        return false;
    }

    /**
     * 不考虑优先级和异常事件，有任务变更直接刷新，保证最新时效性 Update job trigger boolean.
     *
     * @param processId the process id
     * @param type      the type
     * @param period    the period
     * @param mode      the mode
     * @return the boolean
     * @throws Exception the exception
     */
    public boolean updateJobTrigger(String processId, FixType type,
                                    String period, String mode) throws Exception {
        try {
            upLock.lock();
            // A failure leaves the existing pool entry in place, so the old job stays tracked.
            JobKeyInfo jk = memaryTask.get(processId);
            if (jk == null) {
                logger.error("not found jobkey in job pool for process[{}]",
                        processId);
                return false;
            }
            // The new trigger gets a fresh random identity. rescheduleJob swaps it in for the old
            // trigger key and keeps the same job.
            String newName = UUID.randomUUID().toString();
            String newGroup = UUID.randomUUID().toString();

            Trigger newTrigger = buildTrigger(newName, newGroup, type, period);

            String pubModel = new StringBuilder(String.valueOf(mode)).append("=").append(
                    period).toString();

            recordModeInMemary(processId, pubModel);

            workPower.rescheduleJob(jk.getTriggerKey(), newTrigger);

            matcher.remove(KeyMatcher.keyEquals(jk.getTriggerKey()));
            matcher.add(KeyMatcher.keyEquals(newTrigger.getKey()));

            // The job key is read after rescheduleJob, which binds the new trigger to the existing
            // job.
            JobKeyInfo jk2 = new JobKeyInfo(newTrigger.getKey(), newTrigger.getJobKey());
            /**
             * update the job and trigger key on memary (processId, JobKeyInfo)
             */
            recordTaskInPool(processId, jk2);
        } catch (Throwable th) {
            logger.error(new StringBuilder("updateJobTrigger for process[").append(processId).append("] failed cause by :").toString(), th);
            return false;
        } finally {
            upLock.unlock();
        }
        return true;
    }

    /**
     * puts the scheduler in standby, pausing the firing of all triggers
     */
    public synchronized void halftJob() {
        try {
            // Standby pauses all trigger firing without removing jobs; restart resumes with start.
            workPower.standby();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    /**
     * re-run all job
     */
    public synchronized void restart() {
        try {
            workPower.start();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    /**
     * stop.
     */
    public void stop() {
        try {
            // The cleared collections are static and set to null, so they are shared by every
            // caller of the context.
            workMode.clear();
            workMode = null;
            matcher.clear();
            matcher = null;
            workPower.shutdown();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Record mode in memary.
     *
     * @param processId the process id
     * @param mode      the mode
     */

    public void recordModeInMemary(String processId, String mode) {
        workMode.put(processId, mode);
    }

    /**
     * Gets workeMode info.
     *
     * @param processId the process id
     * @return the workeMode info
     */
    // 该方法出现空指针
    public String[] getWorkeModeInfo(String processId) {
        String old = workMode.get(processId);
        // For example "0=30" gives ["0", "30"]; a cron value gives the mode and the expression.
        return old.split("=");
    }

    /**
     * Has schedule in current thread boolean.
     *
     * @param processId the process id
     * @return the boolean
     */
    public boolean hasScheduleInCurrentThread(String processId) {
        return ScheduleJobContext.memaryTask.containsKey(processId);
    }

    /**
     * Task start word.
     *
     * @param propId the prop id
     */
    public void taskStartWord(String propId) {
        // The flag is only ever stored as true; an absent entry means not running.
        this.taskDo.put(propId, true);
    }

    /**
     * Task finished.
     *
     * @param propId   the prop id
     * @param workMode the work mode
     */
    public void taskFinished(String propId, String workMode) {
        taskDo.remove(propId);
        // Mode "2" is one-shot. After it finishes the job is removed, res_prop status is set to 0
        // and the manager node is told. A failure in the first step is logged and the notification
        // is still attempted.
        if (null != workMode && "2".equals(workMode)) {
            logger.debug("workMode[2],end of the process!");
            try {
                this.removeJob(propId);
                this.onceTaskFinished(propId);
            } catch (Exception e) {
                logger.error(new StringBuilder("processId=").append(propId).append(",mode=").append(workMode).append(" remove job failed!").toString(), e);
            }
            try {
                updateToManagerNode(propId);
            } catch (Exception e) {
                logger.error(new StringBuilder("processId=").append(propId).append(",mode=").append(workMode).append(" update prop state failed!").toString(), e);
            }
        }
    }

    /**
     * Send the prop state with its exchange type to the manager node.
     *
     * @param propId       the prop id
     * @param exchangeType the exchange type
     */
    public void updateTriggerFlag(String propId, String exchangeType) {
        // Sends an upPropState request from the local node to the manager node through the manager
        // route tree, carrying the exchange type.
        String localId = MngAgent.getSysConfiger().getLocalNodeCode();
        RouteNode node = RouteTreeConext.getInstance().getManagerRouteTree().findById(localId);
        ControlRequest req = new ControlRequest();
        req.setFromNode(localId);
        req.setToNode(MngAgent.getSysConfiger().getMngNodeCode());
        req.setControlCode("upPropState");
        Map<String, Object> prop = new HashMap<String, Object>();
        prop.put("propId", propId);
        prop.put("exchangeType", exchangeType);
        req.addAll(prop);
        node.up(req);
    }

    /**
     * Same request as updateTriggerFlag but without the exchange type; it returns the manager's
     * response.
     */
    private ControlResponse updateToManagerNode(String propId) throws Exception {
        ControlResponse resp = new ControlResponse();
        String localId = MngAgent.getSysConfiger().getLocalNodeCode();
        String mngNodeId = MngAgent.getSysConfiger().getMngNodeCode();
        RouteNode node = RouteTreeConext.getInstance().getManagerRouteTree().findById(localId);
        ControlRequest req = new ControlRequest();
        req.setControlCode("upPropState");
        req.setFromNode(localId);
        req.setToNode(mngNodeId);
        Map<String, Object> prop = new HashMap<String, Object>();
        prop.put("propId", propId);
        req.addAll(prop);
        resp = node.up(req);
        return resp;
    }

    /**
     * Once task finished.once complete is not error
     *
     * @param propId the prop id
     * @throws Exception the exception
     */
    private void onceTaskFinished(String propId) throws Exception {
        String sql = "update res_prop p set p.status=0 where p.dbid=?";
        SystemJdbcTemplate.executeSqlupdate(sql, propId);
    }

    /**
     * 任务执行完毕
     *
     * @param propId
     */
    public void taskFinished(String propId) {
        // Only clears the running flag; there is no one-shot handling here.
        taskDo.remove(propId);

    }

    /**
     * Is taskon do boolean.
     *
     * @param propId the prop id
     * @return the boolean
     */
    public boolean isTaskonDo(String propId) {
        Boolean ret = taskDo.get(propId);
        // An absent entry counts as not running.
        if (null == ret) return false;
        return ret.booleanValue();
    }
}
