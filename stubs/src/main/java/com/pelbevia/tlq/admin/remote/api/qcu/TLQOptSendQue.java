/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * Send queue definitions of one broker; depth and space come from what the queue holds.
 */
package com.pelbevia.tlq.admin.remote.api.qcu;

import com.pelbevia.tlq.admin.conf.SendQue;
import com.pelbevia.tlq.admin.remote.api.TLQRemoteException;
import com.pelbevia.tlq.base.TlqStore;

import java.util.Map;
import java.util.Properties;

public class TLQOptSendQue extends TLQOptQue {

	public TLQOptSendQue(int port) {
		super(port);
	}

	public void addSendQue(SendQue que) throws TLQRemoteException {
		add(TlqStore.SEND_QUE, name(que), que.getProperties(), 2205);
	}

	public void setSendQue(SendQue que) throws TLQRemoteException {
		set(TlqStore.SEND_QUE, name(que), que.getProperties(), 1002);
	}

	/** Drops the queue with the messages it holds, unless a remote queue or send connection uses it. */
	public void deleteSendQueByAbort(String name) throws TLQRemoteException {
		loadOrFail(TlqStore.SEND_QUE, name, 1002);
		for (String type : new String[] { TlqStore.REMOTE_QUE, TlqStore.SEND_CONN }) {
			for (String user : TlqStore.defNames(port, type)) {
				if (name.equals(load(type, user).getProperty("SendQueName"))) {
					throw new TLQRemoteException(1002, "send queue " + name + " is used by " + type + " " + user);
				}
			}
		}
		delete(TlqStore.SEND_QUE, name, 1002);
		TlqStore.dropQueue(port, name);
	}

	/** Null when there is no such send queue. */
	public SendQue getSendQue(String name) throws TLQRemoteException {
		Properties p = load(TlqStore.SEND_QUE, name);
		if (p == null) {
			return null;
		}
		SendQue que = new SendQue();
		que.getProperties().putAll(p);
		return que;
	}

	public Properties getSendQueSpareInfo(String name) throws TLQRemoteException {
		Properties p = loadOrFail(TlqStore.SEND_QUE, name, 1002);
		return spare(name, p.getProperty("MsgNum"), p.getProperty("QueSpaceSize"));
	}

	/** Send queue name to the number of messages it holds. */
	public Map<String, String> getSendQueList() {
		return depths(TlqStore.defNames(port, TlqStore.SEND_QUE));
	}

	private static String name(SendQue que) {
		return que.getProperties().getProperty("SendQueName");
	}
}
