/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * Remote queue definitions of one broker: a put on a remote queue goes to its send queue.
 */
package com.pelbevia.tlq.admin.remote.api.qcu;

import com.pelbevia.tlq.admin.conf.RemoteQue;
import com.pelbevia.tlq.admin.remote.api.TLQRemoteException;
import com.pelbevia.tlq.base.TlqStore;

public class TLQOptRemoteQue extends TLQOptQue {

	public TLQOptRemoteQue(int port) {
		super(port);
	}

	public void addRemoteQue(RemoteQue que) throws TLQRemoteException {
		add(TlqStore.REMOTE_QUE, name(que), que.getProperties(), 2205);
	}

	public void setRemoteQue(RemoteQue que) throws TLQRemoteException {
		set(TlqStore.REMOTE_QUE, name(que), que.getProperties(), 1002);
	}

	public void deleteRemoteQue(String name) throws TLQRemoteException {
		delete(TlqStore.REMOTE_QUE, name, 1002);
	}

	private static String name(RemoteQue que) {
		return que.getProperties().getProperty("RemoteQueName");
	}
}
