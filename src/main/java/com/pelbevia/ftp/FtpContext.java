/*
 * Process-wide holder of FTP settings, the event-handler registry and the FTP server. getInstance
 * creates it on the first call, init binds a new server to ftpPort, and close shuts the shared
 * socket thread pool and disposes that server, so init must run before close.
 */
package com.pelbevia.ftp;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.ftp.handler.FileEventHandler;
import com.pelbevia.ftp.server.TongFtpServer;
import com.pelbevia.ftp.util.SocketUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpContext {


	private final static Logger logger = LoggerFactory.getLogger(FtpContext.class);
	
	private static FtpContext instance;

	private Map<String, FileEventHandler> fileHands = new HashMap<String, FileEventHandler>();

	private int ftpPort = 40010; // 监听端口

	private int brokenTime = 10; // 心跳检测时间

	private TongFtpServer fts;

	private int readWriteBuffer = 8092; //读写缓存
	private FtpContext() {
	}

	public static FtpContext getInstance() {
		if (instance == null)
			instance = new FtpContext();
		return instance;
	}

	public void setFileEventHandler(List<FileEventHandler> handlers) {
		if (handlers == null || handlers.size() == 0)
			return;

		// Each handler is removed from the caller's list as it is registered, so the list is empty
		// afterwards.
		Iterator<FileEventHandler> it = handlers.iterator();
		while (it.hasNext()) {
			FileEventHandler fe = it.next();
			// A later handler with the same event type replaces the earlier one.
			fileHands.put(fe.getEventType(), fe);
			it.remove();
		}
		handlers = null;
	}

	public FileEventHandler getEventHandler(String type) {
		// Returns null for an event type that has no registered handler.
		return fileHands.get(type);
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(int ftpPort) {
		this.ftpPort = ftpPort;
	}

	/**
	 * Set ftpPort before calling this; changing it afterwards does not rebind the running server.
	 */
	public void init() {
		fts = new TongFtpServer();
		fts.bind(ftpPort);
		
		logger.info("init ftpcontext ok!");
	}

	public void close() {

		SocketUtils.serverThreadPool.shutdown();
		fts.dispose();
	}

	public int getBrokenTime() {
		return brokenTime;
	}

	public void setBrokenTime(int brokenTime) {
		this.brokenTime = brokenTime;
	}

	public int getReadWriteBuffer() {
		return readWriteBuffer;
	}

	public void setReadWriteBuffer(int readWriteBuffer) {
		this.readWriteBuffer = readWriteBuffer;
	}

	
	public static void main(String[] args) {
		FtpContext.getInstance();
		
	    CacheContext.getInstance();
		
	}

}
