package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;

/**
 * The request "MngAgent stop" sends: answers, then stops this node (MngAgent.stopServer ends the JVM).
 */
public class ShutdownHandler implements IAgentHandler {
	@Override
	public String getHandlerCode() {
		return "shutdown";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		new Thread() {
			public void run() {
				MngAgent.getInstance().stopServer();
			}
		}.start();
		return new ControlResponse();
	}
}
