package com.pelbevia.dip.mng.moni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbevia.dip.mng.moni.task.HeatBeatMonitor;
import com.pelbevia.dip.mng.moni.task.VersionBeatMonitor;
import com.pelbevia.dip.util.PlatFormAES;
import com.pelbevia.testnode.TestNode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ChildHeartbeatTest {

	/** Child B's HeatBeatMonitor (NODE_STATE config) and VersionBeatMonitor send sys_heart / version_heart to parent A, which records B's versions. */
	@Test
	public void childSendsHeartbeatToParent() throws Exception {
		TestNode.start();
		TestNode.update("dxp", "delete from node_version where node_id=?", TestNode.B);
		File zip = new File(TestNode.ROOT, "target/nodes/version/9.9.9.9/9.9.9.9.zip");
		zip.getParentFile().mkdirs();
		Files.write(zip.toPath(), new byte[] { 1 });
		Process b = TestNode.launchB("insert into moni_object(id,moni_class,record_state) values('NODE_STATE','" + HeatBeatMonitor.class.getName() + "',1)",
				"insert into moni_object_conf(id,logic_node_id,object_id,moni_name,interval_time,interval_unit,active) values('mjbchb','"
						+ TestNode.B + "','NODE_STATE','mjbchb',1,'Minute',1)",
				"insert into moni_object(id,moni_class,record_state) values('mjbcvb','" + VersionBeatMonitor.class.getName() + "',1)",
				"insert into moni_object_conf(id,logic_node_id,object_id,moni_name,interval_time,interval_unit,active) values('mjbcvb','"
						+ TestNode.B + "','mjbcvb','mjbcvb',1,'Minute',1)");
		try {
			List<Object[]> rows = null;
			for (int i = 0; i < 90 && (rows == null || rows.isEmpty()); i++) {
				Thread.sleep(1000);
				rows = TestNode.query("dxp", "select version_self,version_ready from node_version where node_id=?", TestNode.B);
			}
			assertEquals(1, rows.size());
			assertEquals("3.1.2.0", rows.get(0)[0]);
			assertTrue((String) rows.get(0)[1], ((String) rows.get(0)[1]).contains("9.9.9.9"));
		} finally {
			b.destroyForcibly();
			zip.delete();
			zip.getParentFile().delete();
		}
	}

	/** Sends a monitor conf for B to B through A, as the center does, and waits for B's monitor data of that type at A. */
	static List<Object[]> moniAtParent(String id, String cls, String type) throws Exception {
		String conf = "[{\"id\":\"" + id + "\",\"logic_node_id\":\"" + TestNode.B + "\",\"object_id\":\"" + id + "\",\"moni_name\":\"" + id + "\",\"moni_class\":\""
				+ "com.pelbevia.dip.mng.moni.task." + cls + "\",\"interval_time\":1,\"interval_unit\":\"Minute\",\"active\":1,\"alert_threshold\":0,\"fault_threshold\":1000}]";
		assertEquals(0, TestNode.jmx(TestNode.PORTS_A[1], TestNode.request("bus_sync_moniconf", TestNode.B, "serverId", TestNode.SERVER_B, "destNodeId", TestNode.B,
				"opType", "insert", "moniconfMsg", conf)).getResponseCode());
		List<Object[]> rows = null;
		for (int i = 0; i < 90 && (rows == null || rows.isEmpty()); i++) {
			Thread.sleep(1000);
			rows = TestNode.query("dxp", "select error_msg from system_monitor_data where node_id=? and monitor_type=?", TestNode.B, type);
		}
		return rows;
	}

	/**
	 * Child B's monitors report to parent A: an unreachable data source whose row names no managing node (A stores it and
	 * answers -1), then a CPU monitor tripping at threshold 0, whose data must still reach A.
	 */
	@Test
	public void childMonitorDataReachesParent() throws Exception {
		TestNode.start();
		Process b = TestNode.launchB("insert into datasource(id,node_id,driver,url,db_user,db_pwd,valid_conn_sql,record_state) values('mjbcds','" + TestNode.B
				+ "','com.mysql.jdbc.Driver','jdbc:mysql://127.0.0.1:1/dxp?useSSL=false','dxp','" + PlatFormAES.getEncryptResultStr("dxp") + "','select 1',1)");
		try {
			assertEquals("Alert", moniAtParent("mjbcds", "DataSourceMonitor", "datasource").get(0)[0]);
			assertEquals("Alert", moniAtParent("mjbccpu", "SysCpuMonitor", "serverCPU").get(0)[0]);
		} finally {
			b.destroyForcibly();
		}
	}
}
