/*
 * Pipeline step that discards already-received messages. It looks up the receive record for
 * flowId, subId and msgId through the recorder. If any row comes back, it deletes the file and
 * returns commit(); otherwise it forwards to the next handler.
 */
package com.pelbevia.dip.channel.pipeline.handler;

import com.pelbevia.dip.channel.pipeline.AbstractHandler;
import com.pelbevia.dip.channel.pipeline.HandlerContext;
import com.pelbevia.dip.channel.pipeline.HandlerResult;
import com.pelbevia.tlq.base.TlqMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询重复消息
 */
public class RepeatHandler extends AbstractHandler {
	
	private Logger logger = LoggerFactory.getLogger(RepeatHandler.class);
	
	@Override
	public HandlerResult handle(HandlerContext context,Object data) {
		
		TlqMessage msgInfo = (TlqMessage)data;
		
		// Long.valueOf throws NumberFormatException for a missing or non-numeric msgId.
		Long msgId=Long.valueOf(deCodeKeyStr(msgInfo,"msgId"));
		String propId=blankStr(deCodeKeyStr(msgInfo,"flowId"));
		String subId=blankStr(deCodeKeyStr(msgInfo,"subId"));
		
		//这里判断msgId是否重复
		Map<String, Object> repeatRecord = getRecorder().repeatRecord(propId, subId, msgId);
		// Any matching row counts as a repeat whatever its compensateState, unlike isRepeatRecord,
		// which excludes records awaiting compensation.
		if(repeatRecord!=null && repeatRecord.size()>0){
			logger.info("flowId:[{}]、subId:[{}]、msgId:[{}] is repeat msg!",propId,subId,msgId);
			//删除文件。
			delFile(msgInfo);
			return commit();
		}
		//进行后续处理
		return context.post(data);
	}
}
