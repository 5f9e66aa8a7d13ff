/*
 * The contract for control-request handlers: getHandlerCode supplies the registry key and handMsg
 * builds the response.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;

public interface IAgentHandler {
	 String getHandlerCode();
	 ControlResponse handMsg(ControlRequest request) ;
}
