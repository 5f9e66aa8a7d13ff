/*
 * Checked exception that keeps its message in its own field, read back through getErrorMsg.
 */
package com.pelbevia.dip.report;

public class ReportException extends Exception {
	
	private static final long serialVersionUID = 702627110096332146L;
	
	private String errorMsg;

	public ReportException(String errorMsg){
		this.errorMsg = errorMsg;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}

}
