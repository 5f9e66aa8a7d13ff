/*
 * Communication-layer error passing a caller-chosen numeric code and message straight to
 * DXPException.
 */
package com.pelbevia.dip.comm.communication;

import com.pelbevia.dip.comm.commons.DXPException;

public class DXPCommException extends DXPException {

	public DXPCommException(int errorCode, String message) {
		super(errorCode, message);
	}

	private static final long serialVersionUID = -2869480686315652138L;

}
