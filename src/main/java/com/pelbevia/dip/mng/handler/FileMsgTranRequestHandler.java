/*
 * Accepts file-transfer messages by parsing the fmsg property as JSON into a FileMsg, logging its
 * event and async flag, and adding it to the system cache as a CacheElement of type filetran.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.ftp.FileMsg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMsgTranRequestHandler implements IAgentHandler{
	private static final Logger logger = LoggerFactory.getLogger(FileMsgTranRequestHandler.class);
	@Override
	public String getHandlerCode() {
		return "filetran";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		// Throwable is caught so that failures in reading, parsing or caching the message come
		// back as response code -1 with the exception message instead of propagating to the
		// caller.
		try{
			String msg  = (String)request.getProperties().get("fmsg");
			FileMsg fm= JsonHelper.fromJson(msg, FileMsg.class);
			logger.info("recv a tran file msg for event :[{}] and asycn:[{}]",fm.getEvent(),fm.getAsync());
			CacheContext.getInstance().cacheSystemElement(new CacheElement(fm,"filetran"));
		}catch(Throwable e){
			e.printStackTrace();
			logger.error("error:",e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
		}
		return resp;
	}

}
