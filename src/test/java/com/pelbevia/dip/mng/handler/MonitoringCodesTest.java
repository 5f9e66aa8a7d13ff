/*
 * Checks that node A's handlers for upward monitoring codes and monitoring config act on requests
 * sent either over NIO, as a child node sends them, or over JMX, as the center sends them. Each
 * test then checks one of three places: a row in the dxp database, an element put into the
 * syscache cache, or the monitor config held by PlatformJobContext. A listener registered once
 * before the tests copies every syscache put into a shared list, and cached() polls that list. All
 * tests use the same started node and database, and each test keys its rows by its own mca- ids.
 */
package com.pelbevia.dip.mng.handler;

import static com.pelbevia.testnode.TestNode.A;
import static com.pelbevia.testnode.TestNode.B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.client.NIOContext;
import com.pelbevia.dip.mng.moni.PlatformJobContext;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.testnode.TestNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListenerAdapter;

import org.junit.BeforeClass;
import org.junit.Test;

/** Upward monitoring codes and monitoring config, sent as other nodes (NIO) or the center (JMX) send them. */
public class MonitoringCodesTest {
	/**
	 * Filled by the syscache listener and never cleared, so cached() can also match elements put
	 * by earlier tests. A copy-on-write list lets the cache's notification thread add elements
	 * while a test thread iterates.
	 */
	private static final List<CacheElement> cached = new CopyOnWriteArrayList<CacheElement>();

	@BeforeClass
	public static void up() throws Exception {
		// The node is started before the listener is registered on its syscache cache.
		TestNode.start();
		CacheManager.getInstance().getCache("syscache").getCacheEventNotificationService().registerListener(new CacheEventListenerAdapter() {
			@Override
			public void notifyElementPut(Ehcache cache, Element e) {
				// Casts each put value to CacheElement, which assumes every value stored in
				// syscache has that type.
				cached.add((CacheElement) e.getObjectValue());
			}
		});
	}

	/** Sends over NIO to node A, as a child node's NIOClient does. */
	private static ControlResponse nio(ControlRequest req, String from, String mng, boolean oneTx) throws Exception {
		// The handler reads these sender fields. Several tests pass null for the sending node and
		// the managing node.
		req.setFromNode(from);
		req.setDataMngNodeId(mng);
		// Only sysHeartOverNio asks for a single transaction.
		req.setOnlyUseOneTranscation(oneTx);
		// Index 2 of PORTS_A is A's NIO port; jmx() uses index 1 for A's JMX port.
		return NIOContext.getInstance().getNIOClient("127.0.0.1", TestNode.PORTS_A[2]).control(req);
	}

	private static ControlResponse jmx(String code, Object... props) throws Exception {
		// The request is addressed to A and, on the next line, marked as coming from B.
		ControlRequest req = TestNode.request(code, A, props);
		req.setFromNode(B);
		return TestNode.jmx(TestNode.PORTS_A[1], req);
	}

	private static Object one(String sql, Object... args) throws Exception {
		List<Object[]> rows = TestNode.query("dxp", sql, args);
		// Returns the first column of the first row, or null when no row matches. Callers assert
		// null to show that a row was removed.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/** Waits for the element of the type that the test caused: its value, or a FileMsg's name, equals value (any, if null). */
	private static boolean cached(String type, String value) throws Exception {
		// Polls up to 50 times with a 100 ms sleep between tries, so it gives up after about 5
		// seconds and returns false.
		for (int i = 0; i < 50; i++) {
			for (CacheElement ce : cached) {
				// A FileMsg is matched by its name, which lets the filetran check compare against
				// "mca.txt".
				Object v = ce.getValue() instanceof FileMsg ? ((FileMsg) ce.getValue()).getName() : ce.getValue();
				// A null value matches any element of the given type.
				if (type.equals(ce.getType()) && (value == null || value.equals(v))) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}

	private static void ok(ControlResponse r) {
		// Response code 0 means success. The response content is used as the failure message so
		// that a failed call shows the handler's answer.
		assertEquals(String.valueOf(r.getResposneContent()), 0, r.getResponseCode());
	}

	@Test
	public void sysHeartOverNio() throws Exception {
		// A full sys_heart payload from mca-hb, managed by A and sent as one transaction. A
		// success answers "response 200 ok" and stores versionSelf in node_version.
		ControlResponse r = nio(TestNode.request("sys_heart", A, "nodeId", "mca-hb", "serverId", "mca-hb-s", "objectconfId", "c1",
				"objectId", "o1", "nodeName", "hb", "mngNodeId", A, "versionSelf", "3.1.2.0", "versionHeart", "[]", "versionPath", "/tmp/mca"),
				"mca-hb", A, true);
		ok(r);
		assertEquals("response 200 ok", r.getResposneContent());
		assertEquals("3.1.2.0", one("select version_self from node_version where node_id=?", "mca-hb"));
	}

	@Test
	public void versionHeartOverNio() throws Exception {
		// The same kind of version report as sys_heart, but with no managing node and without the
		// single-transaction flag.
		ok(nio(TestNode.request("version_heart", A, "nodeId", "mca-vh", "nodeName", "vh", "versionSelf", "3.1.1.0",
				"versionPath", "/tmp/mca", "versionHeart", "[]"), "mca-vh", null, false));
		assertEquals("3.1.1.0", one("select version_self from node_version where node_id=?", "mca-vh"));
	}

	@Test
	public void syncHisoOverNio() throws Exception {
		// The same state JSON is sent twice: first with opType insert, then with opType delete.
		String state = "{\"logic_node_id\":\"mca-hiso\",\"object_id\":\"o1\",\"alert_type\":\"fault\",\"alert_content\":\"down\",\"state\":1}";
		ok(nio(TestNode.request("bus_sync_hiso", null, "hisMsg", state, "opType", "insert"), null, null, false));
		assertEquals("down", one("select alert_content from moni_object_state where logic_node_id=? and object_id='o1'", "mca-hiso"));
		ok(nio(TestNode.request("bus_sync_hiso", null, "hisMsg", state, "opType", "delete"), null, null, false));
		// Gives the delete 500 ms to take effect before the row is expected to be gone.
		Thread.sleep(500);
		assertNull(one("select id from moni_object_state where logic_node_id=?", "mca-hiso"));
	}

	@Test
	public void sysErrorLogOverNio() throws Exception {
		// The error-log JSON names A as both the managing node and the target.
		String smd = "{\"nodeId\":\"mca-sel\",\"source\":\"src\",\"errorMsg\":\"Fault\",\"moniObjectId\":\"o1\",\"monitorType\":\"t\",\"mngNodeId\":\"" + A
				+ "\",\"to\":\"" + A + "\"}";
		ok(nio(TestNode.request("bus_sys_error_log", A, "errorMsg", smd), B, A, false));
		assertEquals("Fault", one("select error_msg from system_monitor_data where node_id=?", "mca-sel"));
	}

	@Test
	public void monitorLogReportOverNio() throws Exception {
		// Only the content is checked here, not the response code. Each list is expected to end up
		// as a row flagged as sent: sendFlag 1 for the database log and send_flag 1 for the file
		// log.
		ControlResponse r = nio(TestNode.request("monitor_log_report_flag", A, "mngNodeId", A,
				"dbLogList", "[{\"dbid\":\"mca-dml\",\"propId\":\"p1\",\"insertNum\":3}]",
				"fileLogList", "[{\"dbid\":\"mca-fml\",\"propId\":\"p1\",\"msgId\":7,\"fileRealName\":\"f.txt\"}]"), B, A, false);
		assertEquals("response 200 ok", r.getResposneContent());
		assertEquals(1, ((Number) one("select sendFlag from data_monitor_log where dbid='mca-dml' and insertNum=3")).intValue());
		assertEquals("f.txt", one("select file_name from run_moni_file_log where dbid='mca-fml' and send_flag=1"));
	}

	@Test
	public void runMoniLogOverJmx() throws Exception {
		// Two lists in one request. Each should land in its own table, run_moni_log and
		// run_moni_file_log.
		ok(jmx("bus_runmoniLog", "rmlogList", "[{\"dbId\":\"mca-rml\",\"propId\":\"mca-rml-p\",\"queryBatchTime\":5,\"type\":1,\"selectNum\":9}]",
				"rmFileLogList", "[{\"dbid\":\"mca-rmfl\",\"msgId\":8,\"nodeId\":\"mca-rmfl-n\",\"file_name\":\"g.txt\"}]"));
		assertEquals(9, ((Number) one("select selectnum from run_moni_log where propid='mca-rml-p' and querybatchtime=5")).intValue());
		assertEquals("g.txt", one("select file_name from run_moni_file_log where dbid='mca-rmfl'"));
	}

	@Test
	public void errorDataInfoOverNio() throws Exception {
		// The error detail names B as its node, and the request is sent from B with no managing
		// node.
		String info = "{\"nodeId\":\"" + B + "\",\"propId\":\"mca-edd-p\",\"pkInfo\":\"pk\",\"opType\":\"I\",\"errorMsg\":\"dup\",\"mngNodeId\":\"" + A + "\"}";
		ok(nio(TestNode.request("bus_error_data_info", A, "errorMsg", info), B, null, false));
		assertEquals("dup", one("select errormsg from error_data_detail where propid='mca-edd-p'"));
	}

	@Test
	public void cachedCodes() throws Exception {
		// Each of these three codes is checked only through the syscache element it puts (types
		// syslog, plhand and filetran), not through a table.
		ok(jmx("bus_syncLog", "logs", "mca log line"));
		assertTrue(cached("syslog", "mca log line"));
		ok(nio(TestNode.request("bus_sync_proxy_server_log", null, "plogMsg", "{}"), null, null, false));
		assertTrue(cached("plhand", null));
		ok(jmx("filetran", "fmsg", "{\"name\":\"mca.txt\",\"destNodeId\":\"mca-none\"}"));
		assertTrue(cached("filetran", "mca.txt"));
	}

	@Test
	public void subHistoryOverNio() throws Exception {
		// Seeds subHistory=1 so that the reset to 0 by bus_sucess_SubHistory is visible.
		TestNode.update("dxp", "insert into sub_resource(id,subHistory) values('mca-sub',1)");
		ok(nio(TestNode.request("bus_sucess_SubHistory", A, "subId", "mca-sub"), B, A, false));
		assertEquals(0, ((Number) one("select subHistory from sub_resource where id='mca-sub'")).intValue());
		assertTrue(cached("sucessSubHistory", "mca-sub"));
	}

	@Test
	public void propStateOverJmx() throws Exception {
		// A res_prop row and a pub_resource row, both with triggerFlag 1. The exchangeType of each
		// request picks which table is updated.
		TestNode.update("dxp", "insert into res_prop(dbid,status,triggerFlag) values('mca-prop',1,1)");
		TestNode.update("dxp", "insert into pub_resource(id,triggerFlag) values('mca-pub',1)");
		ok(jmx("upPropState", "propId", "mca-prop", "exchangeType", "prop"));
		ok(jmx("upPropState", "propId", "mca-pub", "exchangeType", "pub"));
		// With no exchangeType, the answer for the res_prop id is "update:1".
		assertEquals("update:1", jmx("upPropState", "propId", "mca-prop").getResposneContent());
		// concat reads both columns in one value: "0,0" means status and triggerFlag were both
		// cleared.
		assertEquals("0,0", one("select concat(status,',',triggerFlag) from res_prop where dbid='mca-prop'"));
		assertEquals(0, ((Number) one("select triggerFlag from pub_resource where id='mca-pub'")).intValue());
	}

	@Test
	public void moniConfOverJmx() throws Exception {
		// One conf row for A that runs SysMemoryMonitor every 23 hours.
		String conf = "[{\"id\":\"mca-moni\",\"logic_node_id\":\"" + A + "\",\"object_id\":\"o1\",\"moni_name\":\"mca\","
				+ "\"moni_class\":\"com.pelbevia.dip.mng.moni.task.SysMemoryMonitor\",\"interval_time\":23,\"interval_unit\":\"hour\",\"active\":1}]";
		ok(jmx("bus_sync_moniconf", "destNodeId", A, "opType", "insert", "moniconfMsg", conf));
		assertEquals(1, ((Number) one("select active from moni_object_conf where id='mca-moni'")).intValue());
		assertNotNull(PlatformJobContext.getInstance().getMoniObjectConfById("mca-moni"));
		// A delete with the same conf keeps the row but sets active to 0, and drops the conf from
		// PlatformJobContext.
		ok(jmx("bus_sync_moniconf", "destNodeId", A, "opType", "delete", "moniconfMsg", conf));
		assertEquals(0, ((Number) one("select active from moni_object_conf where id='mca-moni'")).intValue());
		assertNull(PlatformJobContext.getInstance().getMoniObjectConfById("mca-moni"));
	}

	@Test
	public void alarmConfOverJmx() throws Exception {
		String conf = "{\"id\":\"mca-alarm\",\"name\":\"mail\",\"logicNodeId\":\"" + A + "\",\"intervalTime\":5,\"active\":1}";
		// Unlike the monitor conf, deleting an alarm conf removes the row entirely, as the final
		// check shows.
		ok(jmx("bus_sync_alarm_conf", "opType", "insert", "alarmMsg", conf));
		assertEquals("mail", one("select name from alarm_conf where id='mca-alarm'"));
		ok(jmx("bus_sync_alarm_conf", "opType", "delete", "alarmMsg", conf));
		assertTrue(TestNode.query("dxp", "select id from alarm_conf where id='mca-alarm'").isEmpty());
	}
}
