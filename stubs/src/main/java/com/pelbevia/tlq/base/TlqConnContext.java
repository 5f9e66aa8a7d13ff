/*
 * Stand-in for the TLQ message queue library (client API), which can't be had here.
 * Where a connection goes: the broker is found by ListenPort alone (see TlqStore).
 */
package com.pelbevia.tlq.base;

public class TlqConnContext {

	public int BrokerId;
	public String HostName;
	public int ListenPort;
	public int ConnTime;
	/** Resumable-connection id; every put of this stand-in is whole, so nothing is resumed. */
	public String ConnId;
	public String FilesDir;
}
