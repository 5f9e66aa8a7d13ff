/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * State of the broker's node: "Working" or "Stopped" (see com.pelbevia.tlq.base.TlqStore).
 * While it is stopped, client connections to the broker fail.
 */
package com.pelbevia.tlq.admin.remote.api.node;

import com.pelbevia.tlq.admin.remote.api.TLQRemoteException;
import com.pelbevia.tlq.base.TlqStore;

import java.io.IOException;

public class TLQOptNodeSystem {

	private final int port;

	public TLQOptNodeSystem(int port) {
		this.port = port;
	}

	public void startNode() throws TLQRemoteException {
		setState(TlqStore.WORKING);
	}

	public void stopNodeByAbort() throws TLQRemoteException {
		setState(TlqStore.STOPPED);
	}

	public String getNodeState() throws TLQRemoteException {
		try {
			return TlqStore.state(port);
		} catch (IOException e) {
			throw new TLQRemoteException("read state of broker " + port + " failed", e);
		}
	}

	private void setState(String state) throws TLQRemoteException {
		try {
			TlqStore.setState(port, state);
		} catch (IOException e) {
			throw new TLQRemoteException("write state of broker " + port + " failed", e);
		}
	}
}
