/*
 * Lifecycle of a message server: set the packet limit and the handler, then start listening, and
 * later stop.
 */
package com.pelbevia.dip.comm.communication.server;

import com.pelbevia.dip.comm.communication.server.serverprocess.SyncServerProcess;

public interface CommunicationServer {
	
	public void start(String ipaddr, int port, int backlog,int heartbeatTime)throws Exception;
	public void stop()throws Exception;
	public void setPackageLength(int maxPackageLen) throws Exception;
	public void setServerProcess(SyncServerProcess process) throws Exception;
}
