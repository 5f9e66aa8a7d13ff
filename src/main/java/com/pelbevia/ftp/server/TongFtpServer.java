/*
 * Accepts TCP connections on a port and passes each accepted socket to a ServiceTask on
 * SocketUtils.serverThreadPool. bind opens the ServerSocket on the calling thread, then starts one
 * InnerThread that loops on accept until dispose clears _start and closes the socket. The volatile
 * _start flag is the state shared between the caller and that loop.
 */
package com.pelbevia.ftp.server;

import com.pelbevia.ftp.handler.ServerErrorHandler;
import com.pelbevia.ftp.server.task.ServiceTask;
import com.pelbevia.ftp.util.SocketUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @ClassName: TongFtpServer 
 * @Description: 客户端请求处理主程序
 *  
 */
public class TongFtpServer {

	private final static Logger logger = LoggerFactory
			.getLogger(TongFtpServer.class);

	private ServerSocket server;
	private volatile boolean _start = false;

	private int port = 40010;

	private ServerErrorHandler se = new ServerErrorHandler();
	
	public TongFtpServer(){

	}

	/**
	 * 绑定本机端口，并启动服务，不阻塞调用线程
	 * 
	 * @param port
	 */
	public void bind(int port) {
		this.port = port;
		// _start is set before the socket opens and reset if opening fails, so a later bind can
		// retry while a running server ignores repeat calls.
		if (!_start) {
			_start = true;
			try {
				this.server = new ServerSocket(this.port);
			} catch (IOException e) {

				logger.error("start file system error : ", e);
				_start = false;
				return;
			}

			new InnerThread().start();
		}
	}

	private class InnerThread extends Thread {

		public void run() {
			logger.info(
					"start a file system and bind the port [{}] ok", port);
			while (_start) {
				try {
					Socket client = server.accept();
					SocketUtils.serverThreadPool.execute(new ServiceTask(client));
				} catch (Throwable e) {
					
					// Catching Throwable keeps the accept loop alive after any single failure,
					// including the exception a blocked accept throws when dispose closes the
					// socket.
					se.handError(e);
				}
			}
		}
	};

	/**
	 * 停止接收连接
	 * */
	public void dispose() {
		// The flag is cleared before closing, so after the close interrupts accept, the loop's
		// next check ends it.
		_start = false;
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				logger.error("stop file system error : ", e);
			}
		}
	}
	
	/**
	 * 实现启动ftp服务
	 * */
	public static void main(String[] args) {
		new TongFtpServer().bind(40010);

	}

}
