/*
 * Runs node A's two monitor-log jobs in sequence against its dxp database and checks the tables
 * after each one. Seeded extract, destsource and file log rows are first summarised by
 * ExchangeMonitorLogSummerJob and then moved to the *_his tables by ReportMonitorLogsSendJob. The
 * test asserts that no seeded row still has summerFlag 0 before it starts the report job, so the
 * two execute calls must stay in this order.
 */
package com.pelbevia.dip.moni.component;

import static org.junit.Assert.assertEquals;

import com.pelbevia.testnode.TestNode;

import org.junit.BeforeClass;
import org.junit.Test;

public class MonitorLogJobsTest {
	/**
	 * Node A's id, used as the logic node, management node, operating node and target node of
	 * every seeded row.
	 */
	static final String A = TestNode.A;

	@BeforeClass
	public static void up() throws Exception {
		// Starts the shared test node once for the class, before any query or job runs.
		TestNode.start();
	}

	/**
	 * Counts the rows the query returns in dxp, so each assertion checks how many rows match
	 * rather than what they hold.
	 */
	static int count(String sql) throws Exception {
		return TestNode.query("dxp", sql).size();
	}

	/** The root M node sums new run logs into the daily and batch summaries, flags them, and after the report run moves them to *_his. */
	@Test
	public void summariseThenArchive() throws Exception {
		TestNode.update("dxp", "insert into pub_resource(id,logic_node_id,mng_node_id,record_state) values('mjbprop',?,?,1),('mjbfprop',?,?,1)", A, A, A, A);
		// One propid with two rows: the extract row has packetNum 5 and the destsource row has
		// insertNum 7, both dated a minute back and unflagged. The summary check below expects one
		// row with extractNum=5 and insertNum=7, so the two rows are merged.
		TestNode.update("dxp", "insert into data_monitor_log(dbid,propid,subid,queryBatchTime,subBatchTime,operationType,operationTime,operatioNodeId,packetSize,"
				+ "packetNum,insertNum,updateNum,deleteNum,mngNodeId,sendFlag,summerFlag,createTime,toNodeId) values"
				+ "('mjbd1','mjbprop','mjbsub',?,?,'extract',now(),?,10,5,0,0,0,?,0,0,now() - interval 1 minute,?),"
				+ "('mjbd2','mjbprop','mjbsub',?,?,'destsource',now(),?,20,1,7,0,0,?,0,0,now() - interval 1 minute,?)",
				System.currentTimeMillis(), 1L, A, A, A, System.currentTimeMillis(), 1L, A, A, A);
		TestNode.update("dxp", "insert into run_moni_file_log(dbid,propid,srcNodeId,destNodeId,queryBatchTime,subBatchTime,optime,msg_type,file_name,file_size,"
				+ "nodeId,send_flag,summer_flag,mng_node_id,createTime,toNodeId) values('mjbf1','mjbfprop',?,?,?,1,now(),'1','f',100,?,0,0,?,now() - interval 1 minute,?)",
				A, TestNode.B, System.currentTimeMillis(), A, A, A);
		// The jobs are called directly with a null context instead of being scheduled.
		new ExchangeMonitorLogSummerJob().execute(null);
		assertEquals(1, count("select 1 from exchange_date_log where processId='mjbprop'"));
		assertEquals(1, count("select 1 from run_moni_log_temp where propid='mjbprop' and extractNum=5 and insertNum=7"));
		assertEquals(1, count("select 1 from exchange_file_log where propid='mjbfprop'"));
		assertEquals(0, count("select 1 from data_monitor_log where dbid like 'mjbd%' and summerFlag=0"));
		new ReportMonitorLogsSendJob().execute(null);
		// After the report run the seeded rows are gone from the live table and sit in the _his
		// table with sendFlag=1.
		assertEquals(0, count("select 1 from data_monitor_log where dbid like 'mjbd%'"));
		assertEquals(2, count("select 1 from data_monitor_log_his where dbid like 'mjbd%' and sendFlag=1"));
		assertEquals(1, count("select 1 from run_moni_file_log_his where dbid='mjbf1'"));
	}
}
