package com.pelbevia.dip.comm.commons;

/**
 * Base of the communication exceptions; the error code leads the message, e.g. "[100055] ...".
 */
public class DXPException extends Exception {
	private static final long serialVersionUID = 6012453281902146383L;

	public DXPException(int errorCode, String message) {
		super("[" + errorCode + "] " + message);
	}
}
