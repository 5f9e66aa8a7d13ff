/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * Hands out the admin objects of one connected broker. QCU names are not looked at: queues
 * and connections are kept per broker.
 */
package com.pelbevia.tlq.admin.remote.api;

import com.pelbevia.tlq.admin.remote.api.node.TLQOptNodeSystem;
import com.pelbevia.tlq.admin.remote.api.qcu.TLQOptLocalQue;
import com.pelbevia.tlq.admin.remote.api.qcu.TLQOptRemoteQue;
import com.pelbevia.tlq.admin.remote.api.qcu.TLQOptSendConn;
import com.pelbevia.tlq.admin.remote.api.qcu.TLQOptSendQue;

public class TLQOptObjFactory {

	private final int port;

	public TLQOptObjFactory(TLQConnect conn) {
		this.port = conn.getPort();
	}

	public TLQOptNodeSystem getTLQOptNodeSystem() {
		return new TLQOptNodeSystem(port);
	}

	public TLQOptSendQue getTLQOptSendQue(String qcuName) {
		return new TLQOptSendQue(port);
	}

	public TLQOptRemoteQue getTLQOptRemoteQue(String qcuName) {
		return new TLQOptRemoteQue(port);
	}

	public TLQOptLocalQue getTLQOptLocalQue(String qcuName) {
		return new TLQOptLocalQue(port);
	}

	public TLQOptSendConn getTLQOptSendConn(String qcuName, String type) {
		return new TLQOptSendConn(port);
	}
}
