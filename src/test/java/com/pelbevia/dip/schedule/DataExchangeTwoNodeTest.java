/*
 * Starts node B in its own JVM and runs flows whose destination is B, checking rows in B's target
 * database and receipts on A. up() reuses DataExchangeTest's setup on A, creates dst_dexb and
 * registers it in B's dxp_b under the datasource id ds_dst_dex that A's flows name, so the same id
 * resolves to dst_dexb on B. Each test starts the flow, waits and stops it in a finally block;
 * down() kills B once after every test.
 */
package com.pelbevia.dip.schedule;

import static org.junit.Assert.assertEquals;

import com.pelbevia.dip.mng.handler.FlowCodesTest;
import com.pelbevia.dip.util.PlatFormAES;
import com.pelbevia.testnode.TestNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Node A extracts, node B (own JVM) receives through the TLQ stand-in and writes its target table. */
public class DataExchangeTwoNodeTest {
	static final String DSTB = "dst_dexb";
	/**
	 * The B process is shared by all tests and only destroyed in down().
	 */
	static Process b;

	@BeforeClass
	public static void up() throws Exception {
		DataExchangeTest.up();
		b = TestNode.launchB();
		TestNode.update("dxp", "drop database if exists " + DSTB);
		TestNode.update("dxp", "create database " + DSTB);
		TestNode.update(DSTB, "create table t1(id int primary key, name varchar(32), flag int default 0, ts timestamp default current_timestamp)");
		// Same datasource id as A uses for DST, but the URL and schema point to dst_dexb.
		TestNode.update("dxp_b", "insert into datasource(id,name,db_type,driver,url,db_user,db_pwd,min_pool_size,max_pool_size,schema_name,valid_conn_sql,record_state)"
				+ " values(?,?,'mysql5','com.mysql.jdbc.Driver',?,'dxp',?,1,3,?,'select 1',1)", "ds_" + DataExchangeTest.DST, DSTB,
				"jdbc:mysql://127.0.0.1:3306/" + DSTB + "?useSSL=false&characterEncoding=utf8", PlatFormAES.getEncryptResultStr("dxp"), DSTB);
	}

	@AfterClass
	public static void down() {
		if (b != null) {
			b.destroyForcibly();
		}
	}

	/** Full select A → B: B's table gets the rows, B's SUCCESS receipt clears A's msg_cache row. */
	@Test
	public void fullSelectAToB() throws Exception {
		TestNode.update(DataExchangeTest.SRC, "insert into t1(id,name) values(101,'a'),(102,'b')");
		DataExchangeTest.process("dex_ab", 3, 0, "2", TestNode.B, "[]");
		// Started directly rather than through DataExchangeTest.run(), which would poll DST on A
		// instead of DSTB.
		new com.pelbevia.dip.schedule.proadapter.DBProAdapter().startProcessJob("dex_ab", TestNode.A);
		try {
			assertEquals(2, DataExchangeTest.waitRows(DSTB, "select id from t1 where id in (101,102)", 2).size());
		} finally {
			ScheduleJobContext.getInstance().removeJob("dex_ab");
			TestNode.update("dxp", "update res_prop set status=0 where dbid='dex_ab'");
		}
		// Only B's receipt can remove A's msg_cache row for this flow.
		assertEquals(1, DataExchangeTest.waitRows("dxp", "select 1 from dual where not exists(select 1 from msg_cache where propid='dex_ab')", 1).size());
	}

	/** B's system DB refuses the packet for a few seconds: B records it for compensation and sends a FAIL receipt, A sends it again, and the rows reach B. */
	@Test
	public void packetRefusedAtBIsResent() throws Exception {
		// Refuses only rows with propid dex_fl, so other flows through B's msg_cache are
		// unaffected.
		TestNode.update("dxp_b", "create trigger dex_refuse before insert on msg_cache for each row if new.propid='dex_fl' then signal sqlstate '45000'; end if");
		TestNode.update(DataExchangeTest.SRC, "insert into t1(id,name) values(111,'a'),(112,'b')");
		DataExchangeTest.process("dex_fl", 3, 2, "1", TestNode.B, "[]");
		new com.pelbevia.dip.schedule.proadapter.DBProAdapter().startProcessJob("dex_fl", TestNode.A);
		try {
			// The refusal must be recorded before the trigger is dropped; otherwise the first
			// packet could go through and the resend would not be tested.
			assertEquals(1, DataExchangeTest.waitRows("dxp_b", "select 1 from receive_record where flowId='dex_fl' and compensateState='requireCompensate'", 1).size());
			TestNode.update("dxp_b", "drop trigger dex_refuse");
			assertEquals(2, DataExchangeTest.waitRows(DSTB, "select id from t1 where id in (111,112)", 2).size());
		} finally {
			// Drops the trigger again in case the assertion failed before it was removed above.
			TestNode.update("dxp_b", "drop trigger if exists dex_refuse");
			ScheduleJobContext.getInstance().removeJob("dex_fl");
			TestNode.update("dxp", "update res_prop set status=0 where dbid='dex_fl'");
		}
		assertEquals(1, DataExchangeTest.waitRows("dxp", "select 1 from dual where not exists(select 1 from msg_cache where propid='dex_fl')", 1).size());
	}

	/** A CDC-mode flow A → B enabled with prop_0003: rows inserted, updated and deleted in A's source table afterwards arrive as such in B's table. */
	@Test
	public void cdcFlowCarriesChanges() throws Exception {
		DataExchangeTest.process("dex_cdc", 4, 0, "2", TestNode.B, "[]");
		// Connection and subscription settings for the CDC-mode flow, read from the res_prop row.
		TestNode.update("dxp", "update res_prop set cdcServerParams=? where dbid='dex_cdc'",
				"{\"cdcSubName\":\"dexcdc\",\"cdcIP\":\"127.0.0.1\",\"cdcPort\":\"3306\",\"cdcUser\":\"dxp\",\"cdcPWD\":\"dxp\",\"cdcExtractName\":\"dexe\",\"cdcBatchNum\":10}");
		// Shared request parameters; concat appends opType to turn them into the enable and
		// disable requests.
		Object[] base = { "dataType", 0, "exchangeType", 4, "businSource", "ds_" + DataExchangeTest.SRC, "propMsg", "[\"dex_cdc\"]" };
		// The enable request goes over JMX to node A and must return response code 0.
		assertEquals(0, TestNode.jmx(TestNode.PORTS_A[1], TestNode.request("prop_0003", null, FlowCodesTest.concat(base, "opType", "enable"))).getResponseCode());
		try {
			TestNode.update(DataExchangeTest.SRC, "insert into t1(id,name) values(131,'a'),(132,'b'),(133,'c')");
			TestNode.update(DataExchangeTest.SRC, "update t1 set name='a2' where id=131");
			TestNode.update(DataExchangeTest.SRC, "delete from t1 where id=132");
			// One query checks all three changes: 131 updated, 133 inserted and 132 deleted.
			assertEquals(1, DataExchangeTest.waitRows(DSTB, "select 1 from dual where exists(select 1 from t1 where id=131 and name='a2')"
					+ " and exists(select 1 from t1 where id=133 and name='c') and not exists(select 1 from t1 where id=132)", 1).size());
		} finally {
			// Disabling and unsubscribing run even when the test fails; their responses are not
			// checked.
			TestNode.jmx(TestNode.PORTS_A[1], TestNode.request("prop_0003", null, FlowCodesTest.concat(base, "opType", "disable")));
			TestNode.jmx(TestNode.PORTS_A[1], TestNode.request("cdc_unSub_name", null, "dbmsg", "{\"hostName\":\"127.0.0.1\",\"cdcPort\":\"3306\",\"cdcUser\":\"dxp\",\"cdcPWD\":\""
					+ PlatFormAES.getEncryptResultStr("dxp") + "\",\"subName\":\"dexcdc\",\"extractName\":\"dexe\"}"));
		}
	}
}
