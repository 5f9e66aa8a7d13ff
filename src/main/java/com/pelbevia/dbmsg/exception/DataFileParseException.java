/*
 * Checked exception for a data file that fails to parse, created with no detail, with a message,
 * or with a wrapped cause.
 */
package com.pelbevia.dbmsg.exception;

/**
 * 数据文件解析异常
 */
public class DataFileParseException extends Exception {
	
	private static final long serialVersionUID = 762392235024671992L;

	public DataFileParseException() {
		super();
	}
	
	public DataFileParseException (String errorMsg) {
		super(errorMsg);
	}
	
	public DataFileParseException (Throwable th) {
		super(th);
	}

}
