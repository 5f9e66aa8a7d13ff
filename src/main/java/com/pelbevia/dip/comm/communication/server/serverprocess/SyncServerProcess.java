/*
 * Dispatches each decoded message received on a Netty channel by its type. Response messages go to
 * the ClientHelper to wake a waiting caller. Plain Request messages go to the user's
 * ServerCommProcess, and the answer is sent back through the ClientHelper. Request_Response
 * messages are checked against the configured username and password and answered directly on the
 * same channel as a framed, Kryo-serialized reply. The handler, credentials and ClientHelper are
 * all set after construction, and encoding or DXPException failures are logged and swallowed.
 */
package com.pelbevia.dip.comm.communication.server.serverprocess;

import com.pelbevia.dip.comm.commons.DXPException;
import com.pelbevia.dip.comm.commons.MessageType;
import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.encoder.KryoSerialize;
import com.pelbevia.dip.comm.communication.encoder.impl.KryoSerializeImpl;
import com.pelbevia.dip.comm.communication.server.CommunicationProcess;
import com.pelbevia.dip.comm.core.api.ClientHelper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;

/**
 * 
 * 同步server 处理类
 */
public class SyncServerProcess implements CommunicationProcess {
	final Logger logger = Logger.getLogger(SyncServerProcess.class);

	/**
	 * User handler for Request and Request_Response messages. If it is null, Request messages are
	 * logged and dropped, while an authenticated Request_Response is still answered, with an empty
	 * body.
	 */
	private ServerCommProcess scp = null;
	private KryoSerialize dxpserialize = new KryoSerializeImpl();

	/**
	 * Compared with the receiver credentials of each Request_Response message. Both the username
	 * and the password must match exactly for the handler to run.
	 */
	private String username = null;

	private String passwd = null;

	/**
	 * Used both to deliver incoming Response messages to waiting callers and to send replies to
	 * Request messages. When it is null, both kinds are dropped without a reply.
	 */
	private ClientHelper client = null;

	public ClientHelper getClient() {
		return client;
	}

	public void setClient(ClientHelper client) {
		this.client = client;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	/**
	 * Constructor
	 * 
	 * @param scp
	 *            user process interface
	 */
	public SyncServerProcess(final ServerCommProcess scp) {
		this.scp = scp;
	}

	/**
	 * 处理收到的消息
	 * 
	 * @param mc
	 *            MessageContext
	 * @param me
	 *            MessageEvent
	 */
	@Override
	public void process(final MessageContext mc, MessageEvent me) {
		String rtncontent = "";
		if (mc == null) {
			logger.error("error: messagecontext=====null");
			return;
		}
		logger.debug("received: type[" + mc.getType() + "] pid[" + mc.getDXPID()
				+ "],from[" + me.getRemoteAddress() + "]");
		try {
			if (mc.getType() == MessageType.Response) {
				// Client收到Response消息, 唤醒等待的线程
				if (client != null)
					client.getClientAssist().messageEvent(mc);
				return;
			} else if (mc.getType() == MessageType.Request) {
				MessageContext asyncmc = null;
				// The body is decoded as UTF-8 text only for the synchronous handler. The one_way
				// and async branches pass the whole MessageContext instead.
				String temp = new String(mc.getBody().array(), "UTF-8");
				// The DXP_Mode header picks the exchange. "one_way" gets no reply. "async_request"
				// replies with the body and headers of the MessageContext the handler returns. Any
				// other value, or none, is handled as string in, string out.
				String header = (String) mc.getHeader("DXP_Mode");
				if (header != null && header.equals("one_way")) {
					// one_way之间收发消息的应用，客户端无需关心是否需要返回消息，通信框架只发送消息。
					if (scp != null) {
						scp.processMC(mc);
					} else {
						logger.error("scp not set error!");
					}
					return;
				} else if (header != null && header.equals("async_request")) {
					// 异步之间收发消息
					if (scp != null) {
						asyncmc = scp.processMC(mc);
					} else {
						logger.error("scp not set error!");
						return;
					}
				} else {
					// 同步之间收发消息
					if (scp != null)
						rtncontent = scp.process(temp);
					else {
						logger.error("scp not set error!");
						return;
					}
				}
				// The reply reuses the request DXPID so the caller's ClientAssist can find its
				// pending MessageInvokeContext. It also swaps the caller and receiver metadata so
				// the reply routes back to the sender.
				MessageContext response = new MessageContext();
				ByteBuffer bf = null;
				if (header != null && header.equals("async_request")) {
					// 异步
					bf = asyncmc.getBody();
					response.getAllHeader().putAll(asyncmc.getAllHeader());
				} else { // 同步
					bf = ByteBuffer.wrap(rtncontent.getBytes("UTF-8"));

				}
				response.setBody(bf);
				response.setDXPID(mc.getDXPID());
				response.setType(MessageType.Response);
				response.setCallerServerMeta(mc.getReceiverServerMeta());

				// 获取客户端ip地址
				String ipaddress = me.getChannel().getRemoteAddress().toString();
				int i = ipaddress.lastIndexOf(":");
				String clientIp = ipaddress.substring(1, i);
				mc.getCallerServerMeta().setServerAddress(clientIp);
				response.setReceiverServerMeta(mc.getCallerServerMeta());

				// 如果服务器是client的话，必需创建发送队列
				if (client != null) {
					client.getClientAssist().createRequestQueue("testclient");
					client.getClientAssist().sendRemoteMessage(response);
				}
				return;
			} else if (mc.getType() == MessageType.Request_Response) {

				String temp = new String(mc.getBody().array(), "UTF-8");
				// If either the username or the password differs from the values set on this
				// instance, the handler is skipped and the fixed error text becomes the reply
				// body.
				if (mc.getReceiverServerMeta().getUserName().equals(username)
						&& mc.getReceiverServerMeta().getPasswd()
								.equals(passwd)) {
					if (scp != null)
						rtncontent = scp.process(mc);
				} else {
					rtncontent = "username/passwd error!";
				}
				ByteBuffer buffer = null;
				MessageContext response = new MessageContext();
				response.setDXPID(mc.getDXPID());
				response.setType(MessageType.Response);
				ByteBuffer bf = null;

				bf = ByteBuffer.wrap(rtncontent.getBytes("UTF-8"));
				response.setBody(bf);
				// The reply is framed as the COMMMAGIC int, then a 4-byte length, then the Kryo
				// bytes, so a 120-byte serialized reply is written as 128 bytes.
				buffer = dxpserialize.serialize(response);
				ChannelBuffer cb = ChannelBuffers.dynamicBuffer();
				cb.writeInt(CommConstants.COMMMAGIC);
				cb.writeInt(buffer.limit());
				cb.writeBytes(buffer);
				// If the channel has already closed, the reply is discarded, and the listener
				// takes no action on completion.
				if (me.getChannel().isConnected()) {
					ChannelFuture cf = me.getChannel().write(cb);
					cf.addListener(new ChannelFutureListener() {
						public void operationComplete(ChannelFuture future) {
							if (future.isDone()) {
								if (future.isSuccess()) {

								}

							}
						}
					});
				}
				return;
			} else {
				logger.error("Message.type unknow!!!!!!");
				return;
			}
		} catch (UnsupportedEncodingException e1) {
			logger.error("error ", e1);
			return;
		} catch (DXPException e) {
			logger.error("error ", e);
			e.printStackTrace();
			return;
		}

	}

	public void setServerCommProcess(ServerCommProcess scp) {
		this.scp = scp;
	}

	public ServerCommProcess getServerCommProcess() {
		return this.scp;
	}

}
