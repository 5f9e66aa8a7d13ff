/*
 * Contract for fetching a received MessageContext given a timeout; the wait may be interrupted.
 */
package com.pelbevia.dip.comm.core;

import com.pelbevia.dip.comm.communication.MessageContext;

public interface MessageReceiver {
	MessageContext getMessage(long timeout) throws InterruptedException;
}
