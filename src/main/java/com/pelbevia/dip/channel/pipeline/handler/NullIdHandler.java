/*
 * Pipeline step that drops messages whose decoded msgId is blank. It deletes the message's file
 * and returns commit(), so context.post is never reached; every other message goes on to the next
 * handler unchanged.
 */
package com.pelbevia.dip.channel.pipeline.handler;

import com.pelbevia.dip.channel.pipeline.AbstractHandler;
import com.pelbevia.dip.channel.pipeline.HandlerContext;
import com.pelbevia.dip.channel.pipeline.HandlerResult;
import com.pelbevia.tlq.base.TlqMessage;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 丢弃消息体中没有msgId字段的无用消息。
 */
public class NullIdHandler extends AbstractHandler {
	
	private Logger logger = LoggerFactory.getLogger(NullIdHandler.class);
	
	@Override
	public HandlerResult handle(HandlerContext context,Object data) {
		TlqMessage msgInfo = (TlqMessage)data;
		
		String msgIdStr=deCodeKeyStr(msgInfo,"msgId");
		//msgId为空则丢弃该消息。
		if(StringUtils.isBlank(blankStr(msgIdStr))){
			logger.info("delete the msgId is null msg.");
			delFile(msgInfo);
			return commit();
		}
		//进行后续处理
		return context.post(data);
	}
}
