/*
 * Reports a full service queue by passing SERVICE_QUEUE_FULL and the given text to DXPException.
 */
package com.pelbevia.dip.comm.core.exception;

import com.pelbevia.dip.comm.commons.DXPException;
import com.pelbevia.dip.comm.core.data.ErrorCode;

public class ServerQueueFullException extends DXPException  {

	private static final long serialVersionUID = 2447526955409649834L;

	public ServerQueueFullException(String message) {
		super(ErrorCode.SERVICE_QUEUE_FULL, message);
	}
}
