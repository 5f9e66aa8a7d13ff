/*
 * Sends query and node-identity control codes over JMX to node A, as the center does, and checks
 * the answers. Most answers are JSON strings, which the tests check by substring or regex; a few
 * are maps. Tests that change shared state restore it in finally: syncPfp restores the contents of
 * platform.properties, and updateLocalNodeConf removes the local_node_conf row it added.
 */
package com.pelbevia.dip.mng.handler;

import static com.pelbevia.testnode.TestNode.A;
import static com.pelbevia.testnode.TestNode.B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.testnode.TestNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Query and node-identity control codes sent over JMX to node A as the center sends them. */
public class QueryCodesTest {

	@BeforeClass
	public static void up() throws Exception {
		TestNode.start();
	}

	/**
	 * Every request is addressed to A, and unlike MonitoringCodesTest no sending node is set.
	 */
	private static ControlResponse jmx(String code, Object... props) throws Exception {
		return TestNode.jmx(TestNode.PORTS_A[1], TestNode.request(code, A, props));
	}

	@Test
	public void nodeMonitor() throws Exception {
		// replace into keeps this setup repeatable whether or not the mngCode row already exists.
		TestNode.update("dxp", "replace into local_node_conf(conf_name,conf_value) values('mngCode',?)", A);
		ControlResponse r = jmx("nodeMonitor");
		assertTrue(((String) r.getResposneContent()).contains("\"mngCode\":\"" + A + "\""));
	}

	@Test
	public void querySysinfo() throws Exception {
		ControlResponse r = jmx("bus_query_sysinfo");
		assertEquals(0, r.getResponseCode());
		assertTrue(((String) r.getResposneContent()).contains("\"memInfo\":{\"max\""));
		assertFalse(((String) r.getResposneContent()).contains("remark"));
	}

	@Test
	public void queryTlqinfo() throws Exception {
		// A queue directory under the TLQ root for A's TLQ port; the handler is expected to list
		// it by name with type LQ.
		File q = new File(TestNode.tlqRoot(), TestNode.PORTS_A[0] + "/queue/lq7b");
		q.mkdirs();
		ControlResponse r = jmx("bus_query_tlqinfo", "destNodeId", A, "tlqCode", "3004");
		// The directory is removed before the assertions, so a failed assertion does not leave it
		// behind.
		q.delete();
		assertEquals(0, r.getResponseCode());
		assertTrue(((String) r.getResposneContent()).contains("\"name\":\"lq7b\",\"type\":\"LQ\""));
	}

	@Test
	public void processMonitor() throws Exception {
		// flowIds is a JSON array of "prop;sub" ids. The answer is an object keyed by that same
		// string, and its value carries the subId.
		ControlResponse r = jmx("processMonitor", "flowIds", "[\"p7b;s7b\"]");
		assertTrue(((String) r.getResposneContent()).matches("\\{\"p7b;s7b\":.*\"subId\":\"s7b\".*"));
	}

	@Test
	public void loadRunmoni() throws Exception {
		// The seeded row matches the propId, queryBatchTime and subId sent in rm, so sendNum 5
		// must come back.
		TestNode.update("dxp", "insert into run_moni_log(dbid,propid,queryBatchTime,subId,sendNum) values('rm7b','p7b',77,'s7b',5)");
		ControlResponse r = jmx("bus_load_Runmoni", "destNodeId", A, "rm", "{\"propId\":\"p7b\",\"queryBatchTime\":77,\"subId\":\"s7b\"}");
		assertTrue(((String) r.getResposneContent()).contains("\"sendNum\":5"));
	}

	@Test
	public void dataSourceState() throws Exception {
		// For a data source that exists, the code is 1 and the content is a map with a "1" key.
		ControlResponse r = jmx("queryDataSourceState", "destNodeId", A, "dataSourceId", "mysql_platform");
		assertEquals(1, r.getResponseCode());
		assertTrue(((Map<?, ?>) r.getResposneContent()).containsKey("1"));
	}

	@Test
	public void license() throws Exception {
		Map<?, ?> m = (Map<?, ?>) jmx("license").getResposneContent();
		assertEquals(0, ((Map<?, ?>) m.get("DXP")).get("num"));
		assertTrue(((Map<?, ?>) m.get("TLQ")).isEmpty());
	}

	@Test
	public void loadRouterPath() throws Exception {
		// The route path from A to B comes back as a JSON array holding one "A,B" string.
		ControlResponse r = jmx("load_router_path", "fromNodeId", A, "destNodeId", B, "channelId", "TLQ");
		assertEquals("[\"" + A + "," + B + "\"]", r.getResposneContent());
	}

	@Test
	public void linkTest() throws Exception {
		ControlResponse r = jmx("link_test", "destNodeId", A);
		assertEquals(0, r.getResponseCode());
		// The content must contain the server id followed directly by the handler's text for a
		// successful connection.
		assertTrue(((String) r.getResposneContent()).contains(TestNode.SERVER_A + ":连接成功"));
	}

	@Test
	public void syncPfp() throws Exception {
		File f = new File(TestNode.ROOT, "conf/platform.properties");
		// The file's bytes are saved so that finally can restore them. Its modification time is
		// not restored.
		byte[] saved = Files.readAllBytes(f.toPath());
		try {
			// Setting the modification time to 0 lets the later lastModified() > 0 check show that
			// the handler rewrote the file.
			f.setLastModified(0);
			// Removing localCode first means that finding A there afterwards proves the handler
			// wrote it.
			TestNode.update("dxp", "delete from local_node_conf where conf_name='localCode'");
			// A user row whose mng_node_id the handler is expected to set to newmngNodeId.
			TestNode.update("dxp", "insert into user(id) values('u7b')");
			ControlResponse r = jmx("bus_sync_pfp", "newnodeId", A, "newmngNodeId", A, "serverId", TestNode.SERVER_A, "admin", "u7b");
			assertEquals(0, r.getResponseCode());
			assertEquals(A, TestNode.query("dxp", "select conf_value from local_node_conf where conf_name='localCode'").get(0)[0]);
			assertEquals(A, TestNode.query("dxp", "select mng_node_id from user where id='u7b'").get(0)[0]);
			assertTrue(f.lastModified() > 0);
		} finally {
			Files.write(f.toPath(), saved);
		}
	}

	@Test
	public void updateLocalNodeConf() throws Exception {
		String k = "sublevel_resource_visual", sel = "select conf_value from local_node_conf where conf_name=?";
		// had records whether the key existed before the test, so finally deletes the row only if
		// this test inserted it.
		boolean had = !TestNode.query("dxp", sel, k).isEmpty();
		if (!had) {
			TestNode.update("dxp", "insert into local_node_conf values(?,'x1')", k);
		}
		try {
			assertEquals(1, jmx("update_local_node_conf", "centerId", "c7b", "action", "add", "key", k).getResponseCode());
			// Prepending a comma makes endsWith(",c7b") hold both when c7b is the whole value and
			// when it was added after other ids.
			assertTrue(("," + TestNode.query("dxp", sel, k).get(0)[0]).endsWith(",c7b"));
			jmx("update_local_node_conf", "centerId", "c7b", "action", "remove", "key", k);
			assertFalse(((String) TestNode.query("dxp", sel, k).get(0)[0]).contains("c7b"));
		} finally {
			if (!had) {
				TestNode.update("dxp", "delete from local_node_conf where conf_name=?", k);
			}
		}
	}

	/** Failure answers and the destination-only rule. */
	@Test
	public void faults() throws Exception {
		// An unknown code answers -1.
		assertEquals(-1, jmx("no_such_code_7b").getResponseCode());
		// A request to A whose destination is B is answered by A with "response 200 ok" instead of
		// the data-source state.
		assertEquals("response 200 ok", jmx("queryDataSourceState", "destNodeId", B, "dataSourceId", "mysql_platform").getResposneContent());
		assertEquals(-1, jmx("queryDataSourceState", "destNodeId", A, "dataSourceId", "no_ds_7b").getResponseCode());
		// Asking A to regain base data for A itself answers -1.
		assertEquals(-1, jmx("bus_regain_base_data", "destNodeId", A, "serverId", TestNode.SERVER_A).getResponseCode());
	}
}
