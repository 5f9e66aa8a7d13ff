/*
 * Runs an endless receive loop for the TLQ queue. On first use it builds the receiver under a
 * class-level lock and configures it with the queue controller name, queue name and wait interval
 * from the system configuration. It then calls receiveMsg repeatedly with a 100 ms pause between
 * calls. Every failure is logged and the loop carries on, so the thread only stops when the JVM
 * exits.
 */
package com.pelbevia.dip.process;

import com.pelbevia.dip.channel.ReceiverCreater;
import com.pelbevia.dip.channel.api.IReceiver;
import com.pelbevia.dip.channel.cons.Configuraction;
import com.pelbevia.dip.exception.BaseException;
import com.pelbevia.dip.mng.manager.TlqOperationManager;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.tlq.base.TlqException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlqRcvProcess implements Runnable {
	private  static Logger logger  = LoggerFactory.getLogger(TlqRcvProcess.class);
	private IReceiver receiver;

	@Override
	public void run() {
		// An interrupt is caught and logged below, so it does not end this loop.
		while(true){
		try{
				// If creation or configure throws, receiver stays null and the next pass retries
				// the whole setup.
				if (receiver == null) {
					synchronized (TlqOperationManager.class) {
						if (receiver == null) {
							IReceiver created = ReceiverCreater.createReceiver(Configuraction.TLQ_RECEIVER.getValue());
							Map map = new HashMap();
							map.put("qcuName", MngAgent.getSysConfiger().getTlqReceiveQcuName());
							map.put("queName", MngAgent.getSysConfiger().getTlqReceiveQueueName());
							// The wait interval is passed to the receiver as 1000; its unit is
							// decided by the receiver implementation.
							map.put("waitInterval", Integer.valueOf(1000));

							created.configure(map);
							this.receiver = created;
						}
					}
				}
				receiver.receiveMsg(null);
					Thread.sleep(100L);
		}catch(InterruptedException interruptexp) {
				  logger.error("Occur error while tql rcvprocess running.", interruptexp);
		}catch(BaseException basexp){
				  logger.error("Occur error while tql rcvprocess running.", basexp);
		} catch(Exception exception ){
				// A TlqException adds a one-second back-off before the next pass; other exceptions
				// retry after no extra wait.
				if (exception instanceof TlqException) {
					TlqException tlqexp = (TlqException) exception;
					logger.error("ErrorCode:[{}],SysErrno:[{}],TlqErrno:[{}],ErrorCause:[{}]",
							new Object[] {tlqexp.getErrorCode(),
									Integer.valueOf(tlqexp.getSysErrno()),
									Integer.valueOf(tlqexp.getTlqErrno()), tlqexp.getErrorCause() });
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException interruptedexp) {
						logger.error("error:", interruptedexp);
					}
				}
				logger.error("Occur error while tql rcvprocess running.", exception);
		}catch(Throwable e){
			logger.error("Occur error while tql rcvprocess running.", e);
		}
		}
	}
}
