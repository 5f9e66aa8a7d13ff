/*
 * Logs socket accept errors at error level. Nothing is rethrown or closed.
 */
package com.pelbevia.ftp.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerErrorHandler {
	private static final Logger logger = LoggerFactory.getLogger(ServerErrorHandler.class);

	public void handError(Throwable th){
		logger.error("socket accp error :",th);
	}
}
