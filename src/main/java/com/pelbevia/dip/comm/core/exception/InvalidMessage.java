/*
 * Reports an invalid message by passing the InvalidMessage code and the given text to
 * DXPException.
 */
package com.pelbevia.dip.comm.core.exception;

import com.pelbevia.dip.comm.commons.DXPException;
import com.pelbevia.dip.comm.core.data.ErrorCode;

public class InvalidMessage extends DXPException  {

	private static final long serialVersionUID = -789543238800494162L;
	
	public InvalidMessage(String message) {
		super(ErrorCode.InvalidMessage, message);
	}
}
