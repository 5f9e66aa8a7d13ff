/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * Send connections of one broker. A started one (ConnStatus 1) carries its send queue's
 * messages to the broker at its ConnPort as soon as they come and that node works.
 */
package com.pelbevia.tlq.admin.remote.api.qcu;

import com.pelbevia.tlq.admin.conf.SendConn;
import com.pelbevia.tlq.admin.remote.api.TLQRemoteException;
import com.pelbevia.tlq.base.TlqStore;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class TLQOptSendConn extends TLQOptQue {

	public TLQOptSendConn(int port) {
		super(port);
	}

	public void addSendConn(SendConn conn) throws TLQRemoteException {
		add(TlqStore.SEND_CONN, name(conn), conn.getProperties(), 2207);
		flushOf(name(conn));
	}

	public void setSendConn(SendConn conn) throws TLQRemoteException {
		set(TlqStore.SEND_CONN, name(conn), conn.getProperties(), 2603);
		flushOf(name(conn));
	}

	public void deleteSendConnByAbort(String name) throws TLQRemoteException {
		delete(TlqStore.SEND_CONN, name, 2603);
	}

	public void startSendConn(String name) throws TLQRemoteException {
		setStatus(name, "1");
		flushOf(name);
	}

	public void stopSendConnByAbort(String name) throws TLQRemoteException {
		setStatus(name, "0");
	}

	public SendConn getSendConn(String name) throws TLQRemoteException {
		SendConn conn = new SendConn();
		conn.getProperties().putAll(loadOrFail(TlqStore.SEND_CONN, name, 2603));
		return conn;
	}

	/** Connection name to "Working" or "Stopped". */
	public Map<String, String> getSendConnList() throws TLQRemoteException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String name : TlqStore.defNames(port, TlqStore.SEND_CONN)) {
			map.put(name, "1".equals(load(TlqStore.SEND_CONN, name).getProperty("ConnStatus")) ? TlqStore.WORKING : TlqStore.STOPPED);
		}
		return map;
	}

	/** LinkStatus "link" while the connection is started and the peer's node works, else "unlink". */
	public Properties getSendConnSpvInfo(String name) throws TLQRemoteException {
		Properties conn = loadOrFail(TlqStore.SEND_CONN, name, 2603);
		boolean link;
		try {
			link = "1".equals(conn.getProperty("ConnStatus"))
					&& TlqStore.WORKING.equals(TlqStore.state(Integer.parseInt(conn.getProperty("ConnPort"))));
		} catch (IOException e) {
			throw new TLQRemoteException("read state of the peer of " + name + " failed", e);
		}
		Properties p = new Properties();
		p.setProperty("LinkStatus", link ? "link" : "unlink");
		return p;
	}

	private void setStatus(String name, String status) throws TLQRemoteException {
		Properties p = new Properties();
		p.setProperty("ConnStatus", status);
		set(TlqStore.SEND_CONN, name, p, 2603);
	}

	private void flushOf(String name) throws TLQRemoteException {
		String sendQue = loadOrFail(TlqStore.SEND_CONN, name, 2603).getProperty("SendQueName");
		if (sendQue != null) {
			flush(sendQue);
		}
	}

	private static String name(SendConn conn) {
		return conn.getProperties().getProperty("ConnName");
	}
}
