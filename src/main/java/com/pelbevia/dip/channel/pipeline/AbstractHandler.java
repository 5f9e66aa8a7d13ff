/*
 * Shared helpers for pipeline handlers that process TLQ messages: reading Base64-encoded message
 * properties, locating and deleting the received data file, and building result codes (commit 0,
 * complete 1, rollback -1, composite -2, control -3).
 */
package com.pelbevia.dip.channel.pipeline;

import com.pelbevia.dip.channel.record.IRecorder;
import com.pelbevia.dip.channel.record.RecorderHolder;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.PlatFormBase64;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.tlq.base.TlqMessage;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHandler implements Handler {
	private Logger logger = LoggerFactory.getLogger(AbstractHandler.class);

	/**
	 * Returns the decoded property, or null when the property is empty or when reading or decoding
	 * throws, so callers must handle null.
	 */
	protected String deCodeKeyStr(TlqMessage msgInfo, String keyStr) {
		try {
			String valStr = msgInfo.getStringProperty(keyStr);
			if (StringUtil.isEmptyStr(valStr)) {
				return null;
			}
			valStr = PlatFormBase64.deCodetoString(valStr);
			return valStr;
		} catch (Exception e) {
			logger.error("deCode occurs error:",e);
			return null;
		}
	}
	
	/**
	 * Treats the literal text "null" the same as a null reference.
	 */
	protected String blankStr(String str){
		if ("null".equals(str) || str == null) {
			str = null;
		}
		return str;
	}
	
	/**
	 * 删除源文件
	 */
	protected boolean delFile(TlqMessage msgInfo){
		try {
			String srcPath = getFilePath(msgInfo);
			logger.debug("delete file:[{}]",srcPath);
			if(!StringUtils.isNotEmpty(srcPath)){
				return false;
			}
			String msgid = new String(msgInfo.MsgId);
			File srcFile = new File(srcPath);
			
			// Replaces the third character of the message id with an underscore, e.g. "ABCDEF"
			// becomes "AB_DEF", to form the name prefix of the copy in the receive directory; an
			// id shorter than three characters throws and delFile returns false.
			msgid = msgid.substring(0,2)+"_"+msgid.substring(3, msgid.length());
			
			String rcvDir = MngAgent.getSysConfiger().getTlqRcvfileDir();
			srcPath = rcvDir+File.separator+msgid+"_"+srcFile.getName();
			
			File file = new File(srcPath);
			if (file.exists()) {
				logger.debug("delete the repeat file:"+file.getPath());
				file.delete();
			}
			// The source file is removed only when its canonical path lies under the configured
			// receive directory.
			if (srcFile.exists()) {
				if (isWithinDir(new File(rcvDir == null ? "" : rcvDir), srcFile)) {
					logger.debug("delete the repeat file:"+srcFile.getPath());
					srcFile.delete();
				} else {
					logger.warn("file is outside the receive directory, not deleted:"+srcFile.getPath());
				}
			}
			// true means the path was non-empty, not that either file was actually deleted.
			return true;
		}catch (Exception e){
			logger.error("error :"+e);
			return false;
		}
	}
	
	private boolean isWithinDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Appending the separator stops a sibling such as /data/rcv2 from matching the base
		// /data/rcv.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
	
	protected String getFilePath(TlqMessage msgInfo){
		String srcPath = null;
		try{
			// Splits on quote-space-quote; for the data "a" "b/c.txt" the second part b/c.txt"
			// gets its leading quote back, giving "b/c.txt". Any other part count uses the whole
			// data, and a decoding error returns null.
			String msgdata[] = new String(msgInfo.getMsgData(),
			"GBK").split("\" \"");
			if (msgdata.length == 2) {
				srcPath = "\"" + msgdata[1];
			} else {
				srcPath = new String(msgInfo.getMsgData(), "GBK");
			}
		}catch (Exception e){
			logger.error("error :"+e);
		}
		
		return srcPath;
	}
	
	protected IRecorder getRecorder(){
		return RecorderHolder.getInstance().getRecorder();
	}
	
	protected HandlerResult commit(){
		HandlerResult handleResult = new HandlerResult();
		handleResult.setCode(0);
		return handleResult;
	}
	
	protected HandlerResult rollback(){
		HandlerResult handleResult = new HandlerResult();
		handleResult.setCode(-1);
		return handleResult;
	}
	
	protected HandlerResult control(){
		HandlerResult handleResult = new HandlerResult();
		handleResult.setCode(-3);
		return handleResult;
	}
	
	protected HandlerResult composite(){
		HandlerResult handleResult = new HandlerResult();
		handleResult.setCode(-2);
		return handleResult;
	}
	protected HandlerResult complete(){
		HandlerResult handleResult = new HandlerResult();
		handleResult.setCode(1);
		return handleResult;
	}
}
