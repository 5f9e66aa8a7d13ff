/*
 * Drives flow management codes on node A over JMX, reusing send, dbmsg and one from
 * BusinessDbCodesTest. It checks the resulting triggers in biz_fc, status columns and rows in the
 * dxp database, and whether a job is scheduled. Setup creates the BCG tables and four business
 * tables, and registers the MariaDB biz_fc as datasource fc-ds-my. task writes the rows a trigger
 * or CDC flow needs, and each test then sends enable, disable and undeploy in that order,
 * asserting after each step.
 */
package com.pelbevia.dip.mng.handler;

import static com.pelbevia.dip.mng.handler.BusinessDbCodesTest.dbmsg;
import static com.pelbevia.dip.mng.handler.BusinessDbCodesTest.one;
import static com.pelbevia.dip.mng.handler.BusinessDbCodesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.schedule.ScheduleJobContext;
import com.pelbevia.dip.util.PlatFormAES;
import com.pelbevia.testnode.TestNode;

import org.junit.BeforeClass;
import org.junit.Test;

/** Flow management codes over JMX: task_0003, prop_0003 (with the CDC codes), pub_0001, sub_0001, rdsPub_0001, bus_sub_history_data. */
public class FlowCodesTest {
	/**
	 * DS is the datasource id that setup inserts and that every flow refers to as its business
	 * source.
	 */
	static final String A = TestNode.A, DS = "fc-ds-my";

	@BeforeClass
	public static void up() throws Exception {
		TestNode.start();
		BusinessDbCodesTest.bizDbs();
		// The BCG tables must be created before any flow is enabled; asserting code 0 makes setup
		// fail fast if they are not.
		assertEquals(0, send("bus_op_bcg", "destNodeId", A, "dbmsg", dbmsg(false), "OP_CODE", "1").getResponseCode());
		for (String t : new String[] { "fc_src", "fc_cdc", "fc_pub", "fc_und" }) {
			TestNode.update("biz_fc", "create table if not exists " + t + " (id int primary key, name varchar(20))");
		}
		// Deleting first lets setup rerun without a duplicate-key error on the datasource row.
		sys("delete from datasource where id=?", DS);
		sys("insert into datasource(id,db_type,driver,url,db_user,db_pwd,schema_name,valid_conn_sql,min_pool_size,max_pool_size,record_state) values(?,'mysql5','com.mysql.jdbc.Driver',?,'dxp',?,'biz_fc','select 1',1,2,1)",
				DS, BusinessDbCodesTest.MY_URL, PlatFormAES.getEncryptResultStr("dxp"));
	}

	static void sys(String sql, Object... args) throws Exception {
		TestNode.update("dxp", sql, args);
	}

	/**
	 * Returns the first column of the first row from the dxp database, or null when nothing
	 * matches.
	 */
	static Object val(String sql, Object... args) throws Exception {
		java.util.List<Object[]> rows = TestNode.query("dxp", sql, args);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/**
	 * Counts the triggers defined on one table of biz_fc through information_schema, using a
	 * separate JDBC connection.
	 */
	static int triggers(String table) throws Exception {
		return ((Number) one(false, "select count(*) from information_schema.triggers where trigger_schema='biz_fc' and event_object_table='" + table + "'")).intValue();
	}

	/**
	 * Asks the ScheduleJobContext singleton whether a schedule exists for the given id.
	 */
	static boolean scheduled(String id) {
		return ScheduleJobContext.getInstance().hasScheduleInCurrentThread(id);
	}

	/**
	 * Writes one flow: a res_task row with enable 0, a res_prop row with trigger mode 'I,U,D', a
	 * table row with id propId-t, a condition keyed by that same id, and a destination on node B
	 * with id taskId-d. cdc may be null for a trigger flow.
	 */
	static void task(String taskId, String propId, String table, int exchangeType, String cdc) throws Exception {
		sys("insert into res_task(taskId,resNodeId,enable,resDatasource,workType,forverTime,exchangeType,record_state,dataType) values(?,?,0,?,0,'3600',?,1,0)", taskId, A, DS, exchangeType);
		sys("insert into res_prop(dbid,taskId,resName,dataType,status,record_state,currentNodeId,triggerMode,propType,triggerFlag,fetchOp,cdcServerParams) values(?,?,?,0,0,1,?,'I,U,D',0,0,100,?)", propId, taskId, table, A, cdc);
		sys("insert into t_dip_prop_table(dbid,PROP_ID,TABLE_NAME,PK_COL_NAMES,PK_COL_TYPES,record_state) values(?,?,?,'id','int',1)", propId + "-t", propId, table);
		sys("insert into tab_condition(tab_id,prop_cause,prop_cols,record_state) values(?,'[]','[{\"rname\":\"id\",\"rtype\":\"int\",\"dname\":\"id\"}]',1)", propId + "-t");
		sys("insert into t_dip_prop_destnode(dbid,TASK_ID,DEST_NODE_ID,STATUS,record_state) values(?,?,?,0,1)", taskId + "-d", taskId, TestNode.B);
	}

	/** task_0003: enable installs the triggers and schedules the flow's job, disable stops it, unDeployState removes the rows; prop_0003 delTrigger drops the triggers. */
	@Test
	public void taskEnableDisableUndeploy() throws Exception {
		task("fc-task", "fc-prop", "fc_src", 1, null);
		// Shared key/value pairs; concat appends the opType pair for each call.
		Object[] base = { "taskId", "fc-task", "businSource", DS, "exchangeType", 1, "dataType", 0 };
		ControlResponse r = TestNode.jmx(TestNode.PORTS_A[1], TestNode.request("task_0003", A, concat(base, "opType", "enable")));
		assertEquals(String.valueOf(r.getResposneContent()), 0, r.getResponseCode());
		// Three triggers, one for each of I, U and D in the prop's trigger mode.
		assertEquals(3, triggers("fc_src"));
		assertEquals(1, ((Number) val("select enable from res_task where taskId='fc-task'")).intValue());
		assertEquals(1, ((Number) val("select status from res_prop where dbid='fc-prop'")).intValue());
		assertTrue(scheduled("fc-prop"));
		r = TestNode.jmx(TestNode.PORTS_A[1], TestNode.request("task_0003", A, concat(base, "opType", "disable")));
		assertEquals(0, r.getResponseCode());
		assertFalse(scheduled("fc-prop"));
		assertEquals(0, ((Number) val("select status from res_prop where dbid='fc-prop'")).intValue());
		// propMsg is a JSON array of prop ids.
		r = send("prop_0003", "opType", "delTrigger", "dataType", 0, "exchangeType", 1, "businSource", DS, "propMsg", "[\"fc-prop\"]");
		assertEquals(0, r.getResponseCode());
		assertEquals(0, triggers("fc_src"));
		r = TestNode.jmx(TestNode.PORTS_A[1], TestNode.request("task_0003", A, concat(base, "opType", "unDeployState")));
		assertEquals(0, r.getResponseCode());
		// union all yields one row per leftover row in either table, so a size of 0 means both are
		// gone.
		assertEquals(0, TestNode.query("dxp", "select 1 from res_task where taskId='fc-task' union all select 1 from t_dip_prop_destnode where task_id='fc-task'").size());
	}

	/** prop_0003 unDeployState of a trigger flow drops the flow's triggers before its rows go. */
	@Test
	public void propUndeployDropsTriggers() throws Exception {
		task("fc-task4", "fc-prop4", "fc_und", 1, null);
		// The task is marked enabled directly in the table, since only the prop-level code is sent
		// in this test.
		sys("update res_task set enable=1 where taskId='fc-task4'");
		Object[] base = { "dataType", 0, "exchangeType", 1, "businSource", DS, "propMsg", "[\"fc-prop4\"]" };
		ControlResponse r = send("prop_0003", concat(base, "opType", "enable"));
		assertEquals(String.valueOf(r.getResposneContent()), 0, r.getResponseCode());
		assertEquals(3, triggers("fc_und"));
		assertEquals(0, send("prop_0003", concat(base, "opType", "disable")).getResponseCode());
		assertEquals(0, send("prop_0003", concat(base, "opType", "unDeployState")).getResponseCode());
		// unDeployState alone removes the triggers here; no delTrigger call comes before it.
		assertEquals(0, triggers("fc_und"));
		assertEquals(0, TestNode.query("dxp", "select 1 from res_prop where dbid='fc-prop4'").size());
		sys("delete from res_task where taskId='fc-task4'");
	}

	/** prop_0003 with CDC: enable subscribes in the CDC service and schedules the job; cdc_load_extract_names lists the extract, cdc_unSub_name removes it; disable stops, unDeployState removes the rows. */
	@Test
	public void propCdcEnableDisableUndeploy() throws Exception {
		// Connection and subscription settings for the CDC service; exchangeType 4 selects the CDC
		// flow in task and in base.
		String cdc = "{\"cdcSubName\":\"fcsub\",\"cdcIP\":\"127.0.0.1\",\"cdcPort\":\"3306\",\"cdcUser\":\"dxp\",\"cdcPWD\":\"dxp\",\"cdcExtractName\":\"fcext\",\"cdcBatchNum\":10}";
		task("fc-task2", "fc-prop2", "fc_cdc", 4, cdc);
		sys("update res_task set enable=1 where taskId='fc-task2'");
		Object[] base = { "dataType", 0, "exchangeType", 4, "businSource", DS, "propMsg", "[\"fc-prop2\"]" };
		ControlResponse r = send("prop_0003", concat(base, "opType", "enable"));
		assertEquals(String.valueOf(r.getResposneContent()), 0, r.getResponseCode());
		assertEquals(1, ((Number) val("select status from res_prop where dbid='fc-prop2'")).intValue());
		assertTrue(scheduled("fc-prop2"));
		r = send("cdc_load_extract_names", "dbmsg", "{\"hostName\":\"127.0.0.1\",\"monitor_port\":\"9001\",\"monitor_user\":\"dxp\",\"monitor_pwd\":\"" + PlatFormAES.getEncryptResultStr("dxp") + "\"}");
		// The extract name listed is the cdcExtractName given in the flow's parameters.
		assertEquals("fcext", r.getResposneContent());
		r = send("cdc_unSub_name", "dbmsg", "{\"hostName\":\"127.0.0.1\",\"cdcPort\":\"3306\",\"cdcUser\":\"dxp\",\"cdcPWD\":\"" + PlatFormAES.getEncryptResultStr("dxp") + "\",\"subName\":\"fcsub\",\"extractName\":\"fcext\"}");
		assertEquals(Boolean.TRUE, r.getResposneContent());
		r = send("prop_0003", concat(base, "opType", "disable"));
		assertEquals(0, r.getResponseCode());
		assertFalse(scheduled("fc-prop2"));
		r = send("prop_0003", concat(base, "opType", "unDeployState"));
		assertEquals(0, r.getResponseCode());
		// The prop, its table row and its condition (id fc-prop2-t) must all be removed.
		assertEquals(0, TestNode.query("dxp", "select 1 from res_prop where dbid='fc-prop2' union all select 1 from t_dip_prop_table where prop_id='fc-prop2' union all select 1 from tab_condition where tab_id='fc-prop2-t'").size());
		sys("delete from res_task where taskId='fc-task2'");
	}

	/**
	 * Table structure in XML: id is an int primary key (IsPk 1), and name is a varchar that is not
	 * a key.
	 */
	static final String PUB_STRUCT = "<Table><Field><name>id</name><typename>int</typename><IsPk>1</IsPk></Field><Field><name>name</name><typename>varchar</typename><IsPk>0</IsPk></Field></Table>";

	/** pub_0001: enable installs the triggers and schedules the publish job, disable stops it, deleteTrigger drops the triggers, unDeploy removes the rows. */
	@Test
	public void pubEnableDisableUndeploy() throws Exception {
		// The publication starts with status 0; enable must raise it to 1.
		sys("insert into pub_resource(id,logic_node_id,status,record_state,isRds,triggerFlag) values('fc-pub',?,0,1,0,0)", A);
		sys("insert into pub_db_resource(pub_resource_id,pub_mode,datasource_id,table_name,interval_time,workMode,record_state) values('fc-pub',0,?,'fc_pub',3600,0,1)", DS);
		sys("insert into pub_db_res_table(id,pub_resource_id,table_name,pub_struct,triggerMode,record_state) values('fc-pubt','fc-pub','fc_pub',?,'I,U,D',1)", PUB_STRUCT);
		Object[] base = { "destNodeId", A, "pubResId", "fc-pub", "pubModel", 0, "dataSourceId", DS, "tableName", "fc_pub" };
		ControlResponse r = send("pub_0001", concat(base, "opType", "enable"));
		assertEquals(String.valueOf(r.getResposneContent()), 0, r.getResponseCode());
		assertEquals(3, triggers("fc_pub"));
		assertEquals(1, ((Number) val("select status from pub_resource where id='fc-pub'")).intValue());
		assertTrue(scheduled("fc-pub"));
		assertEquals(0, send("pub_0001", concat(base, "opType", "disable")).getResponseCode());
		assertFalse(scheduled("fc-pub"));
		assertEquals(0, ((Number) val("select status from pub_resource where id='fc-pub'")).intValue());
		assertEquals(0, send("pub_0001", concat(base, "opType", "deleteTrigger")).getResponseCode());
		assertEquals(0, triggers("fc_pub"));
		assertEquals(0, send("pub_0001", concat(base, "opType", "unDeploy")).getResponseCode());
		// The publication and both of its child tables must be emptied of fc-pub rows.
		assertEquals(0, TestNode.query("dxp", "select 1 from pub_resource where id='fc-pub' union all select 1 from pub_db_resource where pub_resource_id='fc-pub' union all select 1 from pub_db_res_table where pub_resource_id='fc-pub'").size());
	}

	/** sub_0001 unDeploy removes the subscription and its tables, mappings and relation rows. */
	@Test
	public void subUndeploy() throws Exception {
		// A full subscription chain: resource, database resource, table, relation, table mapping
		// and field mapping. The relation points at a pub id, 'fc-nopub', that has no row.
		sys("insert into sub_resource(id,status,record_state,logic_node_id) values('fc-sub',1,1,?)", A);
		sys("insert into sub_db_resource(sub_resource_id,datasource_id,table_name,record_state) values('fc-sub',?,'fc_src',1)", DS);
		sys("insert into sub_db_res_table(id,sub_resource_id,record_state) values('fc-subt','fc-sub',1)");
		sys("insert into pub_sub_relation(id,pub_id,sub_id,record_state) values('fc-rel','fc-nopub','fc-sub',1)");
		sys("insert into pub_sub_table_mapp(id,sub_db_res_table_id) values('fc-map','fc-subt')");
		sys("insert into pub_sub_field_mapp(id,pub_sub_table_mapp_id,pub_field,sub_field) values('fc-fm','fc-map','id','id')");
		assertEquals(0, send("sub_0001", "opType", "unDeploy", "destNodeId", A, "subId", "fc-sub").getResponseCode());
		assertEquals(0, TestNode.query("dxp", "select 1 from sub_resource where id='fc-sub' union all select 1 from sub_db_resource where sub_resource_id='fc-sub' union all select 1 from sub_db_res_table where id='fc-subt'"
				+ " union all select 1 from pub_sub_relation where id='fc-rel' union all select 1 from pub_sub_table_mapp where id='fc-map' union all select 1 from pub_sub_field_mapp where pub_sub_table_mapp_id='fc-map'").size());
	}

	/** rdsPub_0001: enable schedules the cascade publish job, disable stops it. */
	@Test
	public void rdsPubEnableDisable() throws Exception {
		// A cascade publication with one folder resource.
		sys("insert into rds_source_pub(id,node_id,dxp_cascade,status,record_state) values('fc-rds',?,1,0,1)", A);
		sys("insert into rds_folder(id,pub_id,cata_id) values('fc-rdsf','fc-rds','fc-cata')");
		assertEquals(0, send("rdsPub_0001", "opType", "enable", "destNodeId", A, "rdsPubResId", "fc-rds").getResponseCode());
		assertEquals(1, ((Number) val("select status from rds_source_pub where id='fc-rds'")).intValue());
		assertTrue(scheduled("fc-rds"));
		assertEquals(0, send("rdsPub_0001", "opType", "disable", "destNodeId", A, "rdsPubResId", "fc-rds").getResponseCode());
		assertFalse(scheduled("fc-rds"));
		assertEquals(0, ((Number) val("select status from rds_source_pub where id='fc-rds'")).intValue());
		// Removes the publication so the next run can insert it again.
		sys("delete from rds_source_pub where id='fc-rds'");
	}

	/** bus_sub_history_data exports the whole published table to one subscriber: a data package is cached and subHistory ends at 0. */
	@Test
	public void subHistoryData() throws Exception {
		// replace into keeps reruns from failing on the existing key 1.
		TestNode.update("biz_fc", "replace into fc_pub values(1,'a')");
		sys("insert into pub_resource(id,logic_node_id,status,record_state,isRds,triggerFlag) values('fc-hpub',?,0,1,0,0)", A);
		sys("insert into pub_db_resource(pub_resource_id,pub_mode,datasource_id,table_name,interval_time,workMode,batchdo_size,record_state) values('fc-hpub',0,?,'fc_pub',3600,0,100,1)", DS);
		sys("insert into pub_db_res_table(id,pub_resource_id,table_name,pub_struct,triggerMode,record_state) values('fc-hpubt','fc-hpub','fc_pub',?,'I,U,D',1)", PUB_STRUCT);
		// subHistory starts at 1; the export is expected to set it back to 0 when done.
		sys("insert into sub_resource(id,status,record_state,logic_node_id,subHistory) values('fc-hsub',1,1,?,1)", TestNode.B);
		sys("insert into sub_db_resource(sub_resource_id,datasource_id,table_name,record_state) values('fc-hsub','ds-b','fc_dst',1)");
		sys("insert into sub_db_res_table(id,sub_resource_id,record_state) values('fc-hsubt','fc-hsub',1)");
		sys("insert into pub_sub_relation(id,pub_id,sub_id,record_state) values('fc-hrel','fc-hpub','fc-hsub',1)");
		sys("insert into pub_sub_table_mapp(id,sub_db_res_table_id) values('fc-hmap','fc-hsubt')");
		// Both fields are mapped one to one with their types, matching the columns in PUB_STRUCT.
		sys("insert into pub_sub_field_mapp(id,pub_sub_table_mapp_id,pub_field,sub_field,sub_field_type) values('fc-hf1','fc-hmap','id','id','int'),('fc-hf2','fc-hmap','name','name','varchar')");
		assertEquals(0, send("bus_sub_history_data", "pubId", "fc-hpub", "subId", "fc-hsub").getResponseCode());
		// The task runs on its own thread: the package is cached before subHistory goes back to 0.
		Object sub = null;
		// Polls up to 100 times at 100 ms until a cached message exists and subHistory is 0. sub
		// keeps the last value read, so a timeout shows up in the assertion that follows.
		for (int i = 0; i < 100 && ((sub = val("select sub_id from msg_cache where propid='fc-hpub'")) == null
				|| ((Number) val("select subHistory from sub_resource where id='fc-hsub'")).intValue() != 0); i++) {
			Thread.sleep(100);
		}
		assertEquals("fc-hsub", sub);
		assertEquals(0, ((Number) val("select subHistory from sub_resource where id='fc-hsub'")).intValue());
		// Removes the cached message and its head row so the next run starts clean.
		sys("delete from msg_cache where propid='fc-hpub'");
		sys("delete from msg_head where propid='fc-hpub'");
	}

	/**
	 * Appends b to a copy of a. For example, the 8-element base plus "opType","enable" gives 10
	 * elements that still alternate key and value.
	 */
	public static Object[] concat(Object[] a, Object... b) {
		Object[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
