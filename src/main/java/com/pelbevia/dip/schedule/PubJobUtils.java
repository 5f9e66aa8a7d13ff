/*
 * Loads the enabled publish resources for one node from the system database and turns each row
 * into a JobInfo, which ScheduleJobContext then schedules with Quartz. A second query does the
 * same for cascade publishes. Before scheduling, each process's metadata proxy is set to STARTING
 * by generateMeta, and addJob later moves it to WORKFREE. Stopping sets the proxy to STOPING,
 * removes the job, then sets STOPED. The two start methods are runtime entry points that call the
 * matching init method.
 */
package com.pelbevia.dip.schedule;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.pubsub.SubHistoryDataTask;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.ProcessStatus;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubJobUtils {

    private static final Logger logger = LoggerFactory
            .getLogger(PubJobUtils.class);

    /**
     * start Publish process,The fixType start times,default is endless
     * @param pubsourceId
     */
    public static void initPubProcess(String pubsourceId, String nodeId) {


        String pubIdFilter = StringUtils.isEmpty(pubsourceId) ? "" : " and pr.id =?";

        // The join keeps only resources with record_state=1 and status=1 that belong to the given
        // logic node.
        String sql = new StringBuilder("select dr.interval_time,dr.workMode,dr.scheduleWorkTime,pr.id,pr.isRds,dr.table_name from pub_db_resource dr,pub_resource pr where dr.pub_resource_ID = pr.id and pr.record_state=1 and pr.status=1 and pr.logic_node_id=?")
                .append(" ").append(pubIdFilter).toString();
        logger.debug("pubprocess select sql : [{}]", sql);

        List<JobInfo> jobInfos = new LinkedList<JobInfo>();

        PreparedStatement pst = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            // The connection, statement and result set are released together in the finally block,
            // including on the early return when no row matches.
            conn = SystemJdbcTemplate.getConnfromPool();
            pst = conn.prepareStatement(sql);
            pst.setString(1, nodeId);
            if (!StringUtils.isEmpty(pubsourceId)) {
                pst.setString(2, pubsourceId);
            }
            rs = pst.executeQuery();
            JobInfo info = null;
            boolean hasret = false;
            while (rs.next()) {
                hasret = true;
                // Each row gets random UUIDs for its Quartz key and group, so the identity differs
                // on every start. A second start for the same process is stopped by addJob's check
                // on processId, not by the key.
                info = new JobInfo();
                /**
                 * pub process id
                 */
                info.setProcessId(rs.getString("id"));
                /**
                 * class type
                 */
                info.setClazz(PubWorkJob.class);
                /**
                 * group
                 */
                info.setGroup(UUID.randomUUID().toString());
                /**
                 * key
                 */
                info.setKey(UUID.randomUUID().toString());

                String wokeMode = rs.getString("workMode");
                /**
                 * Trigger mode for pub
                 */
                info.setMode(wokeMode);

                /**
                 * The current node id
                 */
                info.setNodeId(nodeId);
                //pubprocess type
                boolean isRds = rs.getBoolean("isRds");
                // The metadata is set to STARTING for every row read, before its mode is examined
                // and before addJob runs.
                generateMeta(rs.getString("id"), isRds, false);

                // Mode "0" gives a fixed interval: buildTrigger reads interval_time as seconds and
                // repeats forever, so "30" fires every 30 seconds. Mode "1" passes
                // scheduleWorkTime to Quartz as a cron expression.
                if ("0".equals(wokeMode)) {
                    info.setPeriod(rs.getString("interval_time"));
                    info.setType(ScheduleJobContext.FixType.FOREVER);
                }
                if ("1".equals(wokeMode)) {
                    info.setPeriod(rs.getString("scheduleWorkTime"));
                    info.setType(ScheduleJobContext.FixType.CRON);
                }
                jobInfos.add(info);
            }

            // hasret is true exactly when jobInfos is non-empty. The return still passes through
            // finally.
            if (!hasret) {
                logger.info("Not have pubprocess on this agent[{}].", MngAgent.getSysConfiger().getLocalNodeCode());
                return;
            }

            // A failure in addJob is logged inside addJob and not rethrown, so the count logged
            // next is the number of rows read, not the number of jobs scheduled.
            initJobInfos(jobInfos.toArray(new JobInfo[jobInfos.size()]));

            logger.info("Start [{}] number pubprocess on this agent [{}].", jobInfos.size(), MngAgent.getSysConfiger().getLocalNodeCode());
        } catch (Exception e) {
            logger.error("Start pubprocess occur error :", e);
        } finally {
            SystemJdbcTemplate.releaseConnection(pst, rs, conn);
        }
    }

    /**
     * start cascade pubprocess
     * @param pubId rds_source_pub id
     * @param nodeId
     */
    public static void initCascadePub(String pubId, String nodeId) {
        // Selects active rds_source_pub rows flagged dxp_cascade=1 on the node. As above, the
        // optional id filter adds the second placeholder.
        String sql = "select p.id from rds_source_pub p where p.record_state=1 and p.dxp_cascade=1 and " +
                "p.node_id=?";
        if (StringUtils.isNotBlank(pubId)) sql += " and p.id=?";
        List<JobInfo> jobInfos = new LinkedList<JobInfo>();
        PreparedStatement pst = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = SystemJdbcTemplate.getConnfromPool();
            pst = conn.prepareStatement(sql);
            pst.setString(1, nodeId);
            if (StringUtils.isNotBlank(pubId)) pst.setString(2, pubId);
            rs = pst.executeQuery();
            JobInfo info = null;
            boolean hasret = false;
            while (rs.next()) {
                hasret = true;
                info = new JobInfo();
                info.setProcessId(rs.getString("id"));
                /**
                 * class type
                 */
                info.setClazz(CascadeWorkJob.class);
                /**
                 * group
                 */
                info.setGroup(UUID.randomUUID().toString());
                /**
                 * key
                 */
                info.setKey(UUID.randomUUID().toString());
                /**
                 * Trigger mode for pub
                 */
                info.setMode("0");
                // Cascade jobs are always fixed-interval. The configured cascade quartz time is
                // turned into a string, which buildTrigger reads as seconds.
                info.setPeriod(new StringBuilder().append(MngAgent.getSysConfiger().getCascadeQuartzTime()).toString());
                info.setType(ScheduleJobContext.FixType.FOREVER);
                /**
                 * The current node id
                 */
                info.setNodeId(nodeId);
                // Cascade metadata is always flagged as RDS with type CASCADEPUB.
                generateMeta(rs.getString("id"), true, true);
                jobInfos.add(info);
            }

            if (!hasret) {
                logger.info("Not have cascade pubprocess on this agent[{}].", MngAgent.getSysConfiger().getLocalNodeCode());
                return;
            }

            initJobInfos(jobInfos.toArray(new JobInfo[jobInfos.size()]));
            logger.info("Start [{}] number cascade pubprocess on this agent [{}].", jobInfos.size(), MngAgent.getSysConfiger().getLocalNodeCode());
        } catch (Exception e) {
            logger.error("Start cascade pubprocess occur error :", e);
        } finally {
            SystemJdbcTemplate.releaseConnection(pst, rs, conn);
        }
    }

    /**
     * Initialized pubprocess
     * @param infos
     */
    private static void initJobInfos(JobInfo... infos) {
        // addJob holds ScheduleJobContext's lock for each job and skips a processId that is
        // already in its pool.
        for (JobInfo info : infos) {
            /**
             * put the job to schedule process
             */
            ScheduleJobContext.getInstance().addJob(info);
        }
    }

    /**
     * Runtime operation pubprocess
     * @param pubId
     */
    public static void startPubprocess(String pubId, String nodeId) {
        initPubProcess(pubId, nodeId);
    }


    /**
     * Runtime operation cascade pubprocess
     * @param rdsPubResId rds_source_pub id
     * @param nodeId
     */
    public static void startRdsPubProcess(String rdsPubResId, String nodeId) {
        initCascadePub(rdsPubResId, nodeId);
    }

    /**
     * stop a pubJob if it exit on the memory
     *
     * @param pubId
     * @throws Exception
     */
    public static void stopPubprocess(String pubId) throws Exception {
        // STOPING is set before removal and STOPED after it. removeJob catches its own errors and
        // its boolean result is ignored here, so STOPED is set even when no job was found.
        ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(pubId);
        proxy.setWorkState(ProcessStatus.ProcessWorkStatus.STOPING.toInt());
        ScheduleJobContext.getInstance().removeJob(pubId);
        proxy.setWorkState(ProcessStatus.ProcessWorkStatus.STOPED.toInt());
        logger.info("Stop a pubJob :[{}] ok !", pubId);
    }

    /**
     * 订阅一个KEY的所有历史数据
     *
     * @param pubId
     * @param subId
     */
    public static void subHistroyData(String pubId, String subId) {
        DxpContext.execute(new SubHistoryDataTask(pubId, subId));
    }

    /**
     * generate metaInfo for ui
     * @param pubId
     * @param isRds
     * @param cascade
     */
    public static void generateMeta(String pubId, boolean isRds, boolean cascade) {
        // The proxy is looked up by pubId in ProcessMetaManager. It is the same proxy that addJob,
        // stopPubprocess and PubWorkJob update.
        ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(pubId);
        if (cascade) {
            proxy.setPropType(ProcessStatus.ProcessType.CASCADEPUB.toInt());
        } else {
            proxy.setPropType(ProcessStatus.ProcessType.DBPUB.toInt());
        }
        proxy.setIsRds(isRds);
        proxy.setWorkState(ProcessStatus.ProcessWorkStatus.STARTING.toInt());
    }
}
