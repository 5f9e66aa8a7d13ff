/*
 * Starts TLQ receiving by running a TlqRcvProcess on a thread named "tlq_msg_looper".
 */
package com.pelbevia.dip.protocol;

import com.pelbevia.dip.process.TlqRcvProcess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlqDecodeProtocolHandler  implements TongDecodeProtocolHandler{
	private final static Logger logger  = LoggerFactory.getLogger(TlqDecodeProtocolHandler.class);
	@Override
	public String getProtocolType() {
		return "tlq_decode";
	}
	@Override
	public void doRecv() {
		// Each call starts another thread with its own receiver loop, so calling doRecv twice runs
		// two loopers.
		TlqRcvProcess trp = new TlqRcvProcess();
		Thread trt = new Thread(trp);
		trt.setName("tlq_msg_looper");
		trt.start();
		logger.info("Start tlq recv model ok!");
	}

}
