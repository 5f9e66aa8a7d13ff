/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * An admin connection to the broker at the given port of the on-disk store
 * (com.pelbevia.tlq.base.TlqStore); the host is not looked at. It works whether the
 * broker's node is started or stopped.
 */
package com.pelbevia.tlq.admin.remote.api;

import com.pelbevia.tlq.base.TlqStore;

public class TLQConnect {

	private final int port;

	public TLQConnect(String ip, int port) {
		this.port = port;
	}

	public void connect() throws TLQParameterException, TLQRemoteException {
		TlqStore.brokerDir(port).mkdirs();
	}

	public void close() throws TLQRemoteException {
	}

	int getPort() {
		return port;
	}
}
