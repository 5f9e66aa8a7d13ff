/*
 * Handles incoming file-message sockets. dispaterFileEvent reads header lines up to the first
 * blank line and builds a FileMsg from them. An async message is cached and its connection closed,
 * while a sync message leaves the socket open and passes it to a ServiceTask on the shared pool.
 * closeClient closes a socket and swallows any error.
 */
package com.pelbevia.ftp.util;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.server.task.ServiceTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketUtils {

	private static final Logger logger = LoggerFactory.getLogger(SocketUtils.class);
	
	/**
	 * Because the LinkedBlockingQueue is unbounded, the pool stays at its 20 core threads and
	 * extra tasks wait in the queue rather than growing it toward 200.
	 */
	public static ExecutorService serverThreadPool = new ThreadPoolExecutor(20, 200, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	
	public static void closeClient(Socket client) {
		try {
			if (client != null) {
				client.close();
			}
			client = null;
		} catch (Exception e1) {
		}
	}

	public static void dispaterFileEvent(Socket client) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(client.getInputStream()));
			String line = null;
			StringBuilder sb = new StringBuilder();
			// Lines are re-joined with CRLF; a blank line or the end of the stream ends the
			// header.
			while ((line = br.readLine()) != null) {
				if ("".equals(line))
					break;
				sb.append(line).append("\r\n");
			}
			FileMsg fm = new FileMsg();
			fm.fromString(sb.toString());
			logger.info("recv a file msg for event :[{}] and asycn:[{}]", fm.getEvent(),  fm.getAsync());
                                     
			if (fm.isAsync()) {
				CacheContext.getInstance().cacheSystemElement(new CacheElement(fm,"fmsg")); //把结果信息事件进行缓存，等地传送。
				br.close();
				client.close();
				client = null;
				return;
			} else {
				// The reader is left open here, because closing a socket's input stream closes the
				// socket that the task still needs.
				serverThreadPool.execute(new ServiceTask(client));//进行同步处理。
			}		
		} catch (Exception e) {	
			e.printStackTrace();
			closeClient(client);
		}
	}

}
