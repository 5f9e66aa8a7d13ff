/*
 * Runs a full-select exchange from node A to a third node C that sits under node B, so the rows
 * have to be routed through B. topology() builds the rows that place C in the route tree. The test
 * inserts them into A's system database, rebuilds A's route tree, and hands the same rows to B's
 * and C's own JVMs so that each node knows C. Task dex_abc's destination row is pointed at C with
 * the path A,B,C before the job starts, and the test then waits for C's rows and for the msg_cache
 * receipts to clear on B and A. The finally block removes the job, rows and topology and kills
 * both child processes.
 */
package com.pelbevia.dip.schedule;

import static org.junit.Assert.assertEquals;

import com.pelbevia.dip.schedule.proadapter.DBProAdapter;
import com.pelbevia.dip.util.PlatFormAES;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.testnode.TestNode;

import org.junit.Test;

/** Full select A → C routed through B (RouterTask on B, path from t_dip_prop_destnode.routePath). */
public class RoutedExchangeTest {
	/**
	 * Identity of node C: its logic_node id, its server id and the database that receives its
	 * rows, next to A and B from TestNode.
	 */
	public static final String C = "node-c-000000003", SERVER_C = "server-c-000003", DSTC = "dst_dexc";
	/**
	 * Ports in the order TLQ, JMX, NIO, AUTO_SYNC, the same order as the channel names in
	 * topology(); index 1 is also C's agent port.
	 */
	public static final int[] PORTS_C = { 10263, 19301, 19302, 19303 };

	/** Rows of node C (child of B) for a system DB. */
	public static String[] topology() {
		// Channel names are paired by index with PORTS_C, so ch[j] is stored with port PORTS_C[j].
		String[] ch = { "TLQ", "JMX", "NIO", "AUTO_SYNC" };
		// Three fixed rows (node, server, server IP) plus one server_channal row per channel: 3 +
		// 4 = 7 statements.
		String[] sql = new String[3 + ch.length];
		// C's parent is B but its management node is A, which places it below B in A's route tree.
		sql[0] = "insert into logic_node(id,code,name,type,parent_node_id,mng_node_id,record_state,update_time) values('" + C + "','" + C + "','node c','N','" + TestNode.B + "','" + TestNode.A + "',1,now())";
		sql[1] = "insert into server(id,node_id,name,mng_agent_port,mng_node_id,record_state,update_time) values('" + SERVER_C + "','" + C + "','" + SERVER_C + "'," + PORTS_C[1] + ",'" + TestNode.A + "',1,now())";
		sql[2] = "insert into server_ip(id,server_id,ip,record_state,update_time) values('" + SERVER_C + "','" + SERVER_C + "','127.0.0.1',1,now())";
		for (int j = 0; j < ch.length; j++) {
			// Channel row ids are the server id with the channel name appended, e.g.
			// server-c-000003TLQ, so the four ids differ.
			sql[3 + j] = "insert into server_channal(id,server_id,channal_id,port,update_time) values('" + SERVER_C + ch[j] + "','" + SERVER_C + "','" + ch[j] + "'," + PORTS_C[j] + ",now())";
		}
		return sql;
	}

	/** Takes node C out of node A's route tree again. */
	public static void dropTopology() throws Exception {
		// Each entry is table:column; channels and IPs are deleted before the server they point
		// to, then the node row.
		for (String t : new String[] { "server_channal:server_id", "server_ip:server_id", "server:id" }) {
			TestNode.update("dxp", "delete from " + t.split(":")[0] + " where " + t.split(":")[1] + "=?", SERVER_C);
		}
		TestNode.update("dxp", "delete from logic_node where id=?", C);
		// The route tree is a shared singleton, so it is rebuilt after the deletes to drop C for
		// later tests in this JVM.
		RouteTreeConext.getInstance().initRouteTree();
	}

	@Test
	public void fullSelectAThroughBToC() throws Exception {
		// Runs DataExchangeTest's setup so its SRC and DST names and its helpers can be used here.
		DataExchangeTest.up();
		Process b = null, c = null;
		String[] topo = topology();
		try {
			for (String s : topo) {
				TestNode.update("dxp", s);
			}
			// Reloads A's route tree so it includes the rows just inserted for C.
			RouteTreeConext.getInstance().initRouteTree();
			// The destination database is recreated empty each run, so the later row check only
			// sees rows from this run.
			TestNode.update("dxp", "drop database if exists " + DSTC);
			TestNode.update("dxp", "create database " + DSTC);
			TestNode.update(DSTC, "create table t1(id int primary key, name varchar(32), flag int default 0, ts timestamp default current_timestamp)");
			// B gets C's rows in its own system database, so B knows its child C when it relays.
			b = TestNode.launchB(topo);
			// C's rows are the topology plus one datasource row whose id is ds_ followed by
			// DataExchangeTest.DST while its name and schema are dst_dexc, so that datasource id
			// points at C's own database; the password is stored encrypted with PlatFormAES.
			String[] cSql = java.util.Arrays.copyOf(topo, topo.length + 1);
			cSql[topo.length] = "insert into datasource(id,name,db_type,driver,url,db_user,db_pwd,min_pool_size,max_pool_size,schema_name,valid_conn_sql,record_state) values('ds_"
					+ DataExchangeTest.DST + "','" + DSTC + "','mysql5','com.mysql.jdbc.Driver','jdbc:mysql://127.0.0.1:3306/" + DSTC
					+ "?useSSL=false&characterEncoding=utf8','dxp','" + PlatFormAES.getEncryptResultStr("dxp") + "',1,3,'" + DSTC + "','select 1',1)";
			// C runs in its own JVM with system database dxp_c and ftp.port 40030; launch returns
			// only once C reports it is up.
			c = TestNode.launch(C, SERVER_C, PORTS_C, "dxp_c", 40030, cSql);
			// Two source rows, ids 201 and 202, are the data the full select must carry to C.
			TestNode.update(DataExchangeTest.SRC, "insert into t1(id,name) values(201,'a'),(202,'b')");
			DataExchangeTest.process("dex_abc", 3, 0, "2", C, "[]");
			// The destination row is given C's server and the routePath A,B,C before the job
			// starts, so the started job sees the routed destination.
			TestNode.update("dxp", "update t_dip_prop_destnode set dest_server_id=?, routePath=? where TASK_ID='dex_abc'", SERVER_C, TestNode.A + "," + TestNode.B + "," + C);
			new DBProAdapter().startProcessJob("dex_abc", TestNode.A);
			// waitRows returns the rows found on C; the count must reach 2 for both rows to have
			// crossed B.
			assertEquals(2, DataExchangeTest.waitRows(DSTC, "select id from t1 where id in (201,202)", 2).size());
			// The job is removed before the receipt checks, so new passes do not keep the flow
			// from going quiet.
			ScheduleJobContext.getInstance().removeJob("dex_abc");
			// receipts come once the flow is quiet: C's clears B's routermsg rows, B's clears A's msg_cache
			assertEquals(1, DataExchangeTest.waitRows("dxp_b", "select 1 from dual where not exists(select 1 from msg_cache where propid='dex_abc')", 1).size());
			assertEquals(1, DataExchangeTest.waitRows("dxp", "select 1 from dual where not exists(select 1 from msg_cache where propid='dex_abc')", 1).size());
		} finally {
			// Cleanup repeats removeJob because an assertion may fail before the earlier call is
			// reached.
			ScheduleJobContext.getInstance().removeJob("dex_abc");
			// Status 0 on res_prop and the deleted flow_route and msg_cache rows leave nothing of
			// dex_abc active for other tests.
			TestNode.update("dxp", "update res_prop set status=0 where dbid='dex_abc'");
			TestNode.update("dxp", "delete from flow_route where flow_id='dex_abc'");
			TestNode.update("dxp", "delete from msg_cache where propid='dex_abc'");
			// dropTopology also rebuilds A's route tree; the child JVMs are killed afterwards,
			// each only if it was started.
			dropTopology();
			if (b != null) {
				b.destroyForcibly();
			}
			if (c != null) {
				c.destroyForcibly();
			}
		}
	}
}
