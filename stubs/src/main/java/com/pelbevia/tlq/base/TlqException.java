/*
 * Stand-in for the TLQ message queue library (client API), which can't be had here.
 * Error numbers given by this stand-in: 54 connect failed (the broker's node is stopped,
 * or no local broker is set), 2603 no message came within the wait, -1 a file of the store
 * could not be read or written (the IOException is the cause).
 */
package com.pelbevia.tlq.base;

public class TlqException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int tlqErrno;
	private final String errorCause;

	TlqException(int tlqErrno, String errorCause) {
		this(tlqErrno, errorCause, null);
	}

	TlqException(int tlqErrno, String errorCause, Throwable cause) {
		super("tlqErrno " + tlqErrno + ": " + errorCause, cause);
		this.tlqErrno = tlqErrno;
		this.errorCause = errorCause;
	}

	public int getErrorCode() {
		return tlqErrno;
	}

	/** No system call of a network stack stands behind this stand-in, so always 0. */
	public int getSysErrno() {
		return 0;
	}

	public int getTlqErrno() {
		return tlqErrno;
	}

	public String getErrorCause() {
		return errorCause;
	}
}
