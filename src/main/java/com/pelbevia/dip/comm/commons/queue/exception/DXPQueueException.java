/*
 * Queue-layer error; the message-only constructor fixes the code at 100046, and the other takes
 * the caller's code.
 */
package com.pelbevia.dip.comm.commons.queue.exception;

import com.pelbevia.dip.comm.commons.DXPException;

public class DXPQueueException extends DXPException {
	private static final long serialVersionUID = -4404265163307963644L;

	public DXPQueueException(String content	) {
		super(100046,content);
	}
	
	public DXPQueueException(int errorcode,String content	) {
		super(errorcode,content);
	}
	
}
