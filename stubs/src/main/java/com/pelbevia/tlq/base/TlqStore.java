/*
 * Stand-in for the TLQ message queue library, which can't be had here: the store that holds
 * the messages on this machine, so that node processes (JVMs) exchange them through files.
 *
 * <root> = system property tlq.stub.root, default <user.dir>/tlqdata. A broker is known by
 * its port alone (the host is not looked at):
 *   <root>/<port>/state                         node state, "Working" (also when absent) or "Stopped"
 *   <root>/<port>/queue/<queue>/<name>.msg      one message per file, oldest name first
 *   <root>/<port>/rcvfile/                      files delivered by file messages
 *   <root>/<port>/conf/<type>/<name>.properties queue and connection definitions of the admin API
 * Files are written under a temporary name and renamed into place; a get claims a message by
 * renaming it to <name>.msg.taken, a rollback renames it back.
 *
 * A put goes to the broker it is made on. A queue name defined there as a remote queue (or a
 * send queue) parks the message in its send queue; from there the started send connection of
 * that send queue carries it to the broker at the connection's port, into the remote queue's
 * destination queue (else the send queue's default destination, else the same name). Any
 * other name is a local queue of that broker.
 */
package com.pelbevia.tlq.base;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class TlqStore {

	public static final String WORKING = "Working";
	public static final String STOPPED = "Stopped";
	public static final String SEND_QUE = "SendQue";
	public static final String REMOTE_QUE = "RemoteQue";
	public static final String SEND_CONN = "SendConn";

	private static final Charset GBK = Charset.forName("GBK");
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final AtomicLong SEQ = new AtomicLong();
	private static final String JVM = UUID.randomUUID().toString().substring(0, 8);

	public static File brokerDir(int port) {
		String root = System.getProperty("tlq.stub.root", new File(System.getProperty("user.dir"), "tlqdata").getPath());
		return new File(root, String.valueOf(port));
	}

	static File queueDir(int port, String queue) {
		return new File(new File(brokerDir(port), "queue"), queue);
	}

	// ---- node state ----

	public static String state(int port) throws IOException {
		File f = new File(brokerDir(port), "state");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), UTF8).trim() : WORKING;
	}

	public static void setState(int port, String state) throws IOException {
		writeAtomic(new File(brokerDir(port), "state"), state.getBytes(UTF8));
	}

	// ---- definitions written by the admin API ----

	private static File defFile(int port, String type, String name) {
		return new File(new File(new File(brokerDir(port), "conf"), type), name + ".properties");
	}

	/** Null when there is no such definition. */
	public static Properties def(int port, String type, String name) throws IOException {
		File f = defFile(port, type, name);
		if (!f.exists()) {
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}

	public static List<String> defNames(int port, String type) {
		List<String> names = new ArrayList<String>();
		for (String n : sorted(new File(new File(brokerDir(port), "conf"), type).list())) {
			if (n.endsWith(".properties")) {
				names.add(n.substring(0, n.length() - ".properties".length()));
			}
		}
		return names;
	}

	public static void saveDef(int port, String type, String name, Properties p) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.store(out, null);
		writeAtomic(defFile(port, type, name), out.toByteArray());
	}

	public static boolean deleteDef(int port, String type, String name) {
		return defFile(port, type, name).delete();
	}

	// ---- queues ----

	/** Names of the queues that hold (or held) messages on this broker. */
	public static List<String> queues(int port) {
		return Arrays.asList(sorted(new File(brokerDir(port), "queue").list()));
	}

	public static int depth(int port, String queue) {
		return messages(queueDir(port, queue)).size();
	}

	/** Space the queue's files take, in KB rounded up. */
	public static int usedKB(int port, String queue) {
		long bytes = 0;
		File[] files = queueDir(port, queue).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			bytes += files[i].length();
		}
		return (int) ((bytes + 1023) / 1024);
	}

	public static void dropQueue(int port, String queue) {
		File dir = queueDir(port, queue);
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		dir.delete();
	}

	// ---- put ----

	static void put(int port, String queue, TlqMessage msg, boolean removeFile) throws IOException {
		msg.MsgId = UUID.randomUUID().toString().replace("-", "").getBytes(UTF8);
		File src = msg.MsgType == 1 ? new File(fileNames(msg.data)[0]) : null;
		Properties rq = def(port, REMOTE_QUE, queue);
		String sendQue = rq != null ? rq.getProperty("SendQueName") : def(port, SEND_QUE, queue) != null ? queue : null;
		if (sendQue == null) {
			deliver(port, queue, msg, src, removeFile);
			return;
		}
		String dest = rq != null ? rq.getProperty("DestQueName") : null;
		Properties sq = def(port, SEND_QUE, sendQue);
		if (dest == null && sq != null) {
			dest = sq.getProperty("DefDestQueName");
		}
		File dir = queueDir(port, sendQue);
		dir.mkdirs();
		String name = newName();
		if (src != null) {
			transfer(src, new File(dir, name + ".file"), removeFile);
		}
		write(new File(dir, name + ".msg"), dest != null ? dest : queue, msg, msg.data);
		flush(port, sendQue);
	}

	/** Into a local queue; a file message's file goes into the broker's rcvfile directory first. */
	private static void deliver(int port, String queue, TlqMessage msg, File file, boolean removeFile) throws IOException {
		byte[] data = msg.data;
		if (file != null) {
			File rcv = new File(brokerDir(port), "rcvfile");
			rcv.mkdirs();
			File to = new File(rcv, fileNames(data)[1]);
			transfer(file, to, removeFile);
			data = to.getAbsolutePath().getBytes(GBK);
		}
		File dir = queueDir(port, queue);
		dir.mkdirs();
		write(new File(dir, newName() + ".msg"), null, msg, data);
	}

	/** Moves what a send queue holds over its started send connection, if the peer node works. */
	public static synchronized void flush(int port, String sendQue) throws IOException {
		Properties conn = null;
		for (String n : defNames(port, SEND_CONN)) {
			Properties c = def(port, SEND_CONN, n);
			if (sendQue.equals(c.getProperty("SendQueName")) && "1".equals(c.getProperty("ConnStatus"))) {
				conn = c;
			}
		}
		if (conn == null) {
			return;
		}
		int peer = Integer.parseInt(conn.getProperty("ConnPort"));
		if (STOPPED.equals(state(peer))) {
			return;
		}
		File dir = queueDir(port, sendQue);
		for (File f : messages(dir)) {
			File taken = claim(f);
			if (taken == null) {
				continue;
			}
			TlqMessage m = new TlqMessage();
			String dest = read(taken, m);
			String name = f.getName();
			File carried = new File(dir, name.substring(0, name.length() - ".msg".length()) + ".file");
			try {
				deliver(peer, dest, m, m.MsgType == 1 ? carried : null, true);
			} catch (IOException e) {
				restore(taken);
				throw e;
			}
			taken.delete();
		}
	}

	// ---- get ----

	/** Claims the oldest message of the queue into msg; null when there is none. */
	static File take(int port, String queue, TlqMessage msg) throws IOException {
		for (File f : messages(queueDir(port, queue))) {
			File taken = claim(f);
			if (taken != null) {
				try {
					read(taken, msg);
				} catch (IOException e) {
					restore(taken);
					throw e;
				}
				return taken;
			}
		}
		return null;
	}

	static void restore(File taken) {
		String p = taken.getPath();
		taken.renameTo(new File(p.substring(0, p.length() - ".taken".length())));
	}

	private static File claim(File f) {
		File taken = new File(f.getPath() + ".taken");
		return f.renameTo(taken) ? taken : null;
	}

	private static List<File> messages(File dir) {
		List<File> list = new ArrayList<File>();
		for (String n : sorted(dir.list())) {
			if (n.endsWith(".msg")) {
				list.add(new File(dir, n));
			}
		}
		return list;
	}

	// ---- files ----

	/** Source path and target name of a file message: "src" "target", "src" or src. */
	private static String[] fileNames(byte[] data) {
		String[] parts = new String(data, GBK).trim().split("\" \"");
		String src = parts[0].replace("\"", "");
		return new String[] { src, parts.length > 1 ? parts[1].replace("\"", "") : new File(src).getName() };
	}

	private static void transfer(File src, File to, boolean removeFile) throws IOException {
		File tmp = new File(to.getParentFile(), "." + to.getName() + ".part");
		Files.copy(src.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.move(tmp.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
		if (removeFile) {
			src.delete();
		}
	}

	private static String newName() {
		return String.format("%013d-%09d-%s", System.currentTimeMillis(), SEQ.incrementAndGet(), JVM);
	}

	private static String[] sorted(String[] names) {
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		return names;
	}

	private static void writeAtomic(File f, byte[] content) throws IOException {
		f.getParentFile().mkdirs();
		File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
		Files.write(tmp.toPath(), content);
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	private static void write(File f, String dest, TlqMessage msg, byte[] data) throws IOException {
		File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			writeBytes(out, dest == null ? null : dest.getBytes(UTF8));
			writeBytes(out, msg.MsgId);
			out.writeChar(msg.MsgType);
			out.writeChar(msg.Persistence);
			out.writeInt(msg.Priority);
			out.writeInt(msg.Expiry);
			writeBytes(out, data);
			writeBytes(out, msg.usrContext);
			out.writeInt(msg.props.size());
			for (Map.Entry<String, String> e : msg.props.entrySet()) {
				writeBytes(out, e.getKey().getBytes(UTF8));
				writeBytes(out, e.getValue() == null ? null : e.getValue().getBytes(UTF8));
			}
		}
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	/** Fills msg in place and returns the destination queue kept for a parked message. */
	private static String read(File f, TlqMessage msg) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			byte[] dest = readBytes(in);
			msg.MsgId = readBytes(in);
			msg.MsgType = in.readChar();
			msg.Persistence = in.readChar();
			msg.Priority = in.readInt();
			msg.Expiry = in.readInt();
			msg.data = readBytes(in);
			msg.usrContext = readBytes(in);
			msg.props.clear();
			for (int i = in.readInt(); i > 0; i--) {
				String key = new String(readBytes(in), UTF8);
				byte[] value = readBytes(in);
				msg.props.put(key, value == null ? null : new String(value, UTF8));
			}
			return dest == null ? null : new String(dest, UTF8);
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b == null ? -1 : b.length);
		if (b != null) {
			out.write(b);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}
}
