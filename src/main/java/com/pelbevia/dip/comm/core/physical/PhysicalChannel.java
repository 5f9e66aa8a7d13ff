/*
 * Ties one destination server to a bounded message queue and a communication client. bind
 * registers the channel in a map shared with other channels, keyed by the server ID, and then
 * starts the client. That client receives the same MessageReceiver that reads this queue. unbind
 * reverses this by removing the map entry, clearing the queue and stopping the client. The two
 * buffer methods only enqueue while the connect flag is set, so setConnectStatus(true) must come
 * before messages are accepted.
 */
package com.pelbevia.dip.comm.core.physical;

import com.pelbevia.dip.comm.commons.config.ServerMeta;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.client.CommunicationClient;
import com.pelbevia.dip.comm.core.MessageReceiver;
import com.pelbevia.dip.comm.core.commclient.CommunicationClientImpl;
import com.pelbevia.dip.comm.core.exception.EstablishPhysicalChannelException;
import com.pelbevia.dip.comm.core.exception.ServerQueueFullException;
import com.pelbevia.dip.comm.core.impl.MessageReceiverImpl;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 通道对象
 */
public class PhysicalChannel {
	/**
	 * 连接状态
	 */
	private volatile boolean connect= false;
	
	/**
	 * 通道对象集合对象引用
	 */
	private ConcurrentHashMap<String, PhysicalChannel> physicalChannels = null;
	
	/**
	 * 消息队列
	 */
	public BlockingQueue<MessageContext> messages;

	/**
	 * 消息传递接收类
	 */
	public MessageReceiver messageReceiver=null;
	
	/**
	 * 目的服务器信息
	 */
	public ServerMeta serverMeta =new ServerMeta();
	
	/**
	 * 阻塞超时时长
	 */
	public  Long timeOut;
	
	/**
	 * 客户端对象
	 */
	public  CommunicationClient client;
	
	/**
	 * 通道唯一标识
	 */
	public String ID;

	/**
	 * 构造器
	 */
	public PhysicalChannel() {
	}
	
	/**
	 * 构造器
	 */
	public PhysicalChannel(int bufferSize,ConcurrentHashMap<String, PhysicalChannel> physicalChannels) throws IOException {
		this.physicalChannels=physicalChannels;
		// The queue capacity is bufferSize, so offer fails once that many messages are waiting.
		messages =new LinkedBlockingQueue<MessageContext>(bufferSize);
		messageReceiver = new MessageReceiverImpl(messages);
	}

	/**
	 * 和服务端建立通道，并返回通道唯一标识ID
	 * @param dest 目的IP和端口号
	 * @return 通道唯一标识ID
	 */
	public String  bind(ServerMeta dest) throws Exception{
		// Clears leftovers from a previous binding, since pooled channels are reused.
		messages.clear();
		ID =dest.getID();
		// Only one channel may be bound per server ID; a second bind for the same ID throws before
		// any client is created.
		if(this.physicalChannels.containsKey(ID)){
			throw new EstablishPhysicalChannelException("The channel "+ID+" already exists!");
		}else{
			this.serverMeta.setServerAddress(dest.getServerAddress());
				this.serverMeta.setPort(dest.getPort());
			
			// Only address and port are copied from dest; user name and password are read from
			// this channel's own serverMeta.
			this.client = new CommunicationClientImpl(this.messageReceiver,this);
			this.client.start(this.serverMeta.getUserName(),this.serverMeta.getPasswd(),this.serverMeta.getServerAddress(), this.serverMeta.getPort());
		}
		
		// The channel is registered only after client.start returns, so a failed start leaves no
		// map entry.
		this.physicalChannels.put(ID, this);
		return ID;
	}

	/**
	 * 关闭通道
	 * @param suicide 是否为主动关闭
	 */
	public PhysicalChannel unbind(boolean suicide) {
		// Removes the map entry before stopping the client.
		this.physicalChannels.remove(ID);
		messages.clear();
		if (this.client != null) {
			this.client.stop();
			this.client = null;
		}
		return this;
	}

	/**
	 * 发送消息到通道缓存 
	 * @param mc 消息包对象
	 * @throws ServerQueueFullException
	 */
	public void sendBuffer(MessageContext mc) throws ServerQueueFullException {
		// While disconnected, the message is dropped without any exception.
		if(this.connect){
			if(!this.messages.offer(mc)){
				throw new ServerQueueFullException("channel queue has full!");
			}
		}
	}

	/**
	 * Same as sendBuffer, but a full queue never throws; older messages are discarded instead.
	 */
	public void sendAsyncBuffer(MessageContext mc) throws ServerQueueFullException {
		if(this.connect){
			if(!this.messages.offer(mc)){
				//丢弃最久消息
				do{
					// Removes the head, which is the oldest message. For example, with capacity 3
					// and a full queue, one poll frees a slot and the retried offer succeeds.
					this.messages.poll();
				}while(!this.messages.offer(mc));
			}
		}
	}

	/**
	 * 设置连接模式
	 * @param bConnect true--连接正常， false--连接异常
	 */
	public void setConnectStatus(boolean bConnect) {
		this.connect=bConnect;
	}

	/**
	 * 获取连接状态
	 * @return true--连接正常， false--连接异常
	 */
	public boolean getConnectStatus() {
		return this.connect;
	}

	public ServerMeta getServerMeta() {
		return serverMeta;
	}
}
