/*
 * Integration tests that send configuration control codes to a running test node over JMX and
 * check their effects in its dxp database and exported files. The class setup starts the node and
 * seeds rows whose ids start with cc-, and several tests depend on them: task cc-t1, and publish
 * resource cc-p1 with relation cc-r1. send posts a request to node A. lastExport and read find an
 * export's files through the newest export_record row. Some tests launch node B, and node C, as
 * separate processes and poll import_record until the asynchronous file push has settled.
 */
package com.pelbevia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbevia.config.model.ExpPubResource;
import com.pelbevia.config.model.ExpResTask;
import com.pelbevia.config.model.ExpSubResource;
import com.pelbevia.config.util.ExportUtil;
import com.pelbevia.config.util.SerializeUtils;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.schedule.RoutedExchangeTest;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.testnode.TestNode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** expConfig_007, export_in, imp_rollBack, import_path, sync_transfer sent over JMX as the center sends them. */
public class ConfigCodesTest {
	/**
	 * Node A's id: the target of most requests and the subdirectory holding exported XML files.
	 */
	static final String A = TestNode.A;

	@BeforeClass
	public static void up() throws Exception {
		TestNode.start();
		// Deleting first clears rows left by an aborted earlier run, which would otherwise collide
		// with the inserts.
		TestNode.update("dxp", "delete from res_task where taskId like 'cc-%'");
		TestNode.update("dxp", "delete from pub_resource where id like 'cc-%'");
		TestNode.update("dxp", "delete from sub_resource where id like 'cc-%'");
		TestNode.update("dxp", "delete from pub_db_res_relation where id like 'cc-%'");
		// Seed task cc-t1 on node A; exports with taskIds cc-t1 must include it in res_task.xml.
		TestNode.update("dxp", "insert into res_task(taskId,taskName,resNodeId,record_state,deploy_state) values('cc-t1','cc task',?,1,0)", A);
		TestNode.update("dxp", "insert into pub_resource(id,name,logic_node_id,remark,life_time,audit_type,is_check,pub_scope_type,triggerFlag) values('cc-p1','cc pub',?,'old',0,0,0,0,0)", A);
		// Relation cc-r1 points at cc-p1, so a transfer export of pubIds cc-p1 must also write it.
		TestNode.update("dxp", "insert into pub_db_res_relation(id,pub_db_resource_id) values('cc-r1','cc-p1')");
	}

	@AfterClass
	public static void down() throws Exception {
		// Each entry is a table and its id column, completed by the like clause; e.g. "delete from
		// res_task where taskId like 'cc-%'".
		for (String t : new String[] { "res_task where taskId", "pub_resource where id", "sub_resource where id", "pub_db_res_relation where id" }) {
			TestNode.update("dxp", "delete from " + t + " like 'cc-%'");
		}
	}

	/**
	 * props are alternating key and value pairs, as in send("import_path", "targetId", A); the
	 * request goes to the second port in PORTS_A.
	 */
	static ControlResponse send(String code, Object... props) throws Exception {
		ControlRequest req = TestNode.request(code, null, props);
		return TestNode.jmx(TestNode.PORTS_A[1], req);
	}

	static String lastExport(String type, String configType) throws Exception {
		// Returns "exportUrl|id" for the newest export of that type and config type, so callers
		// split on | to get the directory or the record id. It fails on get(0) if no such export
		// exists.
		List<Object[]> rows = TestNode.query("dxp", "select exportUrl,id from export_record where type=? and configType=? order by exportTime desc limit 1", type, configType);
		return rows.get(0)[0] + "|" + rows.get(0)[1];
	}

	static String read(String dir, String table) throws Exception {
		// Uses only the part before |, then A/table.xml; e.g. "…/exp/x|r1" with "logic_node" reads
		// …/exp/x/<A>/logic_node.xml.
		return new String(Files.readAllBytes(new File(dir.split("\\|")[0], A + "/" + table + ".xml").toPath()), "UTF-8");
	}

	@Test
	public void exportAllAreaNodeTransfer() throws Exception {
		ControlResponse r = send("expConfig_007", "exportType", "all", "configType", "basis");
		// expConfig_007 answers 0 on success; the response content is shown as the message when it
		// does not.
		assertEquals(r.getResposneContent().toString(), 0, r.getResponseCode());
		String url = lastExport("all", "basis");
		// The export must lie under TestNode.ROOT/exp, and its path must end in a cutin directory
		// just before the |.
		assertTrue(url, url.startsWith(new File(TestNode.ROOT, "exp").getPath()) && url.contains("cutin|"));
		assertTrue(read(url, "logic_node").contains(A));
		assertEquals(0, send("expConfig_007", "exportType", "area", "ids", "0", "configType", "basis").getResponseCode());
		// The replace puts /0 before the |, so the file is read from the subdirectory for area id
		// 0.
		assertTrue(read(lastExport("area", "basis").replace("|", "/0|"), "server").contains(TestNode.SERVER_A));
		// Transfer export limited to task cc-t1 and publish cc-p1; empty strings select no
		// databases, properties or subscriptions.
		assertEquals(0, send("expConfig_007", "exportType", "node", "ids", A, "configType", "transfer", "dbIds", "", "taskIds", "cc-t1",
				"propIds", "", "pubIds", "cc-p1", "subIds", "").getResponseCode());
		url = lastExport("node", "transfer");
		assertTrue(read(url, "res_task").contains("cc-t1"));
		assertTrue(read(url, "pub_db_res_relation").contains("cc-r1"));
		// An exchange export without id lists must still include the seed task.
		assertEquals(0, send("expConfig_007", "exportType", "node", "ids", A, "configType", "exchange").getResponseCode());
		assertTrue(read(lastExport("node", "exchange"), "res_task").contains("cc-t1"));
	}

	@Test
	public void importPath() throws Exception {
		ControlResponse r = send("import_path", "targetId", A);
		// import_path answers 1, with the import file store path plus a trailing separator as
		// content.
		assertEquals(1, r.getResponseCode());
		assertEquals(ExportUtil.getImpFileStore() + File.separator, r.getResposneContent());
	}

	/**
	 * Builds the table-name-to-rows map that export_in imports: four empty tables plus res_task
	 * with one task for node A. It is serialized to <import store>/<id>.dat.
	 */
	static Map<String, List<Object>> dat(String id, String taskId) throws Exception {
		Map<String, List<Object>> m = new LinkedHashMap<String, List<Object>>();
		for (String t : new String[] { "pub_resource", "sub_resource", "sub_db_resource", "sub_db_res_table" }) {
			m.put(t, new ArrayList<Object>());
		}
		ExpResTask t = new ExpResTask();
		t.setTaskid(taskId);
		t.setResnodeid(A);
		m.put("res_task", new ArrayList<Object>(Arrays.asList(t)));
		// Creates the store so serialization also works on a fresh directory.
		new File(ExportUtil.getImpFileStore()).mkdirs();
		SerializeUtils.serializePerson(m, ExportUtil.getImpFileStore() + File.separator + id + ".dat");
		return m;
	}

	/** The node side of export_in imports the .dat file; imp_rollBack deletes its rows again. */
	@Test
	public void exportInOnNodeThenRollBack() throws Exception {
		dat("cc-in", "cc-t2");
		// fileSize sent with the request is the written file's real length.
		long size = new File(ExportUtil.getImpFileStore(), "cc-in.dat").length();
		ControlResponse r = send("export_in", "sourceId", TestNode.B, "targetId", A, "destId", A, "configType", "exchange", "fileId", "cc-in",
				"orgId", "o1", "fileSize", size);
		// The node side of export_in answers 2, and the task row cc-t2 then exists.
		assertEquals(2, r.getResponseCode());
		assertEquals(1, TestNode.query("dxp", "select 1 from res_task where taskId='cc-t2'").size());
		// imp_rollBack works from an import_record row; one in filePush state is made here, and
		// the rollback must turn it into center_rollback_success.
		TestNode.update("dxp", "insert into import_record(id,status) values('cc-in','filePush')");
		r = send("imp_rollBack", "id", "cc-in", "targetNodeId", A, "configType", "exchange");
		assertEquals(1, r.getResponseCode());
		assertEquals(0, TestNode.query("dxp", "select 1 from res_task where taskId='cc-t2'").size());
		assertEquals("center_rollback_success", TestNode.query("dxp", "select status from import_record where id='cc-in'").get(0)[0]);
	}

	/** The center side imports the exported node config for node B, sends the .dat file and, B not answering, rolls back. */
	@Test
	public void exportInOnCenter() throws Exception {
		assertEquals(0, send("expConfig_007", "exportType", "node", "ids", A, "configType", "exchange").getResponseCode());
		// The part after | is the export_record id, passed on as recordId.
		String rec = lastExport("node", "exchange").split("\\|")[1];
		ControlResponse r = send("export_in", "sourceId", A, "targetId", TestNode.B, "targetName", "node b", "destId", TestNode.B, "recordId", rec,
				"userId", "u1", "loginUserId", "u1", "orgId", "o1", "orgName", "org", "configType", "exchange", "fileId", "cc-c1");
		// Answer 1: the .dat file is in the import store, and B has a task copy with "_org"
		// appended to its name, "cc task_org".
		assertEquals(String.valueOf(r.getResposneContent()), 1, r.getResponseCode());
		assertTrue(new File(ExportUtil.getImpFileStore(), "cc-c1.dat").isFile());
		assertEquals(1, TestNode.query("dxp", "select 1 from res_task where taskName='cc task_org' and resNodeId=?", TestNode.B).size());
		String status = null;
		// B is not running, so the rollback comes asynchronously; this polls up to 100 × 100 ms,
		// about 10 s.
		for (int i = 0; i < 100 && !"center_rollback_success".equals(status); i++) {
			Thread.sleep(100);
			status = (String) TestNode.query("dxp", "select status from import_record where id='cc-c1'").get(0)[0];
		}
		assertEquals("center_rollback_success", status);
		assertEquals(0, TestNode.query("dxp", "select 1 from res_task where taskName='cc task_org' and resNodeId=?", TestNode.B).size());
	}

	/** A node copy of the service config points the copied service subscription at the copied publish service. */
	@Test
	public void exportInOnCenterRemapsServiceSubscription() throws Exception {
		// Seed publish service cc-rp and subscription cc-rs referring to it; the node copy must
		// create a new pair.
		TestNode.update("dxp", "insert into rds_pub_service(id,server_id,accept_org_id,org_id,user_id) values('cc-rp','cc-sv','o0','o0','u0')");
		TestNode.update("dxp", "insert into rds_sub_service(id,pub_id,sub_ser_id,org_id,user_id) values('cc-rs','cc-rp','cc-sv','o0','u0')");
		try {
			assertEquals(0, send("expConfig_007", "exportType", "node", "ids", A, "configType", "resource").getResponseCode());
			String rec = lastExport("node", "resource").split("\\|")[1];
			ControlResponse r = send("export_in", "sourceId", A, "targetId", TestNode.B, "targetName", "node b", "destId", TestNode.B, "recordId", rec,
					"userId", "u1", "loginUserId", "u1", "orgId", "o1", "orgName", "org", "configType", "resource", "fileId", "cc-c2");
			assertEquals(String.valueOf(r.getResposneContent()), 1, r.getResponseCode());
			// Exactly one subscription other than cc-rs joins a publish service other than cc-rp,
			// so the copied subscription refers to the copied publish service.
			assertEquals(1, TestNode.query("dxp", "select 1 from rds_sub_service s join rds_pub_service p on p.id=s.pub_id where s.id<>'cc-rs' and p.id<>'cc-rp'").size());
		} finally {
			TestNode.update("dxp", "delete from rds_sub_service where id='cc-rs'");
			TestNode.update("dxp", "delete from rds_pub_service where id='cc-rp'");
		}
	}

	@Test
	public void syncTransferInsertsSubs() throws Exception {
		ExpPubResource pub = new ExpPubResource();
		pub.setId("cc-p1");
		pub.setRemark("new");
		ExpSubResource sub = new ExpSubResource();
		sub.setId("cc-s1");
		sub.setLogic_node_id(A);
		sub.setPub_resource_id("cc-p1");
		// JSON body of sync_transfer: newPubs updates the existing cc-p1 (remark "old" becomes
		// "new") and subs inserts cc-s1.
		Map<String, Object> vo = new LinkedHashMap<String, Object>();
		vo.put("nodeId", A);
		vo.put("newPubs", Arrays.asList(pub));
		vo.put("subs", Arrays.asList(sub));
		ControlResponse r = send("sync_transfer", "nodeId", A, "syncType", "insert", "vo", new com.google.gson.Gson().toJson(vo));
		assertEquals(String.valueOf(r.getResposneContent()), 0, r.getResponseCode());
		assertEquals("new", TestNode.query("dxp", "select remark from pub_resource where id='cc-p1'").get(0)[0]);
		assertEquals(1, TestNode.query("dxp", "select 1 from sub_resource where id='cc-s1'").size());
	}

	/** Across nodes: B, in its own JVM, takes the .dat file sent by the center and imports it; the center's CheckFileSend polls B. */
	@Test
	public void exportInAcrossNodes() throws Exception {
		Process b = TestNode.launchB();
		// The timestamp keeps the file id unique.
		String id = "cc-x" + System.currentTimeMillis(); // B keeps its files between runs
		try {
			assertEquals(0, send("expConfig_007", "exportType", "node", "ids", A, "configType", "exchange").getResponseCode());
			String rec = lastExport("node", "exchange").split("\\|")[1];
			ControlResponse r = send("export_in", "sourceId", A, "targetId", TestNode.B, "targetName", "node b", "destId", TestNode.B, "recordId", rec,
					"userId", "u1", "loginUserId", "u1", "orgId", "o1", "orgName", "org", "configType", "exchange", "fileId", id);
			assertEquals(1, r.getResponseCode());
			String status = null;
			// The body only sleeps; the condition re-reads the status each pass and stops once it
			// leaves filePush, or after 150 tries, about 15 s.
			for (int i = 0; i < 150 && "filePush".equals(status = (String) TestNode.query("dxp", "select status from import_record where id=?", id).get(0)[0]); i++) {
				Thread.sleep(100);
			}
			assertEquals("node_receive_handle_suc", status);
			// dxp_b is B's database; the imported task must have arrived there.
			assertEquals(1, TestNode.query("dxp_b", "select 1 from res_task where taskName='cc task_org'").size());
			send("imp_rollBack", "id", id, "targetNodeId", A, "configType", "exchange"); // drops the center's copies again
		} finally {
			// destroy plus waitFor ends B before the next test starts a node on the same ports.
			b.destroy();
			b.waitFor();
		}
	}

	/** A transfer import for B whose subscription is managed by C: once B has taken the file, the center syncs the subscription to C (sync_transfer, routed through B). */
	@Test
	public void transferImportSyncsSubscriptionsToTheirNode() throws Exception {
		String c = RoutedExchangeTest.C, scope = "[{areaId:'d9',areaName:'dom'}]";
		String[] topo = RoutedExchangeTest.topology();
		// pub_scope_type 1 with a scope list naming area d9.
		String pub = "insert into pub_resource(id,name,logic_node_id,remark,pub_scope_type,pub_scope) values('cc-p2','cc pub2','" + A + "','old',1,\"" + scope + "\")";
		// C is launched with the topology statements plus this publish insert, so its database has
		// the same routes and publish resource.
		String[] cSql = Arrays.copyOf(topo, topo.length + 1);
		cSql[topo.length] = pub;
		Process b = null, pc = null;
		String id = "cc-s" + System.currentTimeMillis();
		try {
			for (String s : topo) {
				TestNode.update("dxp", s);
			}
			// Rebuilds A's route tree after the topology rows are in, so A can route to C through
			// B.
			RouteTreeConext.getInstance().initRouteTree();
			TestNode.update("dxp", pub);
			TestNode.update("dxp", "insert into sub_resource(id,name,logic_node_id,mng_node_id,pub_resource_id) values('cc-s2','cc sub2',?,?,'cc-p2')", c, c);
			// Exchange path A, B, C: the subscription is managed by C, which is reached through B.
			TestNode.update("dxp", "insert into pub_sub_relation(id,pub_id,sub_id,exchange_path) values('cc-ps2','cc-p2','cc-s2',?)", A + "," + TestNode.B + "," + c);
			b = TestNode.launchB(topo);
			pc = TestNode.launch(c, RoutedExchangeTest.SERVER_C, RoutedExchangeTest.PORTS_C, "dxp_c", 40030, cSql);
			assertEquals(0, send("expConfig_007", "exportType", "node", "ids", A, "configType", "transfer", "dbIds", "", "taskIds", "cc-t1",
					"propIds", "", "pubIds", "cc-p2", "subIds", "cc-s2").getResponseCode());
			String rec = lastExport("node", "transfer").split("\\|")[1];
			ControlResponse r = send("export_in", "sourceId", A, "targetId", TestNode.B, "targetName", "node b", "destId", TestNode.B, "recordId", rec,
					"userId", "u1", "loginUserId", "u1", "orgId", "o1", "orgName", "org", "configType", "transfer", "isMatch", 0, "fileId", id);
			assertEquals(String.valueOf(r.getResposneContent()), 1, r.getResponseCode());
			String status = null;
			// Same polling as in exportInAcrossNodes, but allowing 300 tries, about 30 s, for the
			// extra hop to C.
			for (int i = 0; i < 300 && "filePush".equals(status = (String) TestNode.query("dxp", "select status from import_record where id=?", id).get(0)[0]); i++) {
				Thread.sleep(100);
			}
			assertEquals("node_receive_handle_suc", status);
			// C's database holds a subscription copy named like "cc sub2…" and managed by C, and
			// the next check requires its relation there too.
			assertEquals(1, TestNode.query("dxp_c", "select 1 from sub_resource where name like 'cc sub2%' and mng_node_id=?", c).size());
			assertEquals(1, TestNode.query("dxp_c", "select 1 from pub_sub_relation p join sub_resource s on s.id=p.sub_id where s.name like 'cc sub2%'").size());
			send("imp_rollBack", "id", id, "targetNodeId", A, "configType", "transfer", "isMatch", 0); // drops the center's copies again
			// the center's undo of a sync_transfer insert (syncType delete, same vo) leaves none of the seven tables' rows, so the insert can come again
			String vo = "{nodeId:'" + c + "',subs:[{id:'cc-s3',name:'cc sub3',logic_node_id:'" + c + "',mng_node_id:'" + c + "',pub_resource_id:'cc-p2'}],"
					+ "subDbs:[{sub_resource_id:'cc-s3'}],subDbTables:[{id:'cc-t3',sub_resource_id:'cc-s3'}],pubSubRelations:[{id:'cc-ps3',pub_id:'cc-p2',sub_id:'cc-s3'}],"
					+ "subDbResRelations:[{id:'cc-r3',sub_db_res_table_id:'cc-t3'}],pubSubTableMaps:[{id:'cc-m3',sub_db_res_table_id:'cc-t3'}],pubSubFieldMaps:[{id:'cc-f3',pub_sub_table_mapp_id:'cc-m3'}]}";
			// Counts rows across the seven tables whose id (sub_resource_id for sub_db_resource)
			// matches cc-%3; the vo gives each table one row, so an insert yields 7.
			String rows = "select count(*) from (select id from sub_resource union all select sub_resource_id from sub_db_resource union all select id from sub_db_res_table union all select id from pub_sub_relation"
					+ " union all select id from sub_db_res_relation union all select id from pub_sub_table_mapp union all select id from pub_sub_field_mapp) t where id like 'cc-%3'";
			// Insert, delete, insert must give 7, 0 and 7 rows; the second insert succeeds only if
			// the delete left nothing behind.
			for (String type : new String[] { "insert", "delete", "insert" }) {
				ControlRequest req = TestNode.request("sync_transfer", null, "nodeId", c, "syncType", type, "vo", vo);
				// Sent straight to C's JMX port, not through node A.
				assertEquals(type, 0, TestNode.jmx(RoutedExchangeTest.PORTS_C[1], req).getResponseCode());
				assertEquals(type, type.equals("insert") ? 7L : 0L, ((Number) TestNode.query("dxp_c", rows).get(0)[0]).longValue());
			}
		} finally {
			// Either process can still be null if setup failed before it was launched.
			for (Process p : new Process[] { b, pc }) {
				if (p != null) {
					p.destroy();
					p.waitFor();
				}
			}
			RoutedExchangeTest.dropTopology();
		}
	}
}
