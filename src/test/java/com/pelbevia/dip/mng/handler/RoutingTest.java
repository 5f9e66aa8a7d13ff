package com.pelbevia.dip.mng.handler;

import static com.pelbevia.testnode.TestNode.A;
import static com.pelbevia.testnode.TestNode.B;
import static com.pelbevia.testnode.TestNode.SERVER_B;
import static org.junit.Assert.assertEquals;

import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.testnode.TestNode;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Requests the center sends to node A for its child node B, which runs in its own JVM. */
public class RoutingTest {
	private static Process b;

	@BeforeClass
	public static void up() throws Exception {
		TestNode.start();
		b = TestNode.launchB();
	}

	@AfterClass
	public static void down() {
		if (b != null) {
			b.destroyForcibly(); // SIGTERM hangs: B's shutdown hook calls System.exit
		}
	}

	/** A request addressed to B goes down the route tree and B answers it. */
	@Test
	public void childAnswers() throws Exception {
		ControlResponse r = TestNode.jmx(TestNode.PORTS_A[1], TestNode.request("localNode_find", B, "serverId", SERVER_B));
		assertEquals(B, ((Map<?, ?>) r.getResposneContent()).get("localNodeId"));
	}

	/** bus_regain_base_data: A sends B's base data over AUTO_SYNC and B stores it. */
	@Test
	public void regainBaseData() throws Exception {
		TestNode.update("dxp", "insert into moni_object_conf(id,logic_node_id,object_id,moni_name,active) values('mc7b',?,'o7b','m7b',0)", B);
		ControlResponse r = TestNode.jmx(TestNode.PORTS_A[1], TestNode.request("bus_regain_base_data", A, "destNodeId", B, "serverId", SERVER_B));
		assertEquals("success", r.getResposneContent());
		assertEquals(1, TestNode.query("dxp_b", "select 1 from moni_object_conf where id='mc7b'").size());
	}
}
