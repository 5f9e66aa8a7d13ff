/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * Error numbers given by this stand-in: 2205 queue definition exists, 1002 no such queue
 * (also a send queue that a remote queue or send connection still uses: "is used"),
 * 2207 send connection exists, 2603 no such send connection, -1 a file of the store could
 * not be read or written, 0 refused by the caller itself.
 */
package com.pelbevia.tlq.admin.remote.api;

public class TLQRemoteException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int tlqErrNo;

	public TLQRemoteException(String message) {
		this(0, message);
	}

	public TLQRemoteException(int tlqErrNo, String message) {
		super(message);
		this.tlqErrNo = tlqErrNo;
	}

	public TLQRemoteException(String message, Throwable cause) {
		super(message, cause);
		this.tlqErrNo = -1;
	}

	public int getTlqErrNo() {
		return tlqErrNo;
	}
}
