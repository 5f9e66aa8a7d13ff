package com.pelbevia.dip.moni.component;

import static org.junit.Assert.assertEquals;

import com.pelbevia.testnode.TestNode;

import org.junit.Test;

public class ReportToParentTest {

	/** Child node B's scheduled report job sends its unsent data log over NIO to parent A, which stores it; B marks it sent. */
	@Test
	public void childReportsLogsToParent() throws Exception {
		TestNode.start();
		String A = TestNode.A;
		// messages other tests left for node B would make it report errors at the same time
		org.apache.commons.io.FileUtils.deleteDirectory(new java.io.File(TestNode.tlqRoot(), String.valueOf(TestNode.PORTS_B[0])));
		Process b = TestNode.launchB("insert into task(id,name,task_class,schedule_exp,active) values('mjbbt','report','"
				+ ReportMonitorLogsSendJob.class.getName() + "','0/5 * * * * ?',1)",
				"insert into data_monitor_log(dbid,propid,subid,queryBatchTime,subBatchTime,operationType,operationTime,operatioNodeId,packetSize,packetNum,"
				+ "insertNum,updateNum,deleteNum,mngNodeId,sendFlag,summerFlag,createTime,toNodeId) values('mjbbd1','mjbbprop','s',"
				+ System.currentTimeMillis() + ",1,'extract',now(),'" + TestNode.B + "',10,3,0,0,0,'" + A + "',0,0,now(),'" + A + "')");
		try {
			int n = 0;
			for (int i = 0; i < 90 && n == 0; i++) {
				Thread.sleep(1000);
				n = TestNode.query("dxp", "select 1 from data_monitor_log where dbid='mjbbd1' and packetNum=3").size();
			}
			assertEquals(1, n);
			n = 0;
			for (int i = 0; i < 100 && n == 0; i++) {
				Thread.sleep(1000);
				n = TestNode.query("dxp_b", "select 1 from data_monitor_log where dbid='mjbbd1' and sendFlag=1").size();
			}
			assertEquals(1, n);
		} finally {
			b.destroyForcibly();
			TestNode.update("dxp", "delete from data_monitor_log where dbid='mjbbd1'");
		}
	}
}
