package com.pelbevia.dip.exception;

/**
 * Database failure, thrown when a component releases its database resources.
 */
public class DatabaseException extends BaseException {
	private static final long serialVersionUID = 5390124716330573915L;

	public DatabaseException(Throwable cause) {
		super(cause);
	}
}
