/*
 * Unchecked base exception, created with or without a message.
 */
package com.pelbevia.dip.exception;

public class BaseRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 3917483542788987601L;

	public BaseRuntimeException() {
		super();
	}

	public BaseRuntimeException(String message) {
		super(message);
	}
}
