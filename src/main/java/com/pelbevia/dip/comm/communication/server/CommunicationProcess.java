/*
 * Callback for handling a decoded message together with the Netty event it arrived in.
 */
package com.pelbevia.dip.comm.communication.server;

import com.pelbevia.dip.comm.communication.MessageContext;

import org.jboss.netty.channel.MessageEvent;

public interface CommunicationProcess {
	//消息中的数据处理完毕后，再调用该回调函数
	public void process(MessageContext context,MessageEvent e);
}
