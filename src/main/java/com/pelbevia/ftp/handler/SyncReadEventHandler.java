/*
 * Server-side handler for event type "bfmsg". It streams the local file named in the message to
 * the socket, starting at the message's start point, and then disposes of the source file. If the
 * file has grown past the size in the message, nothing is sent. Instead the message is flagged
 * async with the new size, and its in-send cache entry is removed. After a complete send, the file
 * is either moved to backPath under a timestamped ".bak" name or deleted, depending on the message
 * flags and transfer sign. Each of these steps clears the cache entry.
 */
package com.pelbevia.ftp.handler;

import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.FtpContext;
import com.pelbevia.ftp.client.FtpClientUtils;
import com.pelbevia.ftp.util.FtpStringUtils;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncReadEventHandler implements FileEventHandler{
	private static final Logger logger = LoggerFactory.getLogger(SyncReadEventHandler.class);
	@Override
	public void handEvent(FileMsg msg, Socket client) {
		readFile(msg,client);
	}

	private void  readFile(FileMsg msg, Socket client) {
		RandomAccessFile raf = null ;
		OutputStream out = null ;
		File file = null ;
		String fullPath = msg.getName();
		// the default it must tranfer success
		boolean isfinied = true ;
		boolean b ;
		try {
			file = new File(fullPath.trim());
			// A missing file gets no data; the connection is just closed.
			if (!file.exists()) {
				logger.warn("file not exit in [{}]",fullPath);
				client.close();
				return ;
			}
			// check the file length with msg size
			long newLen = file.length();
			long oldLen = FtpStringUtils.getLongValue(msg.getSize());
			// A length above the recorded size means the file is still growing. For example, with
			// size 1000 and a 1500-byte file, the message gets size 1500 and async "true", and
			// close lingers up to 3 seconds.
			if(newLen > oldLen){
				logger.info("file not finised ........ need resend");
				isfinied = false ;
				msg.setAsync("true");
				msg.setSize(new StringBuilder(String.valueOf(newLen)).toString());
				// the datafile event is remove
				FtpClientUtils.finishedSend(fullPath);
				client.setSoLinger(true, 3);
				client.close();
				return ;
			}
			raf = new RandomAccessFile(file,"rw");
			byte[] buf = new byte[FtpContext.getInstance().getReadWriteBuffer()];
			long stp = FtpStringUtils.getLongValue(msg.getStartPoint());
			raf.seek(stp);
			int len = -1 ;
			out = client.getOutputStream();
			// Sends from the start point to the end of the file, which is at most the recorded
			// size.
			while ((len = raf.read(buf)) != -1) {
				out.write(buf,0,len);
			}
			out.flush();
			if(logger.isDebugEnabled()){
				logger.debug("finised write file :[{}] to propId :[{}]",
						fullPath,msg.getPropId());
			}
		} catch (Throwable th) {
			// Any failure clears the finished flag, so the source file stays in place and no cache
			// entry is removed.
			isfinied = false ;
			logger.error("write file error : ",th);
		}finally{
			try {
				if(raf != null){
					raf.close();
				}
				if(out != null){
					out.close();
				}
				if(client != null && !client.isClosed()){
					client.close();
				}
				raf = null ;
				out = null ;
				client = null ;
				if(file != null){
					// The backup name is the file name plus "_", the current milliseconds and
					// ".bak", under backPath.
					if(msg.isRemove() && isfinied){
						b = file.renameTo(new File(new StringBuilder(String.valueOf(msg.getBackPath()))
						.append(File.separator).append(file.getName()).append("_")
						.append(System.currentTimeMillis()).append(".bak").toString()));
						if(!b){
							b = FtpStringUtils.renameTo(file,new File(new StringBuilder(String.valueOf(msg
									.getBackPath())).append(File.separator).append(file.getName())
									.append("_").append(System.currentTimeMillis()).append(".bak")
									.toString()), msg.getPropId());
						}
						FtpClientUtils.finishedSend(fullPath);
					}
					if(msg.isDelete() && isfinied){
						file.delete();
						FtpClientUtils.finishedSend(fullPath);
					}
					// Sign-1 files still present after a complete send are deleted as well.
					if(msg.getTranSign() == 1 && isfinied && file.exists()){
						file.delete();
						FtpClientUtils.finishedSend(fullPath);
					}
				}
				msg = null ;
			} catch (Exception e) {
				logger.error("error:",e);
			}	
		}
	}

	@Override
	public String getEventType() {
		// The type string this handler answers to.
		return "bfmsg";
	}
}
