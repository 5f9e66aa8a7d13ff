package com.pelbevia.dip.exception;

/**
 * Checked base exception; the unchecked counterpart is BaseRuntimeException.
 */
public class BaseException extends Exception {
	private static final long serialVersionUID = -2406612468813716525L;

	public BaseException(Throwable cause) {
		super(cause);
	}
}
