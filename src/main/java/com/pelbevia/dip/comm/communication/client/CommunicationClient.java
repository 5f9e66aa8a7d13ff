/*
 * Contract for a client that is started with a server's credentials and address and stopped
 * without arguments.
 */
package com.pelbevia.dip.comm.communication.client;

/**
 * 客户端接口: 连接到指定服务端并发送通道中的消息
 */
public interface CommunicationClient {

	public void start(String username, String passwd, String ip, int port) throws Exception;

	public void stop();
}
