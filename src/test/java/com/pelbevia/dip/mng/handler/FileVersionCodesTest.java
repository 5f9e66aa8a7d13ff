/*
 * Sends file, version and proxy control codes to node A over JMX and checks the responses along
 * with their effects on disk and in the dxp database. Setup writes a.txt and b.xml under
 * target/ccfiles/in, so a folder check filtered by .txt has exactly one match. The version test
 * points VersionFactory.versionNodePath at a temporary tree holding a zip and restores the
 * previous path in a finally block.
 */
package com.pelbevia.dip.mng.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.testnode.TestNode;
import com.pelbevia.verison.VersionFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** fileCheck_007, fileSub_007, version_find, version_001, bus_sync_proxy_server sent over JMX as the center does. */
public class FileVersionCodesTest {
	static final File DIR = new File(TestNode.ROOT, "target/ccfiles");

	@BeforeClass
	public static void up() throws Exception {
		TestNode.start();
		new File(DIR, "in").mkdirs();
		Files.write(new File(DIR, "in/a.txt").toPath(), "abc".getBytes());
		Files.write(new File(DIR, "in/b.xml").toPath(), "x".getBytes());
	}

	static ControlResponse send(String code, Object... props) throws Exception {
		return TestNode.jmx(TestNode.PORTS_A[1], TestNode.request(code, TestNode.A, props));
	}

	@Test
	public void fileCheck() throws Exception {
		// With the filter .txt, the folder holds a.txt and b.xml, so only "[a.txt]" is returned;
		// success here is code 1.
		ControlResponse r = send("fileCheck_007", "restNodeId", TestNode.A, "path", new File(DIR, "in").getPath(), "fileType", ".txt", "optType", "folderCheck");
		assertEquals(1, r.getResponseCode());
		assertEquals("[a.txt]", r.getResposneContent().toString());
		assertEquals(1, send("fileCheck_007", "restNodeId", TestNode.A, "path", new File(DIR, "in/a.txt").getPath(), "optType", "fileCheck").getResponseCode());
		// A path that does not exist answers -1.
		assertEquals(-1, send("fileCheck_007", "restNodeId", TestNode.A, "path", new File(DIR, "none").getPath(), "optType", "fileCheck").getResponseCode());
	}

	@Test
	public void fileSubSendsFileToDest() throws Exception {
		TDipPropDestnode dest = new TDipPropDestnode();
		dest.setDestNodeId(TestNode.B);
		ControlResponse r = send("fileSub_007", "restNodeId", TestNode.A, "dest", dest, "dbid", "cc-filesub", "resName",
				new File(DIR, "in/a.txt").getPath(), "destName", "/tmp/cc", "updateUser", "u");
		assertEquals(0, r.getResponseCode());
		// The content pairs the destination node with 0, giving "<B>:0".
		assertEquals(TestNode.B + ":0", r.getResposneContent());
		List<Object[]> rows = TestNode.query("dxp", "select dest_node_id from msg_cache where propid='cc-filesub'");
		assertEquals(TestNode.B, rows.get(0)[0]);
	}

	@Test
	public void versionFindAndUpdate() throws Exception {
		// versionNodePath is a static field, so it is saved here and restored in finally to keep
		// later tests unaffected.
		String old = VersionFactory.versionNodePath;
		File vdir = new File(DIR, "version/v9");
		vdir.mkdirs();
		new File(DIR, "Node-Agent/lib").mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(vdir, "9.9.9.zip")))) {
			z.putNextEntry(new ZipEntry("bin/run.sh"));
			z.write("echo".getBytes());
		}
		VersionFactory.versionNodePath = new File(DIR, "version").getPath();
		try {
			ControlResponse r = send("version_find");
			assertEquals(0, r.getResponseCode());
			assertTrue(r.getResposneContent().toString(), r.getResposneContent().toString().contains("\"version\":\"9.9.9\""));
			r = send("version_001", "version", "9.9.9");
			assertEquals(0, r.getResponseCode());
			assertTrue(new File(vdir, "9.9.9/bin/run.sh").isFile());
		} finally {
			VersionFactory.versionNodePath = old;
		}
	}

	@Test
	public void proxyServerRegistered() throws Exception {
		String msg = "{\"dbId\":\"cc-proxy\",\"realServerName\":\"ccws\",\"realUri\":\"http://127.0.0.1:1/ws?wsdl\",\"serverType\":\"cxf\",\"nodeId\":\""
				+ TestNode.A + "\"}";
		ControlResponse r = send("bus_sync_proxy_server", "proxyMsg", msg, "opType", "insert", "destNodeId", TestNode.A, "start", "start", "serviceId", "ccs");
		assertEquals(0, r.getResponseCode());
		List<Object[]> rows = TestNode.query("dxp", "select proxyuri from proxy_server where realname='ccws' and proxyuri is not null");
		assertEquals(1, rows.size());
		assertTrue(((String) rows.get(0)[0]).startsWith("http://127.0.0.1:8080/proxy/"));
	}
}
