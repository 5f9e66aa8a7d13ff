/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * A definition that can't be built; this stand-in takes every attribute value as given.
 */
package com.pelbevia.tlq.admin.conf;

public class TlqConfException extends Exception {

	private static final long serialVersionUID = 1L;

	public TlqConfException(String message) {
		super(message);
	}
}
