/*
 * Last handler in each channel's pipeline. It records connected channels in the server's shared
 * group, hands decoded messages to the SyncServerProcess, and closes channels on pipeline errors.
 * One instance is shared by every channel, so its fields are shared state across connections.
 * Heartbeats produced by DXPProtocolParse are recognised by a fixed DXPID and only logged.
 */
package com.pelbevia.dip.comm.communication.server.impl;

import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.server.serverprocess.SyncServerProcess;

import java.net.SocketAddress;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class CommunicationHandlerImpl extends SimpleChannelHandler {
	
	final Logger logger = Logger.getLogger(CommunicationHandlerImpl.class);
	private SyncServerProcess process=null;   //呼叫方做的回调类

	private String username;
	private String passwd;
	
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
	
	public CommunicationHandlerImpl(String username, String passwd){
		this.username=username;
		this.passwd=passwd;
	}
	
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception{
		super.channelOpen(ctx, e);
	}

	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		SocketAddress sa = e.getChannel().getRemoteAddress();
		// Joining allChannels lets the server's stop() close this connection as well.
		CommunicationServerImpl.allChannels.add(e.getChannel());
		super.channelConnected(ctx, e);
		logger.info(sa + "/" + e.getChannel().getId()	+ "channelConnected");
	}

	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		MessageContext mc=(MessageContext)e.getMessage();
		if(mc!=null){
			try {
				String id=mc.getDXPID();
				// DXPProtocolParse sets this id on a zero-length frame. Any message whose DXPID
				// equals it is also treated as a heartbeat and never reaches the callback.
				if (id != null && id.equals("DDD335B1-57CC-4081-815D-FDE5173A5702")) {
					// 心跳包
					logger.info("heart beat!");
				}else {
					logger.info("messageReceived..." + mc.getDXPID());
					// The process must be set through set_process before traffic arrives. If it is
					// null, the resulting exception is caught below and only logged.
					process.process(mc, e);
				}
			} catch (Exception e1) {
				logger.error("exception,messageReceived..." + mc.getDXPID());
				logger.error(e1.getMessage(),e1);
			}
		}else{
			logger.error("message context is null "+e.getChannel());
		}
	}

	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		logger.error(e.getCause().getMessage());
		logger.info(e.getChannel().getRemoteAddress() + "/" + e.getChannel().getId() + " exceptionCaught");
		// Any exception in the pipeline closes the connection, including a bad magic or length
		// thrown by the decoder.
		e.getChannel().close();
	}

	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		super.channelClosed(ctx, e);
	}

	public void channelDisconnected(ChannelHandlerContext ctx,
			ChannelStateEvent e) throws Exception {
		super.channelDisconnected(ctx, e);
	}

	public SyncServerProcess get_process() {
		return process;
	}

	public void set_process(SyncServerProcess process) {
		this.process = process;
	}
}
