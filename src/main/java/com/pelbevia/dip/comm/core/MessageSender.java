/*
 * Contract for sending a MessageContext; any failure reaches the caller as an exception.
 */
package com.pelbevia.dip.comm.core;

import com.pelbevia.dip.comm.communication.MessageContext;

public interface MessageSender {
    public void sendMessage(MessageContext mc) throws Exception;
}
