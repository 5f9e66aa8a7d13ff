/*
 * Builds source and target MySQL databases with a datasource each on node A, then drives exchange
 * processes and publish flows through node A and checks the rows that reach the target. process()
 * and publish() write the flow configuration into dxp; run() and publish() start the job, poll the
 * target with waitRows and stop the job in a finally block. Each test uses its own process id and
 * its own range of row ids, so the tests share SRC and DST without reading each other's rows.
 * bcg() creates the BCG tables that the trigger tests need.
 */
package com.pelbevia.dip.schedule;

import static org.junit.Assert.assertEquals;

import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.mng.manager.NodeManager;
import com.pelbevia.dip.schedule.proadapter.DBProAdapter;
import com.pelbevia.dip.util.PlatFormAES;
import com.pelbevia.testnode.TestNode;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rows extracted on node A arrive through the TLQ stand-in in a target table. */
public class DataExchangeTest {
	/**
	 * Database names, also used as datasource ids with the "ds_" prefix; other test classes reuse
	 * them.
	 */
	public static final String SRC = "src_dex", DST = "dst_dex";

	@BeforeClass
	public static void up() throws Exception {
		// Public so other test classes can build the same setup; both databases are dropped and
		// recreated, so rows from earlier runs are gone.
		TestNode.start();
		for (String db : new String[] { SRC, DST }) {
			TestNode.update("dxp", "drop database if exists " + db);
			TestNode.update("dxp", "create database " + db);
			TestNode.update(db, "create table t1(id int primary key, name varchar(32), flag int default 0, ts timestamp default current_timestamp)");
			// t2 matches t1 except that its text column is title, which the publish tests map onto
			// t1.name.
			TestNode.update(db, "create table t2(id int primary key, title varchar(32), flag int default 0, ts timestamp default current_timestamp)");
			// Deleting first lets the insert succeed on a rerun without a duplicate id.
			TestNode.update("dxp", "delete from datasource where id=?", "ds_" + db);
			// The password is stored encrypted with PlatFormAES; the pool holds 1 to 3
			// connections.
			TestNode.update("dxp", "insert into datasource(id,name,db_type,driver,url,db_user,db_pwd,min_pool_size,max_pool_size,schema_name,valid_conn_sql,record_state)"
					+ " values(?,?,'mysql5','com.mysql.jdbc.Driver',?,'dxp',?,1,3,?,'select 1',1)", "ds_" + db, db,
					"jdbc:mysql://127.0.0.1:3306/" + db + "?useSSL=false&characterEncoding=utf8", PlatFormAES.getEncryptResultStr("dxp"), db);
		}
	}

	/** Inserts a process (res_prop/res_task/table/condition/destnode) from SRC.t1 to DST.t1 on node dest. */
	static void process(String id, int exchangeType, int workType, String time, String dest, String cause) throws Exception {
		// Each entry is "table:key column", e.g. "res_prop:dbid" gives "delete from res_prop where
		// dbid=?", clearing any earlier config with this id so the test can run again.
		for (String t : new String[] { "res_prop:dbid", "res_task:taskId", "t_dip_prop_table:dbid", "tab_condition:tab_id", "t_dip_prop_destnode:TASK_ID" }) {
			TestNode.update("dxp", "delete from " + t.split(":")[0] + " where " + t.split(":")[1] + "=?", id);
		}
		// The id serves as dbid, taskId and process name; status 1 and triggerFlag 0 are fixed
		// here.
		TestNode.update("dxp", "insert into res_prop(dbid,taskId,processname,status,resName,destName,dataType,fetchOp,currentNodeId,triggerMode,triggerFlag,isZip,orderlyFlag,propType,mng_node_id,record_state)"
				+ " values(?,?,?,1,'t1','t1',0,100,?,'IUD',0,0,0,0,?,1)", id, id, id, TestNode.A, TestNode.A);
		// exchangeType, workType and forverTime come from the caller, e.g. 3, 1 and a cron for
		// fullSelectLoopsThroughTlq, or 0, 2 and "1" for timestampMode.
		TestNode.update("dxp", "insert into res_task(taskId,resNodeId,enable,resDatasource,workType,exchangeType,forverTime,record_state) values(?,?,1,?,?,?,?,1)",
				id, TestNode.A, "ds_" + SRC, workType, exchangeType, time);
		// id is the INT key, ts the timestamp column, and flag the sign column with SIGN_VALUE
		// '1', which signChunkMode finds on the source rows afterwards.
		TestNode.update("dxp", "insert into t_dip_prop_table(dbid,PROP_ID,TABLE_NAME,TIMESTAMP_COL_NAME,PK_COL_NAMES,PK_COL_TYPES,SIGN_COL_NAME,SIGN_VALUE,record_state) values(?,?,'t1','ts','id','INT','flag','1',1)", id, id);
		// cause is a JSON list of filters, "[]" for none; prop_cols maps id, name and ts to the
		// same names in the target, and decimalNewField appends a fourth entry.
		TestNode.update("dxp", "insert into tab_condition(tab_id,prop_cause,prop_cols,record_state) values(?,?,?,1)", id, cause,
				"[{\"rname\":\"id\",\"dname\":\"id\",\"cond\":\"true;true;false;false\",\"rtype\":\"INT\"},{\"rname\":\"name\",\"dname\":\"name\",\"cond\":\"true;false;false;false\",\"rtype\":\"VARCHAR\"},"
				+ "{\"rname\":\"ts\",\"dname\":\"ts\",\"cond\":\"true;false;true;false\",\"rtype\":\"TIMESTAMP\"}]");
		// The server id follows the destination node: SERVER_A for A, SERVER_B for any other node.
		TestNode.update("dxp", "insert into t_dip_prop_destnode(dbid,TASK_ID,DEST_NODE_ID,DATASOURCE_ID,dest_server_id,STATUS,record_state) values(?,?,?,?,?,1,1)",
				id, id, dest, "ds_" + DST, TestNode.A.equals(dest) ? TestNode.SERVER_A : TestNode.SERVER_B);
	}

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds, and returns the last result even when it
	 * has fewer than n rows, so the caller's assertEquals shows the real count.
	 */
	static List<Object[]> waitRows(String db, String sql, int n, Object... args) throws Exception {
		List<Object[]> rows = null;
		for (int i = 0; i < 300; i++) {
			rows = TestNode.query(db, sql, args);
			if (rows.size() >= n) {
				break;
			}
			Thread.sleep(100);
		}
		return rows;
	}

	/** Full select by cron from A to A itself: the rows reach the target, the SUCCESS receipt clears msg_cache. */
	@Test
	public void fullSelectLoopsThroughTlq() throws Exception {
		TestNode.update(SRC, "insert into t1(id,name) values(1,'a'),(2,'b')");
		process("dex_full", 3, 1, "0/2 * * * * ?", TestNode.A, "[]");
		run("dex_full", "select id,name from t1 where id<=2", 2);
		// With n=1 on a "not exists" query, a row comes back only once msg_cache holds no row for
		// the propid.
		assertEquals(1, waitRows("dxp", "select 1 from dual where not exists(select 1 from msg_cache where propid=?)", 1, "dex_full").size());
		// The count column comes back as a Long, hence 2L.
		assertEquals(2L, waitRows("dxp", "select insertNum from data_monitor_log where propid=? and operationType='destsource'", 1, "dex_full").get(0)[0]);
	}

	/** A new field whose DECIMAL constant has a fraction (12.5) goes with the rows into the target. */
	@Test
	public void decimalNewField() throws Exception {
		// "if not exists" keeps a second run from failing on the existing column.
		TestNode.update(DST, "alter table t1 add column if not exists amount decimal(10,2)");
		TestNode.update(SRC, "insert into t1(id,name) values(91,'a')");
		process("dex_dec", 3, 1, "0/2 * * * * ?", TestNode.A, "[{\"col\":\"id\",\"samble\":\"=\",\"val\":\"91\"}]");
		// Cuts the closing bracket off prop_cols and appends the new entry with its own bracket,
		// so the JSON array grows to four entries.
		TestNode.update("dxp", "update tab_condition set prop_cols=concat(substr(prop_cols,1,length(prop_cols)-1),?) where tab_id='dex_dec'",
				",{\"rname\":\"amount\",\"dname\":\"amount\",\"cond\":\"true;false;false;false;true;false;12.5\",\"rtype\":\"DECIMAL\"}]");
		// decimal(10,2) holds 12.5 exactly, so the equality check can match.
		run("dex_dec", "select id from t1 where id=91 and amount=12.5", 1);
	}

	/** The BCG tables in SRC, once, as the center's BCG request makes them. */
	static synchronized void bcg() throws Exception {
		// synchronized together with this check means the tables are created only once, even when
		// several tests call bcg().
		if (TestNode.query(SRC, "show tables like 'BCG_MSG_DXP'").isEmpty()) {
			NodeManager.initBcgTable(TestNode.request("bcg", TestNode.A, "OP_CODE", "1", "DB_TYPE", "mysql5", "JDBC_DRIVER_NAME", "com.mysql.jdbc.Driver",
					"JDBC_URL", "jdbc:mysql://127.0.0.1:3306/" + SRC + "?useSSL=false", "JDBC_USER", "dxp", "JDBC_PWD", "dxp", "schemaName", SRC));
		}
	}

	/**
	 * Starts the process job on node A and waits for n rows in DST; the finally block removes the
	 * scheduled job and sets status 0 even when the assertion fails, so the job does not keep
	 * running into later tests.
	 */
	static void run(String id, String check, int n) throws Exception {
		new DBProAdapter().startProcessJob(id, TestNode.A);
		try {
			assertEquals(n, waitRows(DST, check, n).size());
		} finally {
			ScheduleJobContext.getInstance().removeJob(id);
			TestNode.update("dxp", "update res_prop set status=0 where dbid=?", id);
		}
	}

	/** Timestamp mode, scheduled once: rows inside the window go, LAST_TIME moves on, the process stops. */
	@Test
	public void timestampMode() throws Exception {
		TestNode.update(SRC, "insert into t1(id,name) values(11,'a'),(12,'b')");
		process("dex_ts", 0, 2, "1", TestNode.A, "[]");
		// Started without run(): the test waits for the process to set status 0 itself instead of
		// removing the job.
		new DBProAdapter().startProcessJob("dex_ts", TestNode.A);
		assertEquals(2, waitRows(DST, "select id from t1 where id in (11,12)", 2).size());
		// Read once without polling, since the rows have already arrived.
		assertEquals(1, TestNode.query("dxp", "select 1 from t_dip_prop_table where dbid='dex_ts' and LAST_TIME is not null").size());
		assertEquals(1, waitRows("dxp", "select 1 from res_prop where dbid='dex_ts' and status=0", 1).size());
	}

	/** Trigger mode: BCG triggers made as process start makes them record the changes; the rows go, the MsgIds are consumed. */
	@Test
	public void triggerMode() throws Exception {
		process("dex_trg", 1, 0, "2", TestNode.A, "[]");
		// The process row must exist before operaterTrigger, which is given the process id; the
		// rows are inserted only afterwards so the triggers record them.
		bcg();
		DataBasePoolFactory.getDBPool("ds_" + SRC).operaterTrigger("", "dex_trg", "");
		TestNode.update(SRC, "insert into t1(id,name) values(31,'a'),(32,'b')");
		// The update comes after the insert, so the check expects row 32 with name 'c'.
		TestNode.update(SRC, "update t1 set name='c' where id=32");
		run("dex_trg", "select id from t1 where id=31 or id=32 and name='c'", 2);
		// MsgParam1 holds the changed ids; a row comes back only once none of them is left.
		assertEquals(1, waitRows(SRC, "select 1 from dual where not exists(select 1 from BCG_MSG_DXP where MsgParam1 in ('31','32'))", 1).size());
	}

	/** triggerFlag=1 on a trigger-mode process: one full run, then triggerFlag goes back to 0. */
	@Test
	public void triggerFlagFullOnce() throws Exception {
		TestNode.update(SRC, "insert into t1(id,name) values(51,'a'),(52,'b')");
		process("dex_tf", 1, 0, "2", TestNode.A, "[]");
		// Set after process(), which always inserts triggerFlag 0.
		TestNode.update("dxp", "update res_prop set triggerFlag=1 where dbid='dex_tf'");
		run("dex_tf", "select id from t1 where id in (51,52)", 2);
		assertEquals(1, waitRows("dxp", "select 1 from res_prop where dbid='dex_tf' and triggerFlag=0", 1).size());
	}

	/** Sign chunk mode: rows with flag 0 go and get flag=SIGN_VALUE. */
	@Test
	public void signChunkMode() throws Exception {
		TestNode.update(SRC, "insert into t1(id,name) values(21,'a'),(22,'b')");
		// The filter flag = 0 picks the rows t1's default leaves unsigned.
		process("dex_sign", 2, 0, "2", TestNode.A, "[{\"col\":\"flag\",\"samble\":\"=\",\"val\":\"0\"}]");
		run("dex_sign", "select id from t1 where id in (21,22)", 2);
		// flag=1 is the SIGN_VALUE that process() configured.
		assertEquals(2, waitRows(SRC, "select id from t1 where id in (21,22) and flag=1", 2).size());
	}

	/** Publish, full select mode: the subscriber's table gets the rows with the field mapping (title → name). */
	@Test
	public void publishFull() throws Exception {
		publish("dex_pub", 4, null, 41);
	}

	/** Publish, trigger mode: BCG triggers made as the pub resource sync makes them; the changes go, the MsgIds are consumed. */
	@Test
	public void publishTrigger() throws Exception {
		publish("dex_ptr", 0, null, 81);
		// Triggers and BCG tables are made inside publish() for mode 0; no MsgId for rows 81 or 82
		// may remain.
		assertEquals(1, waitRows(SRC, "select 1 from dual where not exists(select 1 from BCG_MSG_DXP where MsgParam1 in ('81','82'))", 1).size());
	}

	/** Publish, timestamp mode: time_stamp moves on. */
	@Test
	public void publishTimestamp() throws Exception {
		publish("dex_pts", 1, null, 61);
		assertEquals(1, TestNode.query("dxp", "select 1 from pub_db_resource where pub_resource_id='dex_pts' and time_stamp is not null").size());
	}

	/** Publish, sign chunk mode: rows with flag 0 go and get flag=key_field_value. */
	@Test
	public void publishSignChunk() throws Exception {
		// sign "1" goes into key_field_value and also makes publish() add the flag = 0 relation.
		publish("dex_psg", 2, "1", 71);
		assertEquals(2, waitRows(SRC, "select id from t2 where id in (71,72) and flag=1", 2).size());
	}

	/** Publishes SRC.t2 (rows id0, id0+1) to a subscriber on node A writing DST.t1 and waits for the rows. */
	static void publish(String id, int mode, String sign, int id0) throws Exception {
		// Table and column pairs whose rows with this id are deleted before reinsertion;
		// pub_sub_field_mapp is cleared by its table mapping id because its own rows are id+"1"
		// and id+"2".
		String[][] del = { { "pub_resource", "id" }, { "pub_db_resource", "pub_resource_id" }, { "pub_db_res_table", "id" }, { "pub_sub_relation", "id" },
				{ "sub_resource", "id" }, { "sub_db_resource", "sub_resource_id" }, { "sub_db_res_table", "id" }, { "pub_sub_table_mapp", "id" },
				{ "pub_sub_field_mapp", "pub_sub_table_mapp_id" }, { "pub_db_res_relation", "pub_db_res_table_id" } };
		for (String[] d : del) {
			TestNode.update("dxp", "delete from " + d[0] + " where " + d[1] + "=?", id);
		}
		TestNode.update("dxp", "insert into pub_resource(id,status,record_state,logic_node_id,triggerFlag,isRds,mng_node_id) values(?,1,1,?,0,0,?)", id, TestNode.A, TestNode.A);
		// mode is stored as pub_mode and sign as key_field_value, which stays null when no sign is
		// given.
		TestNode.update("dxp", "insert into pub_db_resource(pub_resource_id,datasource_id,table_name,pub_mode,batchdo_size,interval_time,workMode,key_field_value,record_state) values(?,?,'t2',?,100,2,0,?,1)",
				id, "ds_" + SRC, mode, sign);
		// One Field element per column, with the IsPk, IsTime and IsSign flags filled in by
		// String.format.
		String f = "<Field><name>%s</name><typename>%s</typename><IsPk>%s</IsPk><IsTime>%s</IsTime><IsSign>%s</IsSign><IsFilePath>0</IsFilePath><isCustomField>0</isCustomField></Field>";
		// Marks id as key, flag as sign and ts as time column of t2.
		TestNode.update("dxp", "insert into pub_db_res_table(id,pub_resource_id,table_name,pub_struct,triggerMode,record_state) values(?,?,'t2',?,'IUD',1)", id, id,
				"<Table>" + String.format(f, "id", "INT", 1, 0, 0) + String.format(f, "title", "VARCHAR", 0, 0, 0) + String.format(f, "flag", "INT", 0, 0, 1)
						+ String.format(f, "ts", "TIMESTAMP", 0, 1, 0) + "</Table>");
		// The relation flag = 0 is written only when a sign value is given.
		if (sign != null) {
			TestNode.update("dxp", "insert into pub_db_res_relation(id,pub_db_res_table_id,RelConPart1,RelConPart2,operator,record_state) values(?,?,'flag','0','=',1)", id, id);
		}
		TestNode.update("dxp", "insert into pub_sub_relation(id,pub_id,sub_id,record_state) values(?,?,?,1)", id, id, id);
		// The subscriber also runs on node A and writes DST.t1.
		TestNode.update("dxp", "insert into sub_resource(id,status,record_state,logic_node_id,sub_server_id) values(?,1,1,?,?)", id, TestNode.A, TestNode.SERVER_A);
		TestNode.update("dxp", "insert into sub_db_resource(sub_resource_id,datasource_id,table_name,record_state) values(?,?,'t1',1)", id, "ds_" + DST);
		TestNode.update("dxp", "insert into sub_db_res_table(id,sub_resource_id,table_name,record_state) values(?,?,'t1',1)", id, id);
		TestNode.update("dxp", "insert into pub_sub_table_mapp(id,pub_db_res_table_id,sub_db_res_table_id,record_state) values(?,?,?,1)", id, id, id);
		// Only id → id and title → name are mapped; flag and ts are not carried.
		TestNode.update("dxp", "insert into pub_sub_field_mapp(id,pub_sub_table_mapp_id,pub_field,sub_field,sub_field_type,record_state) values(?,?,'id','id','INT',1),(?,?,'title','name','VARCHAR',1)",
				id + "1", id, id + "2", id);
		// Only mode 0 needs the BCG tables and triggers; operaterTrigger gets the pub id as its
		// third argument here.
		if (mode == 0) {
			bcg();
			DataBasePoolFactory.getDBPool("ds_" + SRC).operaterTrigger("", "", id);
		}
		// Inserted after the triggers exist, so mode 0 records these rows.
		TestNode.update(SRC, "insert into t2(id,title) values(?,'x'),(?,'y')", id0, id0 + 1);
		PubJobUtils.startPubprocess(id, TestNode.A);
		try {
			// "name is not null" requires the title → name mapping to have been applied.
			assertEquals(2, waitRows(DST, "select id from t1 where id in (?,?) and name is not null", 2, id0, id0 + 1).size());
		} finally {
			// Stops the flow and sets status 0 even when the rows never arrive.
			PubJobUtils.stopPubprocess(id);
			TestNode.update("dxp", "update pub_resource set status=0 where id=?", id);
		}
	}
}
