/*
 * Tracks in-progress sends in a shared cache keyed by full path, and runs one client-side pull of
 * a file. The send check and finishedSend look up and remove entries by path. loadFile builds a
 * TongFtpClient, connects, loads the file and then closes the client, returning the outcome as a
 * boolean.
 */
package com.pelbevia.ftp.client;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.ftp.FileMsg;

import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpClientUtils {
	private static final Logger	logger	= LoggerFactory
												.getLogger(FtpClientUtils.class);
	/**
	 * 是否有发送任务
	 */
	public static boolean hasInsendTask(String fullPath) {
		// Any cached element under the path counts as an in-progress send. Its value is never
		// inspected.
		Element ret = CacheContext.getInstance().getElement(fullPath);
		if (ret == null) {
			return false;
		}
		return true;
	}

	public static void finishedSend(String fullPath) {
		CacheContext.getInstance().removeElement(fullPath);
	}

	public static void cacheFileMsg(FileMsg msg) {
		CacheContext.getInstance().cacheSystemElement(new CacheElement(msg, "sendMsg"));
	}
	/**
	 * 客户端主动读模式
	 */
	public static boolean loadFile(String host,int port,FileMsg msg) {
		TongFtpClient tc = new TongFtpClient(host, port);
		try {
			tc.connect();
			tc.loadFile(msg);
		} catch (Exception e) {
			// A failure from connect or loadFile is logged and reported as false. The finally
			// block still runs.
			logger.error("error : ",e);
			return false;
		}finally{
			// While the socket is open, a zero linger makes the close drop unsent data instead of
			// waiting for it.
			if(!tc.isClose()){
				tc.setSologin(0);
			}
			tc.close();
			msg = null ;
			tc = null ;
		}
		return true;
	}
	
}
