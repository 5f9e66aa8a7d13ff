package com.pelbevia.dip.mng.moni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbevia.dip.mng.moni.task.HeatBeatMonitor;
import com.pelbevia.dip.mng.moni.task.VersionBeatMonitor;
import com.pelbevia.testnode.TestNode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ChildHeartbeatTest {

	/** Child B's HeatBeatMonitor (NODE_STATE config) and VersionBeatMonitor send sys_heart / version_heart to parent A, which records B's versions. */
	@Test
	public void childSendsHeartbeatToParent() throws Exception {
		TestNode.start();
		TestNode.update("dxp", "delete from node_version where node_id=?", TestNode.B);
		File zip = new File(TestNode.ROOT, "target/nodes/version/9.9.9.9/9.9.9.9.zip");
		zip.getParentFile().mkdirs();
		Files.write(zip.toPath(), new byte[] { 1 });
		Process b = TestNode.launchB("insert into moni_object(id,moni_class,record_state) values('NODE_STATE','" + HeatBeatMonitor.class.getName() + "',1)",
				"insert into moni_object_conf(id,logic_node_id,object_id,moni_name,interval_time,interval_unit,active) values('j12chb','"
						+ TestNode.B + "','NODE_STATE','j12chb',1,'Minute',1)",
				"insert into moni_object(id,moni_class,record_state) values('j12cvb','" + VersionBeatMonitor.class.getName() + "',1)",
				"insert into moni_object_conf(id,logic_node_id,object_id,moni_name,interval_time,interval_unit,active) values('j12cvb','"
						+ TestNode.B + "','j12cvb','j12cvb',1,'Minute',1)");
		try {
			List<Object[]> rows = null;
			for (int i = 0; i < 90 && (rows == null || rows.isEmpty()); i++) {
				Thread.sleep(1000);
				rows = TestNode.query("dxp", "select version_self,version_ready from node_version where node_id=?", TestNode.B);
			}
			assertEquals(1, rows.size());
			assertEquals("3.1.2.0", rows.get(0)[0]);
			assertTrue((String) rows.get(0)[1], ((String) rows.get(0)[1]).contains("9.9.9.9"));
		} finally {
			b.destroyForcibly();
			zip.delete();
			zip.getParentFile().delete();
		}
	}
}
