/*
 * A Quartz job that rolls up monitoring log rows not yet summarized into summary tables. It reads
 * data_monitor_log (database exchanges) and run_moni_file_log (file exchanges) and writes daily
 * per-node totals to exchange_date_log and exchange_file_log. It also writes per-batch rows to
 * run_moni_log_temp and run_moni_file_log_temp, then marks the source rows as summarized. The
 * scheduler calls execute(context), which guards against overlapping runs with a flag held by
 * NodeMonitorComponent and then calls execute(). execute() runs only on a node of type "M", loads
 * the v_flow_data_info view into a lookup map, and splits the pending rows into cutoff times of
 * 20000 rows each. For each cutoff, executeSummer runs the database pass and then the file pass,
 * and each pass upserts its results in one transaction and flags every source row created before
 * the cutoff.
 */
package com.pelbevia.dip.moni.component;

import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.moni.task.ITask;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运行监控日志汇总任务
 */
@DisallowConcurrentExecution
public class ExchangeMonitorLogSummerJob implements Job, ITask {

    private static Logger logger = LoggerFactory.getLogger(ExchangeMonitorLogSummerJob.class);

    /**
     * Quartz entry point. It reads the shared summarizing flag, sets it, runs the whole summary
     * through execute(), logs the elapsed milliseconds and clears the flag again.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The flag is set before any work and cleared only after execute() returns, so a trigger
        // that fires while a summary is still running only logs and waits for its next schedule.
        if (!NodeMonitorComponent.getInstance().isSummerStart()) {
            NodeMonitorComponent.getInstance().setSummerStart(true);
            logger.info("data exchange monitor log summer start ....");
            // 开始时间
            long startTime = System.currentTimeMillis();
            // 逻辑处理
            execute();
            // end time
            long endTime = System.currentTimeMillis();
            logger.info("data exchange monitor log summer end time consuming:" + (endTime - startTime));
            // Reached on every path through execute(), because that method catches its own
            // exceptions and returns normally instead of throwing.
            NodeMonitorComponent.getInstance().setSummerStart(false);
        } else {
            // The flag is still set by an unfinished run, so this trigger does no database work at
            // all.
            logger.info("the last summer monitorData not finished please wait for next time...");
        }
    }

    /**
     * Drives one full summary cycle. It checks that the local node is a management node, builds
     * the share lookup map, then counts pending rows and calls executeSummer once per 20000-row
     * chunk with a growing cutoff time. Every failure is logged and swallowed, so the job caller
     * always gets a normal return.
     */
    @Override
    public void execute() {
        try {
            // Without a route tree the local node's role is unknown, so nothing is summarized.
            ManagerRouteTree mrt = RouteTreeConext.getInstance().getManagerRouteTree();
            if (mrt == null) {
                logger.warn("this ManagerRouteTree is null.");
                return;
            }
            // Looks up this node in the route tree by the configured local node code. Summarizing
            // only continues once the node is found there.
            RouteNode localNode = mrt.findById(MngAgent.getSysConfiger().getLocalNodeCode());
            if (localNode == null) {
                logger.warn("this tree is null on node[{}].", MngAgent.getSysConfiger().getLocalNodeCode());
                // Clears the flag here as well, so this early return leaves the job free to run on
                // the next trigger.
                NodeMonitorComponent.getInstance().setSummerStart(false);
                return;
            }
            // Only nodes whose type is "M" summarize logs. Every other node returns without
            // reading or writing any table.
            if (!localNode.nodeInfo.type.equals("M")) {
                return;
            }
            String shareSql = "select * from v_flow_data_info";
            // The view rows carry the source and destination metadata for each flow: table names,
            // node ids, datasource ids, domain ids and mngNodeId. They fill in columns when a
            // summary row is inserted for the first time.
            List<Map<String, Object>> shareDatas = SystemJdbcTemplate.executeQuery4List(shareSql);
            // Lookup map from a flow key to its view row. A later row with the same key replaces
            // an earlier one.
            Map<String, Map<String, Object>> shareMap = new HashMap<String, Map<String,Object>>();
            // shareMap stays empty when the view returns no rows.
            if(shareDatas != null && shareDatas.size() > 0){
                for (int i = 0; i < shareDatas.size(); i++) {
                    // propId must be a String and must be non-null for the startsWith checks
                    // below. Null values for destTableName and destNodeId are handled explicitly.
                    String id = (String)shareDatas.get(i).get("propId");
                    String destTableName = shareDatas.get(i).get("destTableName")==null?null:(String)shareDatas.get(i).get("destTableName");

                    // Rows whose destTableName starts with "[{" and whose id does not start with
                    // "C_" get one entry per destination. For example, propId "P1" with destNodeId
                    // "N2" is stored as "P1_N2". All other rows are keyed by the bare id.
                    if (destTableName != null && destTableName.startsWith("[{")) {
                        if (id.startsWith("C_")) {
                            shareMap.put(id, shareDatas.get(i));
                        } else {
                            // A missing destNodeId becomes an empty string, so the key ends in a
                            // bare underscore, for example "P1_".
                            String destNodeId = shareDatas.get(i).get("destNodeId")==null?"":(String)shareDatas.get(i).get("destNodeId");
                            shareMap.put(id + "_" + destNodeId, shareDatas.get(i));
                        }
                    } else {
                        shareMap.put(id, shareDatas.get(i));
                    }
                }
            }

            /***************************有没有待汇总数据**************************/
            String cSQL = "select ceiling(count(1)/20000) as cishu from data_monitor_log where summerFlag = 0";
            // Both queries return how many 20000-row chunks are pending, rounded up. For example,
            // 45000 unsummarized rows give ceiling(2.25) = 3, while zero rows give 0.
            String cfSQL = "select ceiling(count(1)/20000) as cishu from run_moni_file_log where summer_flag = 0";
            //数据库汇总
            Map<String, Object> cm = SystemJdbcTemplate.findOnly(cSQL, null);
            if (cm != null && cm.size() > 0) {
                BigDecimal cishu_ = (BigDecimal) cm.get("cishu");
                // The chunk count arrives as a BigDecimal from the database and is narrowed to an
                // int for the loop bound.
                int count = cishu_.intValue();
                if (count > 0) {//需要分批汇总
                    long startTime = System.currentTimeMillis();
                    // Each pass summarizes all pending rows created before its cutoff and flags
                    // them. The next pass's query therefore sees only the rows still left, and its
                    // window moves forward.
                    for (int j = 1; j <= count; j++) {
                        Date exchangeDate = new Date();
                        // Every chunk except the last gets a cutoff equal to the newest createTime
                        // among the 20000 oldest pending rows. With 3 chunks, passes 1 and 2 use
                        // that cutoff and pass 3 uses the current time.
                        if (j < count) {
                            // Sorts pending rows by createTime, keeps the first 20000 and takes
                            // the largest time among them. The summary queries use createTime <
                            // cutoff, so rows stamped exactly at the cutoff stay pending until a
                            // later pass.
                            String sql = "select max(createTime) as maxTime from (select createTime from data_monitor_log where summerFlag = 0 ORDER BY createTime asc limit 0,20000 ) t";
                            Map<String, Object> m = SystemJdbcTemplate.findOnly(sql, null);
                            if (m != null && m.size() > 0) {
                                // If the query returns no row, exchangeDate keeps the current time
                                // assigned at the top of the loop.
                                Timestamp t = (Timestamp) m.get("maxTime");
                                exchangeDate = new Date(t.getTime());//20000条中最大时间
                            }
                        } else {//可以一次性处理完
                            // The last chunk uses the current time minus five seconds. Rows
                            // written during the final five seconds stay pending for the next
                            // trigger.
                            exchangeDate = getDateOfToday(exchangeDate,-5);//当前时间减五秒
                        }
                        logger.debug("summer date:[{}]", exchangeDate);
                        // The same cutoff bounds both the database and the file summary in this
                        // pass.
                        executeSummer(exchangeDate, shareMap);
                    }
                    long endTime = System.currentTimeMillis();
                    logger.debug("summer use time:[{}]", endTime - startTime);
                    // Because of this return, the file-log batching below runs only when
                    // data_monitor_log had no pending chunks. While database chunks exist, each
                    // executeSummer call already summarizes run_moni_file_log up to the same
                    // cutoff.
                    return;
                }
            } else {
                // A null or empty count result for data_monitor_log ends the cycle here, and file
                // logs are not summarized in this run either.
                return;
            }
            //文件监控汇总
            Map<String, Object> cmf = SystemJdbcTemplate.findOnly(cfSQL, null);
            BigDecimal cishu_f = (BigDecimal) cmf.get("cishu");
            int countf = cishu_f.intValue();
            long startTime = System.currentTimeMillis();
            // With countf of 0 the loop body never runs, and no summary happens for either table.
            for (int j = 1; j <= countf; j++) {
                Date exchangeDate = new Date();
                if (j < countf) {
                    String sql = "select max(createTime) as maxTime from (select createTime from run_moni_file_log where summer_flag = 0 ORDER BY createTime asc limit 0,20000 ) t";
                    Map<String, Object> m = SystemJdbcTemplate.findOnly(sql, null);
                    if (m != null && m.size() > 0) {
                        Timestamp t = (Timestamp) m.get("maxTime");
                        exchangeDate = new Date(t.getTime());//20000条中最大时间
                    }
                } else {//可以一次性处理完
                    exchangeDate = getDateOfToday(exchangeDate,-5);//当前时间减五秒
                }
                logger.debug("summer date:[{}]", exchangeDate);
                // Each call commits the database pass and the file pass separately, so a failure
                // in one pass does not undo the other.
                executeSummer(exchangeDate, shareMap);
            }
            long endTime = System.currentTimeMillis();
            logger.debug("summer use time:[{}]", endTime - startTime);
        } catch (Exception e) {
            logger.error("summer error:", e);
        }
    }

    /**
     * Runs the database pass and then the file pass for one cutoff. Each pass opens its own
     * connection and transaction inside its add method.
     */
    public void executeSummer(Date exchangeDate, Map<String, Map<String, Object>> shareMap) {
        //数据库汇总查找
        executeDbSummerFind(exchangeDate, shareMap);
        //文件监控汇总查找
        executeFileSummerFind(exchangeDate, shareMap);
    }

    //数据库汇总查找
    public void executeDbSummerFind(Date exchangeDate, Map<String, Map<String, Object>> shareMap) {
        // Reads two aggregations of the pending data_monitor_log rows before the cutoff and hands
        // both to addDbExchangeMonitorLogSummerInfo. There, one transaction upserts the results
        // and flags the rows.
        try {
            //第一遍按propId，subId和操作节点ID汇总
            String dbsql = "SELECT dml.propid AS propId, dml.subid AS subId, CAST(dml.createTime AS CHAR(10)) AS logOperationTime, " +
                    "SUM(CASE  dml.operationType when 'extract' THEN dml.packetNum ELSE 0 END ) AS 'extractNum', " +
                    "SUM(CASE  dml.operationType when 'extract' THEN dml.packetSize ELSE 0 END ) AS 'extractSize' , " +
                    "SUM(CASE  dml.operationType when 'resend' THEN dml.packetNum ELSE 0 END ) AS 'sendNum', " +
                    "SUM(CASE  dml.operationType when 'resend' THEN dml.packetSize ELSE 0 END ) AS 'sendSize', " +
                    "SUM(CASE  dml.operationType when 'routerrcv' THEN dml.packetNum ELSE 0 END ) AS 'routeReceiveNum'," +
                    " SUM(CASE  dml.operationType when 'routerrcv' THEN dml.packetSize ELSE 0 END ) AS 'routeReceiveSize'," +
                    " SUM(CASE  dml.operationType when 'routersend' THEN dml.packetNum ELSE 0 END ) AS 'routeSendNum' , " +
                    "SUM(CASE  dml.operationType when 'routersend' THEN dml.packetSize ELSE 0 END ) AS 'routeSendSize', " +
                    "SUM(CASE  dml.operationType when 'rcv' THEN dml.packetNum ELSE 0 END ) AS 'receiveNum', " +
                    "SUM(CASE  dml.operationType when 'rcv' THEN dml.packetSize ELSE 0 END ) AS 'receiveSize', " +
                    "SUM(CASE  dml.operationType when 'destsource' THEN dml.insertNum ELSE 0 END)  AS 'loadInsertNum', " +
                    "SUM(CASE  dml.operationType when 'destsource' THEN dml.updateNum ELSE 0 END)  AS 'loadUpdateNum' , " +
                    "SUM(CASE  dml.operationType when 'destsource' THEN dml.deleteNum ELSE 0 END)  AS 'loadDeleteNum', " +
                    "SUM(CASE  dml.operationType when 'destsource' THEN dml.packetSize ELSE 0 END ) AS 'loadSize', " +
                    "(CASE  dml.operationType when 'extract' THEN dml.operatioNodeId when 'resend' THEN dml.operatioNodeId ELSE NULL END ) AS 'srcNodeId', " +
                    "(CASE  dml.operationType when 'rcv' THEN dml.operatioNodeId when 'destsource' THEN dml.operatioNodeId ELSE NULL END ) AS 'destNodeId', " +
                    "dml.operatioNodeId as operateNode " +
                    "FROM data_monitor_log dml WHERE dml.createTime < ? AND dml.summerFlag = 0 GROUP BY dml.propid, dml.subid, dml.operatioNodeId,logOperationTime";
            long start = System.currentTimeMillis();
            // First query: one row per propid, subid, operating node and createTime day, pivoting
            // operationType into columns. For example, two extract rows with packetNum 3 and 5
            // give extractNum 8. srcNodeId and destNodeId are not aggregated and come out NULL
            // unless the reported row's operationType matches their CASE.
            List<Map<String, Object>> exchangeDbSummers = SystemJdbcTemplate.executeQuery4List(dbsql, exchangeDate);

            long end = System.currentTimeMillis();
            logger.info("find db monitor exchange summer log spend time:[{}]", end - start);
            //第二遍按批次汇总
            String dbsqltemp = "SELECT dml.propid AS propId, dml.subid AS subId, dml.queryBatchTime AS queryBatchTime, dml.subBatchTime AS subBatchTime," +
                    "CAST(dml.createTime AS CHAR(10)) AS logOperationTime, " +
                    "MAX(CASE  dml.operationType when 'extract' THEN dml.packetNum ELSE 0 END ) AS 'extractNum' , " +
                    "MAX(CASE  dml.operationType when 'extract' THEN dml.operationTime ELSE NULL END ) AS 'extractTime', " +
                    "MAX(CASE  dml.operationType when 'extract' THEN dml.packetSize ELSE 0 END ) AS 'extractSize', " +
                    "MAX(CASE  dml.operationType when 'resend' THEN dml.packetNum ELSE 0 END ) AS 'sendNum', " +
                    "MAX(CASE  dml.operationType when 'resend' THEN dml.operationTime ELSE NULL END ) AS 'sendTime', " +
                    "MAX(CASE  dml.operationType when 'resend' THEN dml.packetSize ELSE 0 END ) AS 'sendSize' , " +
                    "MAX(CASE  dml.operationType when 'rcv' THEN dml.packetNum ELSE 0 END ) AS 'rcvNum', " +
                    "MAX(CASE  dml.operationType when 'rcv' THEN dml.operationTime ELSE NULL END ) AS 'rcvTime', " +
                    "MAX(CASE  dml.operationType when 'rcv' THEN dml.packetSize ELSE 0 END ) AS 'rcvSize', " +
                    "MAX(CASE  dml.operationType when 'destsource' THEN dml.insertNum ELSE 0 END)  AS 'insertNum', " +
                    "MAX(CASE  dml.operationType when 'destsource' THEN dml.updateNum ELSE 0 END)  AS 'updateNum' , " +
                    "MAX(CASE  dml.operationType when 'destsource' THEN dml.deleteNum ELSE 0 END)  AS 'deleteNum', " +
                    "MAX(CASE  dml.operationType when 'destsource' THEN dml.operationTime ELSE NULL END ) AS 'parseTime', " +
                    "MAX(CASE  dml.operationType when 'destsource' THEN dml.packetSize ELSE 0 END ) AS 'parseSize' " +
                    "FROM data_monitor_log dml WHERE dml.summerFlag = 0 AND dml.createTime < ? GROUP BY dml.propid, dml.subid, dml.subBatchTime,logOperationTime";
            long startTemp = System.currentTimeMillis();
            // Second query: one row per propid, subid, subBatchTime and day. It uses MAX rather
            // than SUM, so rcv rows with packetNum 4 and 6 in the same batch give rcvNum 6. The
            // *Time columns hold the latest operationTime of each type.
            List<Map<String, Object>> exchangeDbSummersTemp = SystemJdbcTemplate.executeQuery4List(dbsqltemp, exchangeDate);
            long endTemp = System.currentTimeMillis();
            logger.info("find db monitor exchange temp summer log spend time:[{}]", endTemp - startTemp);
            long startAdd = System.currentTimeMillis();
            // The cutoff date is passed on so that the add method flags exactly the rows these two
            // queries covered.
            addDbExchangeMonitorLogSummerInfo(exchangeDbSummers,exchangeDbSummersTemp, exchangeDate, shareMap);
            long endAdd = System.currentTimeMillis();
            logger.info("add db monitor exchange summer log spend time:[{}]", endAdd - startAdd);

        } catch (Exception e) {
            // A failed query skips the add step, so no rows are flagged and they are summed again
            // on a later pass.
            logger.error("find data exchange monitor log error:" + e);
            e.printStackTrace();
        }
    }

    //文件监控汇总查找
    public void executeFileSummerFind(Date exchangeDate, Map<String, Map<String, Object>> shareMap) {
        // The file-log version of the database pass. It sums per propid, day, operating node and
        // destination, and takes per-batch values with MAX. Each log row counts as one file, so
        // counts use THEN 1 and sizes use file_size.
        try {
            //第一遍按propId、操作节点和destNodeId汇总
            String fileFindSql = "SELECT dml.propid AS propId, dml.srcNodeId AS srcNodeId, dml.destNodeId AS destNodeId, CAST(dml.createTime AS CHAR(10)) AS logOptime, " +
                    "SUM(CASE  dml.msg_type when 'extract' THEN 1 ELSE 0 END ) AS 'extractNum' , " +
                    "SUM(CASE  dml.msg_type when 'extract' THEN dml.file_size ELSE 0 END ) AS 'extractSize', " +
                    "SUM(CASE  dml.msg_type when 'resend' THEN 1 ELSE 0 END ) AS 'sendNum', " +
                    "SUM(CASE  dml.msg_type when 'resend' THEN dml.file_size ELSE 0 END ) AS 'sendSize', " +
                    "SUM(CASE  dml.msg_type when 'routerrcv' THEN 1 ELSE 0 END ) AS 'routeReceiveNum', " +
                    "SUM(CASE  dml.msg_type when 'routerrcv' THEN dml.file_size ELSE 0 END ) AS 'routeReceiveSize' , " +
                    "SUM(CASE  dml.msg_type when 'routersend' THEN 1 ELSE 0 END ) AS 'routeSendNum', " +
                    "SUM(CASE  dml.msg_type when 'routersend' THEN dml.file_size ELSE 0 END ) AS 'routeSendSize', " +
                    "SUM(CASE  dml.msg_type when 'rcv' THEN 1 ELSE 0 END ) AS 'receiveNum', " +
                    "SUM(CASE  dml.msg_type when 'rcv' THEN dml.file_size ELSE 0 END ) AS 'receiveSize', " +
                    "SUM(CASE  dml.msg_type when 'tlqfdecode' THEN 1 ELSE 0 END)  AS 'loadNum' , " +
                    "SUM(CASE  dml.msg_type when 'tlqfdecode' THEN dml.file_size ELSE 0 END)  AS 'loadSize' , " +
                    "dml.nodeId as operateNode " +
                    "FROM run_moni_file_log dml WHERE dml.createTime < ? AND dml.summer_flag = 0 " +
                    "GROUP BY dml.propid, logOptime, dml.nodeId, dml.destNodeId";
            long start = System.currentTimeMillis();
            // Groups by propid, day, nodeId and destNodeId. 'tlqfdecode' rows feed loadNum and
            // loadSize, and srcNodeId is read without aggregation.
            List<Map<String, Object>> exchangeFileSummers = SystemJdbcTemplate.findList(fileFindSql, new Object[]{exchangeDate});

            long end = System.currentTimeMillis();
            logger.info("find file monitor exchange summer log spend time:[{}]", end - start);
            //第二遍按批次汇总
            String filesql = "SELECT dml.propid AS propId,dml.mng_node_id, dml.queryBatchTime AS queryBatchTime, dml.subBatchTime AS subBatchTime," +
                    "CAST(dml.createTime AS CHAR(10)) AS logOptime, " +
                    "MAX(CASE  dml.msg_type when 'extract' THEN 1 ELSE 0 END ) AS 'extractNum' , " +
                    "MAX(CASE  dml.msg_type when 'extract' THEN dml.optime ELSE NULL END ) AS 'extractTime', " +
                    "MAX(CASE  dml.msg_type when 'extract' THEN dml.file_size ELSE 0 END ) AS 'extractSize' , " +
                    "MAX(CASE  dml.msg_type when 'resend' THEN 1 ELSE 0 END ) AS 'sendNum', " +
                    "MAX(CASE  dml.msg_type when 'resend' THEN dml.optime ELSE NULL END ) AS 'sendTime', " +
                    "MAX(CASE  dml.msg_type when 'resend' THEN dml.file_size ELSE 0 END ) AS 'sendSize', " +
                    "MAX(CASE  dml.msg_type when 'rcv' THEN 1 ELSE 0 END ) AS 'rcvNum', " +
                    "MAX(CASE  dml.msg_type when 'rcv' THEN dml.optime ELSE NULL END ) AS 'rcvTime', " +
                    "MAX(CASE  dml.msg_type when 'rcv' THEN dml.file_size ELSE 0 END ) AS 'rcvSize', " +
                    "MAX(CASE  dml.msg_type when 'tlqfdecode' THEN 1 ELSE 0 END)  AS 'parseNum', " +
                    "MAX(CASE  dml.msg_type when 'tlqfdecode' THEN optime ELSE NULL END) AS 'parseTime' , " +
                    "MAX(CASE  dml.msg_type when 'tlqfdecode' THEN dml.file_size ELSE 0 END)  AS 'parseSize', " +
                    "dml.srcNodeId as srcNodeId,dml.destNodeId as destNodeId " +
                    "FROM run_moni_file_log dml WHERE dml.summer_flag = 0 AND dml.createTime < ? " +
                    "GROUP BY dml.propid, dml.subBatchTime,destNodeId,logOptime";
            long startTemp = System.currentTimeMillis();
            // Per-batch aggregation keyed by propid, subBatchTime, destNodeId and day.
            // mng_node_id, srcNodeId and destNodeId are read without aggregation.
            List<Map<String, Object>> exchangeFileSummersTemp = SystemJdbcTemplate.findList(filesql, new Object[]{exchangeDate});
            long endTemp = System.currentTimeMillis();
            logger.info("find file monitor exchange temp summer log spend time:[{}]", endTemp - startTemp);
            long startAdd = System.currentTimeMillis();
            // Upserts both result lists and flags run_moni_file_log rows before the cutoff in a
            // single transaction.
            addFileExchangeMonitorLogSummerInfo(exchangeFileSummers,exchangeFileSummersTemp, exchangeDate, shareMap);
            long endAdd = System.currentTimeMillis();
            logger.info("add file monitor exchange summer log spend time:[{}]", endAdd - startAdd);
        } catch (Exception e) {
            // As in the database pass, an exception here leaves the file rows unflagged for a
            // later pass.
            logger.error("find file exchange monitor log error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Upserts the database summaries inside one transaction. Daily totals go to exchange_date_log,
     * per-batch values go to run_moni_log_temp, and then every data_monitor_log row created before
     * the cutoff is flagged. Each summary row is first applied as an increment through UPDATE and
     * is only inserted when no existing row matched.
     */
    public void addDbExchangeMonitorLogSummerInfo(List<Map<String, Object>> exchangeDbSummers, List<Map<String, Object>> exchangeDbSummersTemp, Date exchangeDate, Map<String, Map<String, Object>> shareMap) {
        Connection conn = null;
        PreparedStatement updatePs = null;
        PreparedStatement updatePs2 = null;
        PreparedStatement insertPs = null;

        PreparedStatement updatePsTemp = null;
        PreparedStatement updatePsTemp2 = null;
        PreparedStatement insertPsTemp = null;

        PreparedStatement updateSummmerFlagPs = null;
        try{
            // Auto-commit is turned off, so the upserts and the flag update commit together or
            // roll back together in the catch block.
            conn = SystemJdbcTemplate.getConnfromPool();
            //数据库监控更新
            conn.setAutoCommit(false);
            // Thirty placeholders, set one by one on insertPs below. The order of the setObject
            // indexes must follow this column list.
            String insertSql = "insert into exchange_date_log(id, processId, subId, destTable, sourceTable " +
                    ", nodeId, exchangeDate, operateDate, selectSum, selectSize " +
                    ", sendSum, sendSize, routerRcvNum, routerRcvSize, routerSendNum " +
                    ", routerSendSize, rcvSum, rcvSize, splitInsertSum, splitUpdateSum " +
                    ", splitDeleteSum, parseSize, datasourceId, destDatasourceId, srcTable " +
                    ", destNodeId, areaId, destDomainId, mngNodeId, operateNode)" +
                    "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Adds the new totals onto an existing row. nodeId and destNodeId are only filled when
            // they are still NULL, so a value stored earlier is never overwritten. The row is
            // matched on exchangeDate, processId, operateDate and operateNode.
            String updateSql = "update exchange_date_log set selectSum=selectSum+?, selectSize=selectSize+? " +
                    ", sendSum=sendSum+?, sendSize=sendSize+?, routerRcvNum=routerRcvNum+?, routerRcvSize=routerRcvSize+?, routerSendNum=routerSendNum+? " +
                    ", routerSendSize=routerSendSize+?, rcvSum=rcvSum+?, rcvSize=rcvSize+?, splitInsertSum=splitInsertSum+?, splitUpdateSum=splitUpdateSum+? " +
                    ", splitDeleteSum=splitDeleteSum+?, parseSize=parseSize+?,nodeId=IFNULL(nodeId,?),destNodeId=IFNULL(destNodeId,?)" +
                    " where exchangeDate = ? and processId = ? and operateDate = ? and operateNode = ?";
            // Variant that also matches on subId, used for rows that carry a subscription id.
            String updateSQL2 = updateSql + " and subId = ? ";
            updatePs = conn.prepareStatement(updateSql);
            updatePs2 = conn.prepareStatement(updateSQL2);
            insertPs = conn.prepareStatement(insertSql);
            // A null or empty result list skips straight to the per-batch step and the flag
            // update.
            if (exchangeDbSummers != null && exchangeDbSummers.size() > 0) {
                for (Map<String, Object> dbMap : exchangeDbSummers) {
                    // Values go in placeholder order for updateSql: 14 increments, nodeId,
                    // destNodeId, then the four key values. setConditions binds them by position,
                    // so a reordering here shifts every parameter.
                    List<Object> list = new LinkedList<Object>();
                    list.add(getLongByObject(dbMap.get("extractNum")));
                    list.add(getLongByObject(dbMap.get("extractSize")));
                    list.add(getLongByObject(dbMap.get("sendNum")));
                    list.add(getLongByObject(dbMap.get("sendSize")));
                    list.add(getLongByObject(dbMap.get("routeReceiveNum")));
                    list.add(getLongByObject(dbMap.get("routeReceiveSize")));
                    list.add(getLongByObject(dbMap.get("routeSendNum")));
                    list.add(getLongByObject(dbMap.get("routeSendSize")));
                    list.add(getLongByObject(dbMap.get("receiveNum")));
                    list.add(getLongByObject(dbMap.get("receiveSize")));
                    list.add(getLongByObject(dbMap.get("loadInsertNum")));
                    list.add(getLongByObject(dbMap.get("loadUpdateNum")));
                    list.add(getLongByObject(dbMap.get("loadDeleteNum")));
                    list.add(getLongByObject(dbMap.get("loadSize")));
                    list.add(dbMap.get("srcNodeId"));
                    list.add(dbMap.get("destNodeId"));
                    // exchangeDate is stored as the cutoff's yyyy-MM-dd day. operateDate is the
                    // day part of the log's own createTime, so the two can differ.
                    list.add(DateUtil.dateToString(exchangeDate,"yyyy-MM-dd"));
                    list.add((String) dbMap.get("propId"));
                    list.add((String) dbMap.get("logOperationTime"));
                    list.add((String) dbMap.get("operateNode"));

                    // -1 stands for no update run yet. Any count of zero or less leads to the
                    // insert.
                    int updateRecordNum = -1;
                    String propId = (String) dbMap.get("propId");
                    String subId = dbMap.get("subId") == null ? null : (String) dbMap.get("subId");

                    // isEmpty treats both null and "" as having no subscription, so these rows use
                    // the UPDATE without the subId condition.
                    if (StringUtils.isEmpty(subId)) {
                        setConditions(updatePs, list);
                        updateRecordNum = updatePs.executeUpdate();
                        updatePs.clearParameters();
                    } else {
                        // subId is appended last, matching the extra placeholder at the end of
                        // updateSQL2.
                        list.add(subId);
                        setConditions(updatePs2, list);
                        updateRecordNum = updatePs2.executeUpdate();
                        updatePs2.clearParameters();
                    }

                    // No existing summary row matched, so a new row is inserted with the counts as
                    // its starting values.
                    if (updateRecordNum <= 0) {
                        // Rows with a subId look up "pub_" + propId for source metadata and "sub_"
                        // + subId for destination metadata. Rows without a subId use propId for
                        // both. Keys missing from shareMap produce empty strings through
                        // getShareData.
                        String sourceKey = StringUtils.isNotBlank(subId) ? "pub_" + propId : propId;
                        Map<String, Object> sourceValues = shareMap.get(sourceKey);
                        String destKey = StringUtils.isNotBlank(subId) ? "sub_" + subId : propId;
                        Map<String, Object> destValues = shareMap.get(destKey);

                        // The table, datasource and domain fields come only from the view. The
                        // node ids below fall back to the log values when the view gives none.
                        String destTableName = getShareData(destValues,"destTableName");
                        String srcTableName = getShareData(sourceValues,"srcTableName");
                        String srcNodeId=getShareData(sourceValues,"srcNodeId");
                        String srcDataSourceId = getShareData(sourceValues,"srcDataSourceId");
                        String destDataSourceId = getShareData(destValues,"destDataSourceId");
                        String destNodeId=getShareData(destValues,"destNodeId");
                        String srcDomainId = getShareData(sourceValues, "srcDomainId");
                        String destDomainId = getShareData(destValues, "destDomainId");
                        String mngNodeId = getShareData(sourceValues, "mngNodeId");

                        // Every inserted row gets a fresh random primary key.
                        insertPs.setObject(1, StringUtil.getRandomId());
                        insertPs.setObject(2, propId);
                        insertPs.setObject(3, subId);
                        insertPs.setObject(4, destTableName);
                        insertPs.setObject(5, srcTableName);
                        // isNotBlank rejects the "" that getShareData returns for a missing value,
                        // and the log's own srcNodeId is used in that case.
                        if (StringUtils.isNotBlank(srcNodeId)) {
                            insertPs.setObject(6, srcNodeId);
                        } else {
                            insertPs.setObject(6, dbMap.get("srcNodeId"));
                        }
                        insertPs.setObject(7, DateUtil.dateToString(exchangeDate,"yyyy-MM-dd"));
                        insertPs.setObject(8, (String) dbMap.get("logOperationTime"));
                        insertPs.setObject(9, getLongByObject(dbMap.get("extractNum")));
                        insertPs.setObject(10, getLongByObject(dbMap.get("extractSize")));
                        insertPs.setObject(11, getLongByObject(dbMap.get("sendNum")));
                        insertPs.setObject(12, getLongByObject(dbMap.get("sendSize")));
                        insertPs.setObject(13, getLongByObject(dbMap.get("routeReceiveNum")));
                        insertPs.setObject(14, getLongByObject(dbMap.get("routeReceiveSize")));
                        insertPs.setObject(15, getLongByObject(dbMap.get("routeSendNum")));
                        insertPs.setObject(16, getLongByObject(dbMap.get("routeSendSize")));
                        insertPs.setObject(17, getLongByObject(dbMap.get("receiveNum")));
                        insertPs.setObject(18, getLongByObject(dbMap.get("receiveSize")));
                        insertPs.setObject(19, getLongByObject(dbMap.get("loadInsertNum")));
                        insertPs.setObject(20, getLongByObject(dbMap.get("loadUpdateNum")));
                        insertPs.setObject(21, getLongByObject(dbMap.get("loadDeleteNum")));
                        insertPs.setObject(22, getLongByObject(dbMap.get("loadSize")));

                        // srcTableName is written twice, once to sourceTable (index 5) and once to
                        // srcTable (index 25).
                        insertPs.setObject(23,srcDataSourceId);
                        insertPs.setObject(24,destDataSourceId);
                        insertPs.setObject(25,srcTableName);
                        // Same fallback as for srcNodeId: the view's destNodeId is used when
                        // present, otherwise the one from the aggregated log row.
                        if (StringUtils.isNotBlank(destNodeId)) {
                            insertPs.setObject(26, destNodeId);
                        } else {
                            insertPs.setObject(26, dbMap.get("destNodeId"));
                        }
                        insertPs.setObject(27,srcDomainId);
                        insertPs.setObject(28,destDomainId);
                        insertPs.setObject(29,mngNodeId);
                        // operateNode is part of the UPDATE key, so this value decides which later
                        // summaries add onto this row.
                        insertPs.setObject(30,(String)dbMap.get("operateNode"));

                        insertPs.executeUpdate();
                        insertPs.clearParameters();
                    }
                }
            }

            // Per-batch row with twenty columns. The statements for it are prepared only when
            // there are batch results to write.
            String insertSqlTemp = "insert into run_moni_log_temp(dbid, propid, subId, queryBatchTime,subBatchTime " +
                    ", extractNum, extractTime, extractSize," +
                    "sendNum, sendTime " +
                    ", sendSize, rcvNum, rcvTime, rcvSize, insertNum " +
                    ", updateNum,deleteNum, parseTime, parseSize, mng_node_id) " +
                    "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Counts and sizes are added to the stored values, while each *Time column keeps its
            // first non-null value. For example, a stored rcvTime stays unchanged, and a NULL
            // rcvTime takes the incoming one. Rows match on propid and subBatchTime.
            String updateSqlTemp = "update run_moni_log_temp set extractNum=extractNum+?, extractTime = case when extractTime is null then ? else extractTime end, extractSize=extractSize+?," +
                    "sendNum=sendNum+? ," +
                    " sendTime = case when sendTime is null then ? else sendTime end, sendSize=sendSize+?, rcvNum=rcvNum+?, rcvTime = case when rcvTime is null then ? else rcvTime end, rcvSize=rcvSize+?, insertNum=insertNum+? " +
                    ", updateNum=updateNum+?, deleteNum=deleteNum+?, parseTime = case when parseTime is null then ? else parseTime end, parseSize=parseSize+? where propid =? and subBatchTime=?" ;
            String updateSqlTemp2 = updateSqlTemp + " and subId = ? ";
            // Skipping preparation when the list is empty leaves these statements null for the
            // finally block.
            if (exchangeDbSummersTemp != null && exchangeDbSummersTemp.size() > 0) {
                insertPsTemp = conn.prepareStatement(insertSqlTemp);
                updatePsTemp = conn.prepareStatement(updateSqlTemp);
                updatePsTemp2 = conn.prepareStatement(updateSqlTemp2);
                logger.info("执行交换监控日志临时汇总开始："+DateUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
                for (Map<String, Object> dbMap : exchangeDbSummersTemp) {
                    List<Object> list = new LinkedList<Object>();
                    list.add(getLongByObject(dbMap.get("extractNum")));
                    // getTimestampByObject turns NULL batch times into null, which the CASE
                    // expressions in the UPDATE then ignore.
                    list.add(getTimestampByObject(dbMap.get("extractTime")));
                    list.add(getLongByObject(dbMap.get("extractSize")));
                    list.add(getLongByObject(dbMap.get("sendNum")));
                    list.add(getTimestampByObject(dbMap.get("sendTime")));
                    list.add(getLongByObject(dbMap.get("sendSize")));
                    list.add(getLongByObject(dbMap.get("rcvNum")));
                    list.add(getTimestampByObject(dbMap.get("rcvTime")));
                    list.add(getLongByObject(dbMap.get("rcvSize")));
                    list.add(getLongByObject(dbMap.get("insertNum")));
                    list.add(getLongByObject(dbMap.get("updateNum")));
                    list.add(getLongByObject(dbMap.get("deleteNum")));
                    list.add(getTimestampByObject(dbMap.get("parseTime")));
                    list.add(getLongByObject(dbMap.get("parseSize")));
                    list.add((String) dbMap.get("propId"));
                    // subBatchTime is bound as a long through getLongByObject, so a fractional
                    // value is truncated before matching.
                    list.add(getLongByObject(dbMap.get("subBatchTime")));

                    int updateRecordNum = -1;
                    String subId = dbMap.get("subId") == null ? null : (String) dbMap.get("subId");

                    // Without a subId the match uses only propid and subBatchTime, so it can hit
                    // rows written for any subscription in that batch.
                    if (StringUtils.isEmpty(subId)) {
                        setConditions(updatePsTemp, list);
                        logger.info("更新临时汇总数据：propId="+(String) dbMap.get("propId")+"  subBatchTime="+getLongByObject(dbMap.get("subBatchTime")));
                        updateRecordNum = updatePsTemp.executeUpdate();
                        // Logs a failed update before the insert fallback below. Only rows without
                        // a subId are logged this way.
                        if(updateRecordNum <= 0) {
                            logger.info("更新临时汇总数据：propId="+(String) dbMap.get("propId")+"  subBatchTime="+getLongByObject(dbMap.get("subBatchTime"))+">>>失败，转入插入数据");
                        }
                        updatePsTemp.clearParameters();
                    } else {
                        list.add(subId);
                        setConditions(updatePsTemp2, list);
                        updateRecordNum = updatePsTemp2.executeUpdate();
                        updatePsTemp2.clearParameters();
                    }
                    // Rows that matched nothing are inserted with the incoming values as their
                    // starting counts and times.
                    if (updateRecordNum <= 0) {
                        String mngNodeId = (String) dbMap.get("mng_node_id");
                        insertPsTemp.setObject(1, StringUtil.getRandomId());
                        insertPsTemp.setObject(2, (String) dbMap.get("propId"));
                        insertPsTemp.setObject(3, (String) dbMap.get("subId"));
                        insertPsTemp.setObject(4, getLongByObject(dbMap.get("queryBatchTime")));
                        insertPsTemp.setObject(5, getLongByObject(dbMap.get("subBatchTime")));
                        insertPsTemp.setObject(6, getLongByObject(dbMap.get("extractNum")));
                        insertPsTemp.setObject(7, getTimestampByObject(dbMap.get("extractTime")));
                        insertPsTemp.setObject(8, getLongByObject(dbMap.get("extractSize")));
                        insertPsTemp.setObject(9, getLongByObject(dbMap.get("sendNum")));
                        insertPsTemp.setObject(10, getTimestampByObject(dbMap.get("sendTime")));
                        insertPsTemp.setObject(11, getLongByObject(dbMap.get("sendSize")));
                        insertPsTemp.setObject(12, getLongByObject(dbMap.get("rcvNum")));
                        insertPsTemp.setObject(13, getTimestampByObject(dbMap.get("rcvTime")));
                        insertPsTemp.setObject(14, getLongByObject(dbMap.get("rcvSize")));
                        insertPsTemp.setObject(15, getLongByObject(dbMap.get("insertNum")));
                        insertPsTemp.setObject(16, getLongByObject(dbMap.get("updateNum")));
                        insertPsTemp.setObject(17, getLongByObject(dbMap.get("deleteNum")));
                        insertPsTemp.setObject(18, getTimestampByObject(dbMap.get("parseTime")));
                        insertPsTemp.setObject(19, getLongByObject(dbMap.get("parseSize")));
                        insertPsTemp.setObject(20, mngNodeId);
                        logger.info("插入临时汇总数据：propId="+(String) dbMap.get("propId")+"  subBatchTime="+getLongByObject(dbMap.get("subBatchTime")));
                        insertPsTemp.executeUpdate();
                        insertPsTemp.clearParameters();
                    }
                }
            }

            // Flags every data_monitor_log row created before the cutoff, matching the createTime
            // < ? filter of both queries. The flag is written as the string '1'.
            String updateSummerFlagSql = "update data_monitor_log set summerFlag = '1' where createTime < ?";
            updateSummmerFlagPs = conn.prepareStatement(updateSummerFlagSql);
            updateSummmerFlagPs.setObject(1,exchangeDate);
            updateSummmerFlagPs.executeUpdate();
            // Summaries and flags become visible together. If anything fails before this point,
            // the rollback keeps both unchanged.
            conn.commit();
            conn.setAutoCommit(true);
        }catch(Exception e){
            // Any failure, including a bad conversion in getLongByObject or getTimestampByObject,
            // rolls back the whole pass for this cutoff.
            logger.error("db data summer error : ",e);
            if(conn != null){
                try{
                    // A failed rollback is only logged and not rethrown.
                    conn.rollback();
                }catch (SQLException se){
                    logger.error("db data summer rollback error : ",se);
                }

            }
        }finally{
            // Each statement is passed on its own. Only the last call also passes the connection,
            // after all statements have been handed over.
            SystemJdbcTemplate.releaseConnection(updatePs, null, null);
            SystemJdbcTemplate.releaseConnection(updatePs2, null, null);
            SystemJdbcTemplate.releaseConnection(insertPs, null, null);

            SystemJdbcTemplate.releaseConnection(updatePsTemp, null, null);
            SystemJdbcTemplate.releaseConnection(updatePsTemp2, null, null);
            SystemJdbcTemplate.releaseConnection(insertPsTemp, null, null);

            SystemJdbcTemplate.releaseConnection(updateSummmerFlagPs, null, conn);
        }
    }

    /**
     * File-log counterpart of addDbExchangeMonitorLogSummerInfo. It upserts daily totals into
     * exchange_file_log and per-batch values into run_moni_file_log_temp, then flags every
     * run_moni_file_log row before the cutoff, all in one transaction.
     */
    public void addFileExchangeMonitorLogSummerInfo(List<Map<String, Object>> exchangeFileSummers, List<Map<String, Object>> exchangeFileSummersTemp, Date exchangeDate, Map<String, Map<String, Object>> shareMap) {
        Connection fileConn = null;
        PreparedStatement insertFilePs = null;
        PreparedStatement updateFilePs = null;
        PreparedStatement insertFilePsTemp = null;
        PreparedStatement updateFilePsTemp = null;
        PreparedStatement updateSummerFlagPs = null;
        try{
            // Uses its own pooled connection, so this transaction is separate from the one in the
            // database pass.
            fileConn = SystemJdbcTemplate.getConnfromPool();
            fileConn.setAutoCommit(false);
            //文件监控更新
            String insertFileSql = "insert into exchange_file_log(dbid, propid, nodeId, destNodeId, exchangeDate " +
                    ", operateDate, ExtractSum, extractSize, sendSum, sendSize " +
                    ", routerRcvNum, routerRcvSize, routerSendNum, routerSendSize, rcvNum " +
                    ", rcvSize, parseNum, srcDomainId, destDomainId, mngNodeId,operateNode,parseSize) " +
                    "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Adds counts and sizes onto an existing row matched by propid, exchangeDate,
            // operateDate, operateNode and destNodeId. A NULL destNodeId never satisfies
            // destNodeId=?, so such groups always take the insert path.
            String updateFileSql = "update exchange_file_log set ExtractSum=ExtractSum+?, extractSize=extractSize+?," +
                    " sendSum=sendSum+?, sendSize=sendSize+? " +
                    ", routerRcvNum=routerRcvNum+?, routerRcvSize=routerRcvSize+?, routerSendNum=routerSendNum+?, routerSendSize=routerSendSize+?, rcvNum=rcvNum+? " +
                    ", rcvSize=rcvSize+?, parseNum=parseNum+?, parseSize=parseSize+? where propid = ? and exchangeDate = ? and operateDate = ? and operateNode = ? and destNodeId=?";
            // Both statements are prepared only when there are daily rows, so they stay null for
            // the finally block otherwise.
            if (exchangeFileSummers != null && exchangeFileSummers.size() > 0) {
                insertFilePs = fileConn.prepareStatement(insertFileSql);
                updateFilePs = fileConn.prepareStatement(updateFileSql);
                for (Map<String, Object> dbMap : exchangeFileSummers) {
                    // destNodeId is kept in a variable because it is both part of the UPDATE key
                    // and part of the share key below.
                    String destNodeId = (String) dbMap.get("destNodeId");
                    updateFilePs.setObject(1, getLongByObject(dbMap.get("extractNum")));
                    updateFilePs.setObject(2, getLongByObject(dbMap.get("extractSize")));
                    updateFilePs.setObject(3, getLongByObject(dbMap.get("sendNum")));
                    updateFilePs.setObject(4, getLongByObject(dbMap.get("sendSize")));
                    updateFilePs.setObject(5, getLongByObject(dbMap.get("routeReceiveNum")));
                    updateFilePs.setObject(6, getLongByObject(dbMap.get("routeReceiveSize")));
                    updateFilePs.setObject(7, getLongByObject(dbMap.get("routeSendNum")));
                    updateFilePs.setObject(8, getLongByObject(dbMap.get("routeSendSize")));
                    updateFilePs.setObject(9, getLongByObject(dbMap.get("receiveNum")));
                    updateFilePs.setObject(10, getLongByObject(dbMap.get("receiveSize")));
                    // loadNum and loadSize (the 'tlqfdecode' rows) go to parseNum and parseSize in
                    // exchange_file_log.
                    updateFilePs.setObject(11, getLongByObject(dbMap.get("loadNum")));
                    updateFilePs.setObject(12, getLongByObject(dbMap.get("loadSize")));
                    updateFilePs.setObject(13, (String) dbMap.get("propId"));
                    updateFilePs.setObject(14, DateUtil.dateToString(exchangeDate,"yyyy-MM-dd"));
                    updateFilePs.setObject(15, (String) dbMap.get("logOptime"));
                    updateFilePs.setObject(16, (String) dbMap.get("operateNode"));
                    updateFilePs.setObject(17, destNodeId);
                    // The number of rows changed decides below whether this group also needs an
                    // INSERT.
                    int updateRecordNum = updateFilePs.executeUpdate();
                    updateFilePs.clearParameters();

                    String propId = (String) dbMap.get("propId");

                    if (updateRecordNum <= 0) {
                        // The share key is propId + "_" + destNodeId, for example "P1_N2". For a
                        // propId starting with "C_", the key becomes "pub_" + propId for source
                        // data and "sub_" + propId for destination data.
                        String srckey = propId + "_" + destNodeId;
                        String destKey = propId + "_" + destNodeId;
                        // srckey starts with "C_" exactly when propId does, because it begins with
                        // propId.
                        if (srckey.startsWith("C_")) {
                            srckey = "pub_" + propId ;
                        }
                        if (destKey.startsWith("C_")) {
                            destKey = "sub_" + propId ;
                        }
                        Map<String, Object> srcValues = shareMap.get(srckey);
                        Map<String, Object> destValues = shareMap.get(destKey);
                        String srcDomainId = getShareData(srcValues, "srcDomainId");
                        String destDomainId = getShareData(destValues, "destDomainId");
                        String mngNodeId = getShareData(srcValues, "mngNodeId");
                        // Unlike the database insert, nodeId and destNodeId here come straight
                        // from the log group and not from the share view.
                        insertFilePs.setObject(1, StringUtil.getRandomId());
                        insertFilePs.setObject(2, (String) dbMap.get("propId"));
                        insertFilePs.setObject(3, (String) dbMap.get("srcNodeId"));
                        insertFilePs.setObject(4, (String) dbMap.get("destNodeId"));
                        insertFilePs.setObject(5, DateUtil.dateToString(exchangeDate,"yyyy-MM-dd"));
                        insertFilePs.setObject(6, (String) dbMap.get("logOptime"));
                        insertFilePs.setObject(7, getLongByObject(dbMap.get("extractNum")));
                        insertFilePs.setObject(8, getLongByObject(dbMap.get("extractSize")));
                        insertFilePs.setObject(9, getLongByObject(dbMap.get("sendNum")));
                        insertFilePs.setObject(10, getLongByObject(dbMap.get("sendSize")));
                        insertFilePs.setObject(11, getLongByObject(dbMap.get("routeReceiveNum")));
                        insertFilePs.setObject(12, getLongByObject(dbMap.get("routeReceiveSize")));
                        insertFilePs.setObject(13, getLongByObject(dbMap.get("routeSendNum")));
                        insertFilePs.setObject(14, getLongByObject(dbMap.get("routeSendSize")));
                        insertFilePs.setObject(15, getLongByObject(dbMap.get("receiveNum")));
                        insertFilePs.setObject(16, getLongByObject(dbMap.get("receiveSize")));
                        insertFilePs.setObject(17, getLongByObject(dbMap.get("loadNum")));
                        insertFilePs.setObject(18, srcDomainId);
                        insertFilePs.setObject(19, destDomainId);
                        insertFilePs.setObject(20, mngNodeId);
                        insertFilePs.setObject(21, (String) dbMap.get("operateNode"));
                        // parseSize is the last column in insertFileSql, so loadSize is bound to
                        // index 22 and not next to parseNum.
                        insertFilePs.setObject(22, getLongByObject(dbMap.get("loadSize")));

                        insertFilePs.executeUpdate();
                        insertFilePs.clearParameters();
                    }
                }
            }

            // Per-batch file row with nineteen columns, including the source and destination node
            // ids taken from the aggregated log row.
            String insertFilePsTempSql = "insert into run_moni_file_log_temp(dbid, propid, queryBatchTime, subBatchTime," +
                    "extractNum ,extractTime , extractSize, sendNum, sendTime, sendSize," +
                    "rcvNum , rcvTime, rcvSize " +
                    ", parseNum ,  parseTime, parseSize, mng_node_id,destNodeId,srcNodeId) " +
                    "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Adds counts and sizes and fills each *Time only while it is still NULL. Rows match
            // on propid, subBatchTime and destNodeId, the same split as the GROUP BY in the file
            // batch query.
            String updateFilePsTempSql = "update run_moni_file_log_temp set extractNum=extractNum+?," +
                    "extractTime = case when extractTime is null then ? else extractTime end, extractSize=extractSize+?, sendNum=sendNum+?,  " +
                    "sendTime = case when sendTime is null then ? else sendTime end, sendSize=sendSize+?, rcvNum=rcvNum+? , " +
                    "rcvTime = case when rcvTime is null then ? else rcvTime end, rcvSize=rcvSize+? , parseNum=parseNum+?,  " +
                    "parseTime = case when parseTime is null then ? else parseTime end, parseSize=parseSize+? where propid = ? and subBatchTime = ? and destNodeId = ?";
            // As with the daily statements, these two are prepared only when the batch list has
            // rows.
            if (exchangeFileSummersTemp!= null && exchangeFileSummersTemp.size() > 0) {
                insertFilePsTemp = fileConn.prepareStatement(insertFilePsTempSql);
                updateFilePsTemp = fileConn.prepareStatement(updateFilePsTempSql);
                for (Map<String, Object> dbMap : exchangeFileSummersTemp) {
                    updateFilePsTemp.setObject(1, getLongByObject(dbMap.get("extractNum")));
                    updateFilePsTemp.setObject(2, getTimestampByObject(dbMap.get("extractTime")));
                    updateFilePsTemp.setObject(3, getLongByObject(dbMap.get("extractSize")));
                    updateFilePsTemp.setObject(4, getLongByObject(dbMap.get("sendNum")));
                    updateFilePsTemp.setObject(5, getTimestampByObject(dbMap.get("sendTime")));
                    updateFilePsTemp.setObject(6, getLongByObject(dbMap.get("sendSize")));
                    updateFilePsTemp.setObject(7, getLongByObject(dbMap.get("rcvNum")));
                    updateFilePsTemp.setObject(8, getTimestampByObject(dbMap.get("rcvTime")));
                    updateFilePsTemp.setObject(9, getLongByObject(dbMap.get("rcvSize")));
                    updateFilePsTemp.setObject(10, getLongByObject(dbMap.get("parseNum")));
                    updateFilePsTemp.setObject(11, getTimestampByObject(dbMap.get("parseTime")));
                    updateFilePsTemp.setObject(12, getLongByObject(dbMap.get("parseSize")));
                    updateFilePsTemp.setObject(13, (String) dbMap.get("propId"));
                    // subBatchTime is bound as a long, so a fractional value is truncated before
                    // the key is matched.
                    updateFilePsTemp.setObject(14, getLongByObject(dbMap.get("subBatchTime")));
                    updateFilePsTemp.setObject(15, (String) dbMap.get("destNodeId"));

                    // With no match, the batch row is inserted with these values as its first
                    // counts and times.
                    int updateRecordNum = updateFilePsTemp.executeUpdate();
                    updateFilePsTemp.clearParameters();
                    if (updateRecordNum <= 0) {
                        // mng_node_id is read straight from the aggregated log row and is not
                        // looked up in shareMap.
                        String mngNodeId = (String) dbMap.get("mng_node_id");
                        insertFilePsTemp.setObject(1, StringUtil.getRandomId());
                        insertFilePsTemp.setObject(2, (String) dbMap.get("propId"));
                        insertFilePsTemp.setObject(3, getLongByObject(dbMap.get("queryBatchTime")));
                        insertFilePsTemp.setObject(4, getLongByObject(dbMap.get("subBatchTime")));
                        insertFilePsTemp.setObject(5, getLongByObject(dbMap.get("extractNum")));
                        insertFilePsTemp.setObject(6, getTimestampByObject(dbMap.get("extractTime")));
                        insertFilePsTemp.setObject(7, getLongByObject(dbMap.get("extractSize")));
                        insertFilePsTemp.setObject(8, getLongByObject(dbMap.get("sendNum")));
                        insertFilePsTemp.setObject(9, getTimestampByObject(dbMap.get("sendTime")));
                        insertFilePsTemp.setObject(10, getLongByObject(dbMap.get("sendSize")));
                        insertFilePsTemp.setObject(11, getLongByObject(dbMap.get("rcvNum")));
                        insertFilePsTemp.setObject(12, getTimestampByObject(dbMap.get("rcvTime")));
                        insertFilePsTemp.setObject(13, getLongByObject(dbMap.get("rcvSize")));
                        insertFilePsTemp.setObject(14, getLongByObject(dbMap.get("parseNum")));
                        insertFilePsTemp.setObject(15, getTimestampByObject(dbMap.get("parseTime")));
                        insertFilePsTemp.setObject(16, getLongByObject(dbMap.get("parseSize")));
                        insertFilePsTemp.setObject(17, mngNodeId);
                        insertFilePsTemp.setObject(18, (String) dbMap.get("destNodeId"));
                        insertFilePsTemp.setObject(19, (String) dbMap.get("srcNodeId"));

                        insertFilePsTemp.executeUpdate();
                        insertFilePsTemp.clearParameters();
                    }
                }
            }

            // Flags all run_moni_file_log rows created before the cutoff, the same window the file
            // queries read.
            String updateSummerFlagSql = "update run_moni_file_log set summer_flag = '1' where createTime < ?";
            updateSummerFlagPs = fileConn.prepareStatement(updateSummerFlagSql);
            updateSummerFlagPs.setObject(1,exchangeDate);
            updateSummerFlagPs.executeUpdate();
            // The file summaries and the file flags commit together. The database pass has already
            // committed or rolled back on its own connection.
            fileConn.commit();
            fileConn.setAutoCommit(true);
        }catch(Exception e){
            logger.error("file data summer error : ",e);
            if(fileConn != null){
                try{
                    // After a rollback the file rows remain unflagged and are summed again on a
                    // later pass.
                    fileConn.rollback();
                }catch (SQLException se){
                    logger.error("file data summer rollback error : ",se);
                }

            }
        }finally{
            SystemJdbcTemplate.releaseConnection(insertFilePs, null, null);
            SystemJdbcTemplate.releaseConnection(updateFilePs, null, null);
            SystemJdbcTemplate.releaseConnection(insertFilePsTemp, null, null);
            SystemJdbcTemplate.releaseConnection(updateFilePsTemp, null, null);
            // Only this final call passes fileConn, after every file statement has been handed
            // over.
            SystemJdbcTemplate.releaseConnection(updateSummerFlagPs, null, fileConn);
        }
    }

    /**
     * Returns a copy of d moved by the given number of seconds, which can be negative. For
     * example, 10:00:00 with -5 gives 09:59:55. d itself is not changed because Calendar works on
     * its own copy of the time.
     */
    public Date getDateOfToday(Date d,int second) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.SECOND, second);
        Date date = c.getTime();
        return date;
    }

    /**
     * Binds list values to placeholders 1..n in list order. A null or empty list binds nothing,
     * and extra placeholders keep whatever was bound before.
     */
    private void setConditions(PreparedStatement pst, List<Object> list) throws SQLException {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                pst.setObject(i + 1, list.get(i));
            }
        }
    }

    /**
     * Returns "" when the map is null or the key is absent or null, so callers can test with
     * isNotBlank. A present non-String value fails the String cast with ClassCastException.
     */
    public String getShareData(Map<String, Object> shareMap,String objStr) {
        if (shareMap == null) {
            return "";
        }
        String val = shareMap.get(objStr) == null ? "" : (String) shareMap.get(objStr);
        return val;
    }

    /**
     * Converts any numeric value through its string form into a BigDecimal and truncates it to a
     * long. For example, "12.7" gives 12, and null gives 0. A value whose string form is not a
     * number throws NumberFormatException.
     */
    public long getLongByObject(Object obj) {
        if (obj != null) {
            String str = String.valueOf(obj);
            BigDecimal bd = new BigDecimal(str);
            return bd.longValue();
        }
        return 0;
    }

    /**
     * Accepts a java.util.Date or a subclass such as java.sql.Timestamp and returns a new
     * Timestamp with the same milliseconds. null passes through as null.
     */
    public Timestamp getTimestampByObject(Object obj) {
        if (obj != null) {
            try {
                Date dt = (Date) obj;
                Timestamp tt = new Timestamp(dt.getTime());
                return tt;
            } catch (Exception e) {
                logger.error("Object convert to Timestamp type error:" + e);
                // A value that is not a Date is logged and turned into a RuntimeException. This
                // aborts the caller's transaction so that it rolls back.
                throw new RuntimeException();
            }
        }
        return null;
    }
}
