/*
 * Signals a failure to set up a physical channel, passing the given text and its ErrorCode
 * constant to DXPException.
 */
package com.pelbevia.dip.comm.core.exception;

import com.pelbevia.dip.comm.commons.DXPException;
import com.pelbevia.dip.comm.core.data.ErrorCode;

public class EstablishPhysicalChannelException extends DXPException {

	private static final long serialVersionUID = 594488872167070751L;

	public EstablishPhysicalChannelException(String message) {
		super(ErrorCode.EstablishPhysicalChannelException, message);
	}
}
