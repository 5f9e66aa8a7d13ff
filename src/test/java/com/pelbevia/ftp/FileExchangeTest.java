/*
 * Exercises node A's file exchange end to end, with A as both source and destination: a scheduled
 * file process, the file server answering client requests, the async and JMX-driven cache paths,
 * version distribution on a heartbeat, and the limits of the file lister. Each test works in new
 * directories under target/fex whose names end in System.nanoTime(), so files from earlier runs
 * are not reused. Delivery happens on the node's own threads, so the tests poll with waitFor or
 * short loops before reading files back as text. Tests that add rows to the system database or
 * change shared static state undo it in finally blocks.
 */
package com.pelbevia.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.FileJobUtils;
import com.pelbevia.dip.schedule.busionmodel.FileTaskInfo;
import com.pelbevia.ftp.client.FtpClientUtils;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.testnode.TestNode;
import com.pelbevia.verison.VersionFactory;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** File process, file server/client, cache types and version files on node A (destination = A itself). */
public class FileExchangeTest {
	/**
	 * Root of every test directory, resolved against TestNode.ROOT, the working directory.
	 */
	static final File DIR = new File(TestNode.ROOT, "target/fex");

	@BeforeClass
	public static void up() throws Exception {
		// TestNode.start returns at once if node A is already up, so each test class can call it.
		TestNode.start();
	}

	static File dir(String name) {
		// The nanoTime suffix gives a new directory each call, e.g. src123456789, so leftovers
		// from earlier runs do not count.
		File d = new File(DIR, name + System.nanoTime());
		d.mkdirs();
		return d;
	}

	static File write(File d, String name, String text) throws Exception {
		File f = new File(d, name);
		// Both write and read use the platform charset, so the text round-trips unchanged.
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	static boolean waitFor(File f) throws Exception {
		// Polls every 100 ms at most 300 times (about 30 s), stopping as soon as the file exists;
		// returns whether it appeared.
		for (int i = 0; i < 300 && !f.exists(); i++) {
			Thread.sleep(100);
		}
		return f.exists();
	}

	/** A dataType-1 process, scheduled as FileJobUtils schedules it, sends more files than one pass takes through TLQ into destName, each once, backs them up, skips b.log. */
	@Test
	public void fileProcessSendsFilesThroughTlq() throws Exception {
		File src = dir("src"), dest = dir("dest"), back = dir("back");
		// n is the per-pass extract count plus 4, so more than one pass is needed to move every
		// file.
		int n = MngAgent.getSysConfiger().getFileExtractCount() + 4;
		for (int i = 0; i < n; i++) {
			write(src, "a" + i + ".txt", "hello" + i);
		}
		// b.log does not end in the '.txt' given as defaultType below, and must stay in the source
		// directory.
		write(src, "b.log", "skip");
		String task = "fex-task", prop = "fex-prop";
		TestNode.update("dxp", "insert into res_task(taskId,resNodeId,enable,workType,forverTime,record_state,taskType,creator) values(?,?,1,0,'1',1,0,'u')", task, TestNode.A);
		// dataType 1 with status 1; resName is the source directory, destName a JSON list with one
		// destination (node A, its server, the dest directory), backPath the backup directory.
		TestNode.update("dxp", "insert into res_prop(dbid,taskId,status,record_state,dataType,propType,resName,destName,defaultType,fetchOp,backPath,currentNodeId,storeOp,orderlyFlag,isSsl,mng_node_id)"
				+ " values(?,?,1,1,1,0,?,?,'.txt',1,?,?,'',0,0,?)", prop, task, src.getPath(),
				"[{\"destNodeId\":\"" + TestNode.A + "\",\"destServerId\":\"" + TestNode.SERVER_A + "\",\"destName\":\"" + dest.getPath() + "\"}]",
				back.getPath(), TestNode.A, TestNode.A);
		TestNode.update("dxp", "insert into t_dip_prop_destnode(dbid,TASK_ID,DEST_NODE_ID,dest_server_id,STATUS,record_state) values('fex-dn',?,?,?,1,1)", task, TestNode.A, TestNode.SERVER_A);
		try {
			// The job keeps running on its schedule until stopFileJob; the loop waits for every
			// file to land.
			FileJobUtils.startFileJob(prop, TestNode.A);
			for (int i = 0; i < n; i++) {
				assertTrue(waitFor(new File(dest, "a" + i + ".txt")));
			}
			// The extra wait gives later passes time to send a file a second time, which the
			// counts after the loop would catch.
			Thread.sleep(3000);
		} finally {
			FileJobUtils.stopFileJob(prop);
			// Status 0 leaves the process off for other tests sharing this database.
			TestNode.update("dxp", "update res_prop set status=0 where dbid=?", prop);
		}
		for (int i = 0; i < n; i++) {
			assertEquals("hello" + i, read(new File(dest, "a" + i + ".txt")));
			assertEquals("hello" + i, read(new File(back, "a" + i + ".txt.bak")));
		}
		// Exactly n files in dest and in back show each file was sent once and backed up once,
		// with .bak added to each backup name.
		assertEquals(n, dest.list().length);
		assertEquals(n, back.list().length);
		// Only b.log remains, since every sent .txt file leaves the source directory.
		assertEquals("[b.log]", java.util.Arrays.toString(src.list()));
	}

	/**
	 * Builds a synchronous bfmsg header asking for file f (full path as name, size as a string) to
	 * be stored in dest under its own name on node A.
	 */
	static FileMsg ask(File f, File dest) {
		FileMsg fm = new FileMsg();
		fm.setName(f.getPath());
		fm.setSize(String.valueOf(f.length()));
		fm.setEvent("bfmsg");
		fm.setAsync("false");
		fm.setDestPath(dest.getPath());
		fm.setRealName(f.getName());
		fm.setDestNodeId(TestNode.A);
		return fm;
	}

	/** The client asks node A's file server with a bfmsg header: whole file, resumed from a start point, stored again over an older copy, source backed up. */
	@Test
	public void clientLoadsFileFromServer() throws Exception {
		File src = dir("fsrc"), dest = dir("fdest"), back = dir("fback");
		int port = FtpContext.getInstance().getFtpPort();
		File s = write(src, "s.txt", "0123456789");
		assertTrue(FtpClientUtils.loadFile("127.0.0.1", port, ask(s, dest)));
		assertEquals("0123456789", read(new File(dest, "s.txt")));
		// x/y does not exist yet, so the server has to create the nested directories.
		File deep = new File(dest, "x/y");
		assertTrue(FtpClientUtils.loadFile("127.0.0.1", port, ask(write(src, "d.txt", "deep"), deep)));
		assertEquals("deep", read(new File(deep, "d.txt")));

		// A five-byte r.txt.bak plays an interrupted earlier transfer; with start point 5 only
		// 56789 is fetched and joined to it, giving ABCDE56789 in r.txt.
		write(dest, "r.txt.bak", "ABCDE");
		FileMsg fm = ask(write(src, "r.txt", "0123456789"), dest);
		fm.setStartPoint("5");
		assertTrue(FtpClientUtils.loadFile("127.0.0.1", port, fm));
		assertEquals("ABCDE56789", read(new File(dest, "r.txt")));

		// s.txt already exists in dest from the first transfer, so this checks that new content
		// replaces the older copy.
		write(src, "s.txt", "abcdefghij");
		fm = ask(s, dest);
		// remove true with a backPath moves the source into back after sending; the loop waits up
		// to 5 s for s.txt to leave src.
		fm.setRemove("true");
		fm.setBackPath(back.getPath());
		assertTrue(FtpClientUtils.loadFile("127.0.0.1", port, fm));
		assertEquals("abcdefghij", read(new File(dest, "s.txt")));
		assertFalse(new File(dest, "s.txt.bak").exists());
		for (int i = 0; i < 50 && s.exists(); i++) {
			Thread.sleep(100);
		}
		File[] backs = back.listFiles();
		assertEquals(1, backs.length);
		// Backup names carry a varying part between s.txt_ and .bak, so only the prefix and
		// extension are checked.
		assertTrue(backs[0].getName(), backs[0].getName().startsWith("s.txt_") && backs[0].getName().endsWith(".bak"));
	}

	/** An async header (fmsg) and a filetran request over JMX reach their cache handlers, which pull the file; filetran then queues sendMsg, which sends it on. */
	@Test
	public void cacheTypesReachHandlers() throws Exception {
		File src = dir("csrc"), dest = dir("cdest"), dest2 = dir("cdest2");
		// async true makes this an fmsg header; it is written raw to the server socket and no
		// reply is read, so delivery is checked by polling.
		FileMsg fm = ask(write(src, "m.txt", "fmsg"), dest);
		fm.setAsync("true");
		try (Socket so = new Socket("127.0.0.1", FtpContext.getInstance().getFtpPort())) {
			OutputStream out = so.getOutputStream();
			out.write(fm.toByte());
			out.flush();
		}
		assertTrue(waitFor(new File(dest, "m.txt")));
		assertEquals("fmsg", read(new File(dest, "m.txt")));

		fm = ask(write(src, "t.txt", "tran"), dest2);
		// propId, data type 1 and store option timestamp travel in the JSON that filetran carries
		// as its fmsg property.
		fm.setPropId("fex-tran");
		fm.setDataTyep(1);
		fm.setStoreOp("timestamp");
		String json = com.pelbevia.dip.util.JsonHelper.toJson(fm);
		assertEquals(0, TestNode.jmx(TestNode.PORTS_A[1], TestNode.request("filetran", TestNode.A, "fmsg", json)).getResponseCode());
		assertTrue(waitFor(new File(dest2, "t.txt")));
		assertEquals("tran", read(new File(dest2, "t.txt")));
		// After t.txt arrives, the queued sendMsg sends it on; the loop polls up to 30 s for a
		// second copy whose name starts with t_ and ends with .txt, and exactly one must exist.
		File[] got = null;
		for (int i = 0; i < 300; i++) {
			got = dest2.listFiles((d, n) -> n.startsWith("t_") && n.endsWith(".txt"));
			if (got.length > 0) {
				break;
			}
			Thread.sleep(100);
		}
		assertEquals(1, got.length);
	}

	/** version_heart at the root: the node's row is stored and its missing ready version is sent to it as a zip. */
	@Test
	public void versionHeartSendsReadyZip() throws Exception {
		File vroot = dir("version"), recv = dir("vrecv");
		// A ready zip for version 11.0 in the scanned root; the node reports version 10.0 and an
		// empty heart list, so 11.0 is missing on it.
		new File(vroot, "v11").mkdirs();
		write(new File(vroot, "v11"), "11.0_ready.zip", "zipdata");
		String old = VersionFactory.versionNodePath;
		// versionNodePath is static and shared by the JVM, so the old value is put back in
		// finally.
		VersionFactory.versionNodePath = vroot.getPath();
		try {
			// A new instance is taken after the path changes so it reads the temporary root.
			VersionFactory.getNewInstance();
			assertEquals(0, TestNode.jmx(TestNode.PORTS_A[1], TestNode.request("version_heart", TestNode.A, "nodeId", TestNode.A, "nodeName", "a",
					"versionSelf", "10.0", "versionHeart", "[]", "versionPath", recv.getPath())).getResponseCode());
		} finally {
			VersionFactory.versionNodePath = old;
			// the next getInstance rescans (it caches a scan for a minute)
			Field date = VersionFactory.class.getDeclaredField("date");
			date.setAccessible(true);
			date.set(null, new java.util.Date(0));
		}
		assertEquals(1, TestNode.query("dxp", "select 1 from node_version where node_id=? and version_self='10.0'", TestNode.A).size());
		// The zip lands under versionPath in a folder named by its version: 11.0/11.0_ready.zip.
		File zip = new File(recv, "11.0/11.0_ready.zip");
		assertTrue(waitFor(zip));
		assertEquals("zipdata", read(zip));
	}

	/** One pass takes file.extract.count files; a file open for writing is held back (lsof). */
	@Test
	public void listFileNameLimitsAndSkipsOpenFiles() throws Exception {
		File src = dir("many");
		// The size check below equals the extract count only while file.extract.count is twelve or
		// less.
		for (int i = 0; i < 12; i++) {
			write(src, "f" + i + ".txt", "x");
		}
		FileTaskInfo info = new FileTaskInfo("fex-many", "t", src.getPath(), "[]", "", "", 0, "");
		info.setTaskType("0");
		List<Integer> count = new ArrayList<Integer>();
		// listFileName adds one entry to count per file it takes, so count.size() is the number
		// taken in this pass.
		FtpFileUtils.listFileName(src.getPath(), info, count);
		assertEquals(MngAgent.getSysConfiger().getFileExtractCount(), count.size());

		File open = dir("open");
		write(open, "o.txt", "x");
		// Append mode keeps o.txt open for writing while it is listed, so the lister must hold it
		// back and count stays 0.
		try (OutputStream out = new java.io.FileOutputStream(new File(open, "o.txt"), true)) {
			// count is reused, so it is cleared first to count only this directory.
			count.clear();
			FtpFileUtils.listFileName(open.getPath(), info, count);
			assertEquals(0, count.size());
		}
	}
}
