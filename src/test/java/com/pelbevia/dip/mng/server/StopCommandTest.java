package com.pelbevia.dip.mng.server;

import static org.junit.Assert.assertFalse;

import com.pelbevia.testnode.TestNode;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StopCommandTest {

	/** "MngAgent stop", run from a node's directory, makes that node's JVM stop. */
	@Test
	public void stopCommandEndsTheNode() throws Exception {
		Process node = TestNode.launchB();
		try {
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), MngAgent.class.getName(), "stop");
			pb.directory(new File(TestNode.ROOT, "target/nodes/B"));
			pb.redirectErrorStream(true);
			pb.redirectOutput(new File(TestNode.ROOT, "target/nodes/B/stop.log"));
			pb.start().waitFor(60, TimeUnit.SECONDS);
			node.waitFor(30, TimeUnit.SECONDS);
			assertFalse("node B still runs", node.isAlive());
		} finally {
			node.destroyForcibly();
		}
	}

	/** A plain kill runs the agent's shutdown hook, which stops the node without hanging the JVM. */
	@Test
	public void killEndsTheNode() throws Exception {
		Process node = TestNode.launchB();
		try {
			node.destroy();
			node.waitFor(30, TimeUnit.SECONDS);
			assertFalse("node B hangs in its shutdown hook", node.isAlive());
		} finally {
			node.destroyForcibly();
		}
	}
}
