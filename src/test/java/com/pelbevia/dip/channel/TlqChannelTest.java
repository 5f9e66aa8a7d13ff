package com.pelbevia.dip.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbevia.dip.channel.beans.TLQMsgInfo;
import com.pelbevia.dip.channel.spi.TLQSender;
import com.pelbevia.dip.mng.manager.tlq72.TLQ72Manager;
import com.pelbevia.testnode.TestNode;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class TlqChannelTest {

	/** A file message that TLQSender puts on a queue of the node's broker stays there, and the TLQ admin query reports it. */
	@Test
	public void sentMessageShowsInQueueDepth() throws Exception {
		TestNode.start();
		File f = File.createTempFile("tlq", ".dat");
		Files.write(f.toPath(), "row".getBytes());
		TLQMsgInfo msg = new TLQMsgInfo("127.0.0.1", TestNode.PORTS_A[0], "qcu1", "lq_t3", "", '0');
		msg.setFileName(f.getPath());
		msg.getExtProp().put("flowId", "t3");
		TLQSender sender = new TLQSender();
		sender.configure(null);
		sender.sendMsg(msg);
		try {
			String queues = (String) TLQ72Manager.queryAllQueues().getResposneContent();
			assertTrue(queues, queues.contains("\"name\":\"lq_t3\",\"type\":\"LQ\",\"msgNum\":10000,\"currentNum\":1"));
		} finally {
			FileUtils.deleteDirectory(new File(TestNode.tlqRoot(), TestNode.PORTS_A[0] + "/queue/lq_t3"));
		}
	}

	/** With the shipped conf/, an idle node's receivers keep waiting on their empty queues and record no failure. */
	@Test
	public void idleReceiveQueueRecordsNoFailure() throws Exception {
		TestNode.start();
		Thread.sleep(15000);
		assertEquals(0, TestNode.query("dxp", "select 1 from system_monitor_data where monitor_context like '%TlqErrno:[2603]%'").size());
	}
}
