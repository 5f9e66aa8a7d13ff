/*
 * Pulls one file from a remote peer over a plain socket. The request message is written to the
 * socket, and the reply bytes are written into a local temp file from the message's start offset.
 * The temp file is then moved to its destination. connect must run before loadFile, because
 * loadFile reads and writes through the socket field that connect sets and close clears. When a
 * write fails, the message's start point is set to the position reached, so a later call can
 * resume from there.
 */
package com.pelbevia.ftp.client;

import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.FtpContext;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.ftp.util.FtpStringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端主动请求数据
 */
public class TongFtpClient {
	private static final Logger	logger	= LoggerFactory.getLogger(TongFtpClient.class);
	/**
	 * Set by connect and set back to null by close. isClose treats null as closed.
	 */
	private Socket	client;
	private String	host;
	private int	port;

	public TongFtpClient(String host, int port) {
		this.host = host;
		this.port = port;
	}
	public void setSologin(int time) {
		try {
			client.setSoLinger(true, time);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isClose() {
		if(client != null ){
			return client.isClosed();
		}
		return true ;
	}

	public void connect() {
		try {
			client = new Socket(host, port);
		} catch (Exception e) {
			logger.error("connect to server error : ",e);
			// The error is logged and not rethrown, and the socket field is left null.
			this.close();
		}
	}

	public void connect(boolean solinger) {
		try {
			client = new Socket();
			// The connect times out after 5000 ms. With solinger set, close lingers for the
			// configured broken time.
			client.connect(new InetSocketAddress(host, port), 5000);
			if(solinger){
				client.setSoLinger(true, FtpContext.getInstance().getBrokenTime());
			}
		} catch (Exception e) {
			logger.error("connect to server error : ",e);
			this.close();
		}
	}

	public void close() {
		if (client != null) {
			try {
				client.close();
				// The field is nulled only after a successful close. If close throws, the socket
				// reference stays.
				client = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void loadFile(FileMsg msg) throws Exception{
		String fullPath = null ;
		String fileId = FtpStringUtils.getTempstampFileName();
		// With transfer sign 1 and a destination node other than the local one, the file goes
		// under TLQTEMPPATH with a timestamp prefix, e.g. "<fileId>_report.txt". Every other case
		// goes to destPath/realName.
		if(msg.getTranSign() == 1){
			String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
			if(!localNodeId.equals(msg.getDestNodeId())){
				fullPath = new StringBuilder(String.valueOf(FtpFileUtils.TLQTEMPPATH)).append(File.separator)
				.append(fileId).append("_").append(msg.getRealName()).toString();
			}else{
				fullPath = new StringBuilder(String.valueOf(msg.getDestPath())).append(File.separator)
				.append(msg.getRealName()).toString();
			}
		}else{
			fullPath = new StringBuilder(String.valueOf(msg.getDestPath())).append(File.separator)
			.append(msg.getRealName()).toString();
		}
		File path = new File(fullPath);
		String newName = fullPath ;
		// when the destPath is not exit to mkdir
		if(!path.getParentFile().exists()){
			boolean b = path.getParentFile().mkdirs();
			logger.info("the dest path :[{}] not exit and mkdir ret :[{}]",
					path.getParentFile().getPath(),b);
		}
		logger.info("file name:[{}] to destPath:[{}]",msg.getName(),fullPath);
		// The request goes out first, and the peer answers with the file content on the same
		// socket.
		client.getOutputStream().write(msg.toByte());
		client.getOutputStream().flush();
		boolean ret = false ;
		// If the message already names a temp file, writing continues into it. Otherwise fullPath
		// plus ".bak" is used and stored in the message, so a retry reuses it.
		if (StringUtils.isNotEmpty(msg.getTempFile())) {
			File temp = new File(msg.getTempFile());
			ret = doTempFile(temp,msg);
			if(ret){
				File finised = new File(fullPath);
				if(!finised.exists()){
					// A plain rename is tried first, with FtpStringUtils.renameTo as the fallback.
					// If the destination already exists, storeFilePolicy handles the file instead.
					boolean b = temp.renameTo(new File(fullPath));
					if(!b){
						FtpStringUtils.renameTo(temp,new File(fullPath),msg.getPropId());
					}
				}else{
					FtpStringUtils.storeFilePolicy(temp, newName, msg);
				}
			}
		}else{
			String tempname = new StringBuilder(fullPath).append(".bak").toString();
			File file = new File(tempname);
			msg.setTempFile(tempname);
			ret = doTempFile(file,msg);
			if(ret){
				File finised = new File(fullPath);
				if(!finised.exists()){
					boolean b = file.renameTo(new File(fullPath));
					if(!b){
						b = FtpStringUtils.renameTo(file,new File(fullPath),msg.getPropId());
					}
				}else{
					FtpStringUtils.storeFilePolicy(file, newName, msg);
				}
			}
		}
		// Only the write result decides success here. The rename outcome is not checked.
		if(!ret){
			throw new IOException(new StringBuilder("load file ").append(msg.getName())
					.append(" failed").toString());
		}
		// For sign 1 the message name becomes the final local path.
		if(msg.getTranSign() == 1){
			msg.setName(fullPath);
		}
		logger.info("file name [{}] to destPath:[{}] ",msg.getName(),fullPath);
	}

	private boolean doTempFile(File temp,FileMsg msg) {
		// The start point string is parsed to a long. Seeking there keeps the earlier bytes: a
		// start of 1024 writes from byte 1024 onward.
		long st = FtpStringUtils.getLongValue(msg.getStartPoint());
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(temp,"rw");
			raf.seek(st);
			writeFile(raf, msg);
			return true ;
		} catch (Throwable th) {
			logger.error(new StringBuilder("load file ").append(msg.getName())
					.append(" error :").toString(),th);
			return false ;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					logger.error("close temp file error : ",e);
				}
			}
		}
	}

	private void  writeFile(RandomAccessFile raf, FileMsg msg)throws IOException {
		long size = FtpStringUtils.getLongValue(msg.getSize());
		long current = FtpStringUtils.getLongValue(msg.getStartPoint());
		logger.info("file size : [{}] and current point : [{}]",
		size,current);
		byte[] bb = new byte[FtpContext.getInstance().getReadWriteBuffer()];
		int len = -1;
		try {
			InputStream in = client.getInputStream();
			boolean shut = true ;
			// Reading stops at end of stream or once current reaches size. With size 4096, start
			// 1024 and three full 1024-byte reads, current hits 4096 and the loop ends without
			// waiting for end of stream.
			while ((len = in.read(bb)) != -1) {
				shut = false ;
				raf.write(bb, 0, len);
				current += len ;
				if(current >= size){
					break ;
				}
			}
			// The input stream is closed only if data arrived and the socket is still open.
			// Closing a socket's input stream also closes the socket.
			if(!shut && !client.isClosed()){
				in.close();
			}
			raf.close();
		} catch (Throwable th) {
			// 当前已经读数据的位置
			msg.setStartPoint(new StringBuilder(String.valueOf(current)).toString());
			// Wrapped after the start point is recorded. doTempFile catches it and returns false.
			throw new IOException(th);
		}
	}
}
