/*
 * Receives TLQ messages through one IReceiver shared by all callers. The first call creates the
 * receiver, with double-checked locking, and configures it with the queue names from the agent
 * configuration. Each call then asks the receiver for messages.
 */
package com.pelbevia.dip.mng.manager;

import com.pelbevia.dip.channel.ReceiverCreater;
import com.pelbevia.dip.channel.api.IReceiver;
import com.pelbevia.dip.channel.cons.Configuraction;
import com.pelbevia.dip.exception.BaseException;
import com.pelbevia.dip.mng.server.MngAgent;

import java.util.HashMap;
import java.util.Map;

public class TlqOperationManager {
	
	/**
	 * volatile, so a thread that reads a non-null receiver also sees the configuration done before
	 * it was assigned.
	 */
	private static volatile IReceiver receiver;
	
	/**
	 * 接收tlq消息，首次调用时创建并配置接收器
	 * @throws BaseException
	 */
	public static void receiveTlqMsg() throws BaseException{
		try {
			if(receiver==null){
				synchronized (TlqOperationManager.class) {
					if(receiver==null){
						IReceiver newReceiver = ReceiverCreater.createReceiver(Configuraction.TLQ_RECEIVER.getValue());
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("qcuName", MngAgent.getSysConfiger().getTlqReceiveQcuName());
						params.put("queName", MngAgent.getSysConfiger().getTlqReceiveQueueName());
						params.put("waitInterval", 1000);
						newReceiver.configure(params);
						// Assigned only after configure, so no thread reads an unconfigured
						// receiver; a failed creation leaves it null, and the next call tries
						// again.
						receiver = newReceiver;
					}
				}
			}
			// Every call, including the first, calls receiveMsg with null. Any exception is
			// wrapped in BaseException.
			receiver.receiveMsg(null);
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}
}
