/*
 * Reads one request header from an accepted socket and parses it into a FileMsg. The header is
 * every line up to the first blank line or end of stream. Async messages are put in the system
 * cache under "fmsg" and the connection is dropped. Otherwise the message's event selects a
 * FileEventHandler from FtpContext, which takes over the socket. When no handler matches or any
 * step throws, the socket is closed through SocketUtils.closeClient.
 */
package com.pelbevia.ftp.server.task;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.FtpContext;
import com.pelbevia.ftp.handler.FileEventHandler;
import com.pelbevia.ftp.util.SocketUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @ClassName: ServiceTask 
 * @Description: 处理客户端请求
 *  
 */
public class ServiceTask implements Runnable {

	private final static Logger logger = LoggerFactory
			.getLogger(ServiceTask.class);

	/** 会话 */
	private Socket client;

	public ServiceTask(Socket client) {
		this.client = client;
	}
 
	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(client
					.getInputStream()));
			String line = null;
			StringBuilder sb = new StringBuilder();
			// readLine strips line terminators, so each line is re-joined with \r\n before
			// fromString parses the whole header.
			while ((line = br.readLine()) != null && !"".equals(line)) {
				sb.append(line).append("\r\n");
			}
			FileMsg fm = new FileMsg();
			fm.fromString(sb.toString());
			if (logger.isDebugEnabled()) {
			
				logger.debug(
						"recv a file msg for event:[{}] and asycn :[{}] and resource file name :[{}]",
						fm.getEvent(), fm.getAsync(), fm.getName());
			}

			if (fm.isAsync()) {// 异步
				
				CacheContext.getInstance().cacheSystemElement(new CacheElement(fm,"fmsg"));

				br.close();

				if (!client.isClosed()) {
					// SO_LINGER on with a zero timeout makes close reset the connection at once
					// instead of waiting to flush unsent data.
					client.setSoLinger(true, 0);
				}
				client.close();
				client = null;
				return;
			}

			FileEventHandler fe = FtpContext.getInstance().getEventHandler(
					fm.getEvent());
			if (fe != null) {
				// The handler owns the socket from here, so this task returns without closing it.
				fe.handEvent(fm, client);
				return;
			}
		
			logger.info("not found handler for this file msg [{}]",fm.getEvent());
			SocketUtils.closeClient(client);
			return;
		} catch (Exception e) {
		
			logger.error("errpr:",e);
			SocketUtils.closeClient(client);
		}
	}

}
