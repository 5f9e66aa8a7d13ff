/*
 * Contract for handlers that act on a file message over an open socket, keyed by type.
 */
package com.pelbevia.ftp.handler;

import com.pelbevia.ftp.FileMsg;

import java.net.Socket;

public interface FileEventHandler {
	public void handEvent(FileMsg msg,Socket client);
	
	public String getEventType();
}
