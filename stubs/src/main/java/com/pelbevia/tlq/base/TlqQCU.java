/*
 * Stand-in for the TLQ message queue library (client API), which can't be had here.
 * A queue control unit opened on one broker of the on-disk store (see TlqStore). Its name is
 * not looked at: queues are found by name on the broker. Safe to share between threads.
 */
package com.pelbevia.tlq.base;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TlqQCU {

	private static final long POLL_MS = 50;

	private final int port;
	/** Messages got inside the open transaction: gone at commit, back at rollback. */
	private final List<File> taken = new ArrayList<File>();
	private boolean inTx;

	TlqQCU(int port) {
		this.port = port;
	}

	public void putMessage(TlqMessage msg, TlqMsgOpt opt) throws TlqException {
		try {
			TlqStore.put(port, opt.QueName, msg, opt.RemoveFileFlag == 1);
		} catch (IOException e) {
			throw new TlqException(-1, "put to queue " + opt.QueName + " of broker " + port + " failed: " + e, e);
		}
	}

	/** A put of this stand-in is never left half done, so a resend is a plain put. */
	public void retransfer(TlqMessage msg, TlqMsgOpt opt) throws TlqException {
		putMessage(msg, opt);
	}

	/** Fills msg with the oldest message; waits WaitInterval ms (-1 = for ever), then 2603. */
	public void getMessage(TlqMessage msg, TlqMsgOpt opt) throws TlqException {
		long end = System.currentTimeMillis() + opt.WaitInterval;
		while (true) {
			synchronized (this) {
				File t;
				try {
					t = TlqStore.take(port, opt.QueName, msg);
				} catch (IOException e) {
					throw new TlqException(-1, "get from queue " + opt.QueName + " of broker " + port + " failed: " + e, e);
				}
				if (t != null) {
					if (inTx) {
						taken.add(t);
					} else {
						t.delete();
					}
					return;
				}
			}
			long left = opt.WaitInterval < 0 ? POLL_MS : end - System.currentTimeMillis();
			if (left <= 0) {
				throw new TlqException(2603, "no message on queue " + opt.QueName + " of broker " + port);
			}
			try {
				Thread.sleep(Math.min(POLL_MS, left));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new TlqException(2603, "wait on queue " + opt.QueName + " interrupted");
			}
		}
	}

	public synchronized void txBegin() throws TlqException {
		inTx = true;
	}

	public synchronized void txCommit() throws TlqException {
		for (File t : taken) {
			t.delete();
		}
		taken.clear();
		inTx = false;
	}

	public synchronized void txRollback() throws TlqException {
		for (File t : taken) {
			TlqStore.restore(t);
		}
		taken.clear();
		inTx = false;
	}

	/** What an open transaction took goes back to its queue. */
	public void close() throws TlqException {
		txRollback();
	}
}
