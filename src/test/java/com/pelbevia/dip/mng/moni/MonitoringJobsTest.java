/*
 * Drives node A's monitoring jobs on the global Quartz scheduler. Tests insert rows into
 * moni_object, moni_object_conf or task, and run MonitorPlatformTaskThread on the test thread so
 * that the jobs are scheduled before the test goes on. fire() then triggers a job and waits for it
 * to finish, and the tests check system_monitor_data and the state-history tables. Every id starts
 * with mjb, so down() can delete those jobs from group Moni and deactivate their rows. Job keys
 * are moni_name + "_" + id in group Moni.
 */
package com.pelbevia.dip.mng.moni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.client.NIOContext;
import com.pelbevia.dip.mng.db.cache.DBCache;
import com.pelbevia.dip.mng.moni.task.HeatBeatMonitor;
import com.pelbevia.dip.util.PlatFormAES;
import com.pelbevia.testnode.TestNode;
import com.pelbevia.tlq.base.TlqStore;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

public class MonitoringJobsTest {
	/**
	 * PKG is prefixed to short class names to build the moni_class or task_class values.
	 */
	static final String A = TestNode.A, B = TestNode.B, PKG = "com.pelbevia.dip.mng.moni.task.";
	/**
	 * The node's own scheduler, shared by every test and by down().
	 */
	static Scheduler sch;

	@BeforeClass
	public static void up() throws Exception {
		TestNode.start();
		sch = PlatformJobContext.getInstance().getGlobleScheduler();
	}

	@AfterClass
	public static void down() throws Exception {
		// Deletes only jobs whose names start with mjb and leaves the node's other Moni jobs
		// scheduled.
		for (JobKey k : sch.getJobKeys(GroupMatcher.jobGroupEquals("Moni"))) {
			if (k.getName().startsWith("mjb")) {
				sch.deleteJob(k);
			}
		}
		// Deactivating the rows keeps a later poller run from scheduling these monitors and tasks
		// again.
		TestNode.update("dxp", "update moni_object_conf set active=0 where id like 'mjb%'");
		TestNode.update("dxp", "update task set active=0 where id like 'mjb%'");
	}

	/** Inserts a monitor (moni_object + moni_object_conf on node) and lets the poller schedule it. */
	static JobKey moni(String id, String cls, String node, int alert, int fault) throws Exception {
		// Uses the id as the moni_name too, so the job key becomes id_id. Example: "mjbcpu" gives
		// "mjbcpu_mjbcpu".
		TestNode.update("dxp", "insert into moni_object(id,moni_class,record_state) values(?,?,1)", id, PKG + cls);
		TestNode.update("dxp", "insert into moni_object_conf(id,logic_node_id,object_id,moni_name,interval_time,interval_unit,active,"
				+ "alert_threshold,fault_threshold) values(?,?,?,?,1,'Minute',1,?,?)", id, node, id, id, alert, fault);
		// run() is called directly rather than on a thread, so the new job exists by the time the
		// key is returned.
		PlatformJobContext.getInstance().new MonitorPlatformTaskThread().run();
		return new JobKey(id + "_" + id, "Moni");
	}

	/** Fires a scheduled job now, as its trigger would, and waits for it to end. */
	static void fire(JobKey k) throws Exception {
		assertTrue(sch.checkExists(k));
		// A new listener is added for each call and is not removed afterwards. Its name includes
		// the latch's toString, so each listener gets a name of its own.
		final CountDownLatch done = new CountDownLatch(1);
		sch.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "mjb" + done;
			}

			public void jobWasExecuted(JobExecutionContext c, JobExecutionException e) {
				done.countDown();
			}
		}, KeyMatcher.keyEquals(k));
		sch.triggerJob(k);
		// Waits up to 30 seconds for the job to end and fails if it does not.
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	static List<Object[]> smd(String node, String type, String source) throws Exception {
		// Returns the error_msg and monitor_context columns for one node, monitor type and source.
		return TestNode.query("dxp", "select error_msg,monitor_context from system_monitor_data where node_id=? and monitor_type=? and source=?",
				node, type, source);
	}

	/** Two monitors that share a moni_name are both scheduled with a trigger of their own. */
	@Test
	public void monitorsSharingANameBothRun() throws Exception {
		for (String id : new String[] { "mjbtwin1", "mjbtwin2" }) {
			TestNode.update("dxp", "insert into moni_object(id,moni_class,record_state) values(?,?,1)", id, PKG + "SysMemoryMonitor");
			// Both confs use the moni_name mjbtwin, so the keys differ only by id:
			// mjbtwin_mjbtwin1 and mjbtwin_mjbtwin2. Each must get exactly one trigger.
			TestNode.update("dxp", "insert into moni_object_conf(id,logic_node_id,object_id,moni_name,interval_time,interval_unit,active,alert_threshold,fault_threshold)"
					+ " values(?,?,?,'mjbtwin',1,'Minute',1,0,0)", id, A, id);
		}
		PlatformJobContext.getInstance().new MonitorPlatformTaskThread().run();
		for (String id : new String[] { "mjbtwin1", "mjbtwin2" }) {
			assertEquals(id, 1, sch.getTriggersOfJob(new JobKey("mjbtwin_" + id, "Moni")).size());
		}
	}

	/** Monitors from moni_object_conf are scheduled; the Sigar monitors record their state for the local server. */
	@Test
	public void sysMonitorsScheduledAndRecorded() throws Exception {
		// The alert and fault thresholds differ per monitor. Below, CPU and memory are expected at
		// Alert, disk at Fault, and net only to have written one row.
		JobKey cpu = moni("mjbcpu", "SysCpuMonitor", A, 0, 1000);
		JobKey mem = moni("mjbmem", "SysMemoryMonitor", A, Integer.MAX_VALUE, 0);
		JobKey disk = moni("mjbdisk", "SysDiskSpaceMonitor", A, 0, Integer.MAX_VALUE);
		JobKey net = moni("mjbnet", "SysNetMonitor", A, 0, 1000);
		for (JobKey k : new JobKey[] { cpu, mem, disk, net }) {
			fire(k);
		}
		assertEquals("Alert", smd(A, "serverCPU", TestNode.SERVER_A).get(0)[0]);
		assertEquals("Alert", smd(A, "serverMem", TestNode.SERVER_A).get(0)[0]);
		List<Object[]> d = smd(A, "serverDisk", TestNode.SERVER_A);
		assertEquals("Fault", d.get(0)[0]);
		// monitor_context must hold the fault text.
		assertTrue((String) d.get(0)[1], ((String) d.get(0)[1]).contains("故障"));
		assertEquals(1, smd(A, "serverNet", TestNode.SERVER_A).size());
	}

	/** A data source that cannot be reached raises an alert; one that answers its check SQL does not. */
	@Test
	public void dataSourceMonitor() throws Exception {
		String sql = "insert into datasource(id,node_id,driver,url,db_user,db_pwd,valid_conn_sql,mng_node_id,record_state) values(?,?,'com.mysql.jdbc.Driver',?,'dxp',?,'select 1',?,1)";
		String pwd = PlatFormAES.getEncryptResultStr("dxp");
		// The same data source with the working port 3306 and with port 1. Only the port-1 one is
		// expected to write a row.
		TestNode.update("dxp", sql, "mjbdsok", A, "jdbc:mysql://127.0.0.1:3306/dxp?useSSL=false", pwd, A);
		TestNode.update("dxp", sql, "mjbdsbad", A, "jdbc:mysql://127.0.0.1:1/dxp?useSSL=false", pwd, A);
		fire(moni("mjbds", "DataSourceMonitor", A, 0, 0));
		assertEquals("Alert", smd(A, "datasource", "mjbdsbad").get(0)[0]);
		assertEquals(0, smd(A, "datasource", "mjbdsok").size());
	}

	/** With the TLQ broker stopped, a link to it is broken and TLQ is reported stopped; queue levels go to the state history. */
	@Test
	public void nodeLinkAndTlqMonitors() throws Exception {
		TestNode.update("dxp", "insert into node_link(id,name,snd_logic_node_id,rcv_logic_node_id,create_node_id,record_state) values('mjblink','l',?,?,?,1)",
				A, B, A);
		JobKey link = moni("mjblink", "NodeLinkMonitor", A, 0, 0), tlq = moni("mjbtlq", "TLQMonitor", A, 0, 0);
		// The broker state is set back to WORKING in finally, so later tests see a working broker
		// even if a job fails.
		TlqStore.setState(TestNode.PORTS_A[0], TlqStore.STOPPED);
		try {
			fire(link);
			fire(tlq);
		} finally {
			TlqStore.setState(TestNode.PORTS_A[0], TlqStore.WORKING);
		}
		assertEquals("Alert", smd(A, "nodeLink", "mjblink").get(0)[0]);
		// The TLQ monitor's row is looked up by moni_object_id rather than by source.
		List<Object[]> rows = TestNode.query("dxp", "select error_msg from system_monitor_data where node_id=? and moni_object_id='mjbtlq'", A);
		assertEquals("Fault", rows.get(0)[0]);
		// An alert threshold of -1 with a fault threshold of 1000; the history row is expected at
		// Alert.
		fire(moni("mjbqueue", "TLQQueueMonitor", A, -1, 1000));
		rows = TestNode.query("dxp", "select alert_type,snd_flag from moni_object_state_his where moni_object_conf_id='mjbqueue'");
		assertTrue(rows.size() > 0);
		assertEquals("Alert", rows.get(0)[0]);
	}

	/** The root M node raises "lost contact" for a child whose heartbeats stop, and clears it when one arrives. */
	@Test
	public void heartBeatLostContact() throws Exception {
		// A NODE_STATE conf for B that checks every second.
		TestNode.update("dxp", "insert into moni_object_conf(id,logic_node_id,object_id,moni_name,interval_time,interval_unit,active) values('mjbhb',?,'NODE_STATE','mjbhb',1,'Second',1)", B);
		HeatBeatMonitor hb = new HeatBeatMonitor();
		// The monitor is run directly with a null context. The 3.5 s gap between runs is longer
		// than the 1-second interval, so the second run finds no recent heartbeat from B.
		hb.execute(null);
		Thread.sleep(3500);
		hb.execute(null);
		List<Object[]> rows = smd(B, "node", TestNode.SERVER_B);
		assertEquals("Alert", rows.get(0)[0]);
		assertTrue(((String) rows.get(0)[1]).contains("失去联系"));
		// A heartbeat from B, naming the same conf id mjbhb, sent over NIO to A as B would send
		// it.
		ControlRequest beat = TestNode.request("sys_heart", A, "nodeId", B, "serverId", TestNode.SERVER_B, "objectconfId", "mjbhb",
				"objectId", "NODE_STATE", "nodeName", "node b", "mngNodeId", A, "versionSelf", "3.1.2.0", "versionPath", "v", "versionHeart", "[]");
		beat.setFromNode(B);
		beat.setDataMngNodeId(A);
		NIOContext.getInstance().buildNIOClient(A).control(beat);
		// After the heartbeat, this run is expected to remove B's current row and leave exactly
		// one row in system_monitor_data_history.
		hb.execute(null);
		assertEquals(0, smd(B, "node", TestNode.SERVER_B).size());
		assertEquals(1, TestNode.query("dxp", "select 1 from system_monitor_data_history where node_id=? and monitor_type='node'", B).size());
		// Deactivated so that later monitor runs ignore this conf.
		TestNode.update("dxp", "update moni_object_conf set active=0 where id='mjbhb'");
	}

	/** Unsent state history is mailed through the EmailAlerter, flagged sent, and kept as the current state. */
	@Test
	public void objectAlertMailsNewStates() throws Exception {
		// An in-process SMTP server on the host and port that report_conf below points the
		// EmailAlerter at.
		GreenMail mail = new GreenMail(new ServerSetup(31225, "127.0.0.1", "smtp"));
		mail.start();
		try {
			TestNode.update("dxp", "insert into moni_rep_type(id,name,report_class,report_conf,active,record_state) values('mjbrep','mail',?,?,1,1)",
					"com.pelbevia.dip.mng.moni.alert.mail.EmailAlerter",
					"{\"mailServerHost\":\"127.0.0.1\",\"mailServerPort\":\"31225\",\"fromAddress\":\"dxp@localhost\",\"toAddress\":\"ops@localhost\"}");
			// snd_flag 0 marks the history row as not yet sent, so the alert monitor picks it up.
			TestNode.update("dxp", "insert into moni_object_state_his(id,logic_node_id,object_id,alert_type,alert_content,alert_time,state,moni_object_conf_id,snd_flag) "
					+ "values('mjbhis',?,'mjbobj','Fault','queue full',now(),2,'mjbx',0)", A);
			new com.pelbevia.dip.mng.moni.task.ObjectAlertMonitor().execute(null);
			assertEquals(1, mail.getReceivedMessages().length);
			assertEquals("Fault of DXP", mail.getReceivedMessages()[0].getSubject());
			// After mailing, snd_flag must be 1 and the state must be copied into
			// moni_object_state.
			assertEquals(1, TestNode.query("dxp", "select snd_flag from moni_object_state_his where id='mjbhis'").get(0)[0]);
			assertEquals(1, TestNode.query("dxp", "select 1 from moni_object_state where object_id='mjbobj'").size());
		} finally {
			// Deactivating the report type stops later alert runs from mailing through a server
			// that is no longer running.
			TestNode.update("dxp", "update moni_rep_type set active=0 where id='mjbrep'");
			mail.stop();
		}
	}

	/** A job from the task table is scheduled beside a monitor of the same id; DelMoniHisDataTask deletes history older than moni.data.keep.days. */
	@Test
	public void delMoniHisData() throws Exception {
		// The cron expression is fixed to a single far-future year, so the task runs only when
		// fire() triggers it below.
		TestNode.update("dxp", "insert into task(id,name,schedule_exp,active,task_class) values('mjbt1','mjbtask','0 0 0 1 1 ? 2099',1,?)",
				PKG + "DelMoniHisDataTask");
		// moni() also runs the poller, which schedules the task row inserted above, under the same
		// id as this monitor.
		assertTrue(sch.checkExists(moni("mjbt1", "SysMemoryMonitor", A, 0, 0))); // a monitor with the task's id; runs the poller
		assertTrue(sch.checkExists(new JobKey("mjbtask_mjbt1", "Moni")));
		// One history row 40 days old and one from now. Deleting only the old one shows that
		// moni.data.keep.days is below 40.
		TestNode.update("dxp", "insert into moni_object_state_his(id,logic_node_id,object_id,alert_time,state,snd_flag) values('mjbold',?,'o',now() - interval 40 day,0,1),('mjbnew',?,'o',now(),0,1)", A, A);
		TestNode.update("dxp", "insert into moni_object_ori_state(id,logic_node_id,object_id,moni_time,state) values('mjbold',?,'o',now() - interval 40 day,0)", A);
		fire(new JobKey("mjbtask_mjbt1", "Moni"));
		// One remaining row means only mjbnew survived.
		assertEquals(1, TestNode.query("dxp", "select 1 from moni_object_state_his where id like 'mjbold' or id='mjbnew'").size());
		assertEquals(0, TestNode.query("dxp", "select 1 from moni_object_ori_state where id='mjbold'").size());
	}

	/** RefreshJob reloads the logic nodes DBCache serves. */
	@Test
	public void dbCacheRefresh() throws Exception {
		TestNode.update("dxp", "insert into logic_node(id,code,name,type,parent_node_id,mng_node_id,record_state,update_time) values('mjbnode','mjbnode','mjb',"
				+ "'N',?,?,1,now())", A, A);
		// Triggers DBCache's own refresh job, which must then serve the newly inserted logic node.
		fire(new JobKey("RefreashCache", DBCache.DEF_JOB_GROUP));
		assertNotNull(DBCache.getInstance().getLogicNode("mjbnode"));
		// Only the table row is deleted; the cache keeps the node until its next refresh.
		TestNode.update("dxp", "delete from logic_node where id='mjbnode'");
	}
}
