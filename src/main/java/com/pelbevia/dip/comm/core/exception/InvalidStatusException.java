/*
 * Reports an invalid status by passing ERR_INVALIDSTATUS and the given text to DXPException, so
 * callers can tell it apart by code.
 */
package com.pelbevia.dip.comm.core.exception;

import com.pelbevia.dip.comm.commons.DXPException;
import com.pelbevia.dip.comm.core.data.ErrorCode;

public class InvalidStatusException extends DXPException {
	private static final long serialVersionUID = -2232985347510239367L;
	
	public InvalidStatusException(String message) {
		super(ErrorCode.ERR_INVALIDSTATUS, message);
	}

}
