/*
 * Protocol handler that can also start receiving; TlqDecodeProtocolHandler starts a thread here.
 */
package com.pelbevia.dip.protocol;

public interface TongDecodeProtocolHandler extends TongProtocolHandler{
	public void doRecv() ;
}
