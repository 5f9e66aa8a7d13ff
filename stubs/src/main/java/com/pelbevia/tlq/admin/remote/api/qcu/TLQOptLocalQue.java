/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * The local queues of one broker: every queue of the store that is not a send queue. They
 * have fixed limits here; depth and space come from what each queue holds.
 */
package com.pelbevia.tlq.admin.remote.api.qcu;

import com.pelbevia.tlq.admin.conf.LocalQue;
import com.pelbevia.tlq.admin.remote.api.TLQRemoteException;
import com.pelbevia.tlq.base.TlqStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TLQOptLocalQue extends TLQOptQue {

	private static final String MSG_NUM = "10000";
	private static final String MSG_SIZE = "8192";
	private static final String DATA_BUFF = "1024";
	private static final String SPACE_KB = "10000";

	public TLQOptLocalQue(int port) {
		super(port);
	}

	/** Local queue name to the number of messages it holds. */
	public Map<String, String> getLocalQueList() {
		return depths(names());
	}

	public LocalQue getLocalQue(String name) throws TLQRemoteException {
		exists(name);
		LocalQue que = new LocalQue();
		Properties p = que.getProperties();
		p.setProperty("MsgNum", MSG_NUM);
		p.setProperty("MsgSize", MSG_SIZE);
		p.setProperty("LocalQueDataBuff", DATA_BUFF);
		p.setProperty("QueSpaceSize", SPACE_KB);
		return que;
	}

	public Properties getLocalQueSpareInfo(String name) throws TLQRemoteException {
		exists(name);
		return spare(name, MSG_NUM, SPACE_KB);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>(TlqStore.queues(port));
		names.removeAll(TlqStore.defNames(port, TlqStore.SEND_QUE));
		return names;
	}

	private void exists(String name) throws TLQRemoteException {
		if (!names().contains(name)) {
			throw new TLQRemoteException(1002, "local queue " + name + " does not exist");
		}
	}
}
