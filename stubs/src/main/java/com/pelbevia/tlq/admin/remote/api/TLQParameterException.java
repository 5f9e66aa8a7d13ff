/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * A wrong argument to an admin call; this stand-in takes every argument as given.
 */
package com.pelbevia.tlq.admin.remote.api;

public class TLQParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public TLQParameterException(String message) {
		super(message);
	}
}
