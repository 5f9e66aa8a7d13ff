/*
 * A checked exception for metadata access failures. Every constructor calls init, so the error
 * code always starts as "MetadataDefaultError" until setErrorCode changes it. The cause is kept in
 * this class's own field and returned by getCauseException; the superclass receives only the
 * message.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.util;

/**
 * 元数据访问异常
 */
public class MetadataException extends Exception {

	private static final long serialVersionUID = 8975850697698080701L;

	// 错误码
	protected String errorCode = "MetadataDefaultError";

	// cause exception
	protected Throwable cause = null;

	public MetadataException(String msg) {
		super(msg);
		init();
	}

	public MetadataException(String msg, Throwable cause) {
		super(msg);
		this.cause = cause;
		init();
	}

	public MetadataException(Throwable cause) {
		// Takes the message from the cause, so a null cause makes this constructor fail before
		// init runs.
		super(cause.getMessage());
		this.cause = cause;
		init();
	}

	protected void init() {
		setErrorCode("MetadataDefaultError");
	}

	/**
	 * 
	 * @return
	 * 			错误编码
	 */
	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public Throwable getCauseException() {
		return this.cause;
	}
}
