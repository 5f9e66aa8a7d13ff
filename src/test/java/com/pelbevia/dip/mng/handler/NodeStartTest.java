package com.pelbevia.dip.mng.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.client.JMXMPContext;
import com.pelbevia.testnode.TestNode;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class NodeStartTest {

	@BeforeClass
	public static void up() throws Exception {
		TestNode.start();
	}

	/** A control request sent over JMX, as the center sends it, gets the handler's answer. */
	@Test
	public void localNodeFindOverJmx() throws Exception {
		ControlResponse resp = TestNode.jmx(TestNode.PORTS_A[1], TestNode.request("localNode_find", TestNode.A));
		Map<?, ?> map = (Map<?, ?>) resp.getResposneContent();
		assertEquals(TestNode.A, map.get("localNodeId"));
		assertEquals(TestNode.A, map.get("mngNodeId"));
	}

	/** The JMX server lets in only the configured user and password. */
	@Test
	public void jmxRefusesWrongPassword() throws Exception {
		try {
			JMXMPContext.getNodeAgentClient("127.0.0.1", TestNode.PORTS_A[1], "admin", "wrong").close();
			fail("connected with a wrong password");
		} catch (Exception expected) {
		}
	}
}
