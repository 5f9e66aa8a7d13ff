/*
 * Stand-in for the TLQ message queue library (client API), which can't be had here.
 * A connection to one broker of the on-disk store (see TlqStore), found by port alone.
 * The no-argument form goes to this machine's own broker, whose port is the system property
 * tlq.stub.port. Connecting fails with 54 when that broker's node is stopped.
 */
package com.pelbevia.tlq.base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TlqConnection {

	private final int port;
	private final List<TlqQCU> qcus = new ArrayList<TlqQCU>();

	public TlqConnection() throws TlqException {
		this(localPort());
	}

	public TlqConnection(TlqConnContext ctx) throws TlqException {
		this(ctx.ListenPort);
	}

	public TlqConnection(TlqConnContext ctx, TlqSSLContext ssl) throws TlqException {
		this(ctx.ListenPort);
	}

	private TlqConnection(int port) throws TlqException {
		String state;
		try {
			state = TlqStore.state(port);
		} catch (IOException e) {
			throw new TlqException(54, "connect to broker " + port + " failed: " + e, e);
		}
		if (TlqStore.STOPPED.equals(state)) {
			throw new TlqException(54, "connect to broker " + port + " failed: its node is stopped");
		}
		this.port = port;
	}

	private static int localPort() throws TlqException {
		Integer port = Integer.getInteger("tlq.stub.port");
		if (port == null) {
			throw new TlqException(54, "connect to the local broker failed: system property tlq.stub.port is not set");
		}
		return port;
	}

	public synchronized TlqQCU openQCU(String qcuName) throws TlqException {
		TlqQCU qcu = new TlqQCU(port);
		qcus.add(qcu);
		return qcu;
	}

	public synchronized void close() throws TlqException {
		for (TlqQCU qcu : qcus) {
			qcu.close();
		}
		qcus.clear();
	}
}
