/*
 * Checks a message against any pending compensation record for its flow and sub id before passing
 * it down the chain. A record with another message id causes the message and its file to be
 * dropped with commit. A matching record is deleted first, and a failed delete returns rollback.
 */
package com.pelbevia.dip.channel.pipeline.handler;

import com.pelbevia.dip.channel.pipeline.AbstractHandler;
import com.pelbevia.dip.channel.pipeline.HandlerContext;
import com.pelbevia.dip.channel.pipeline.HandlerResult;
import com.pelbevia.tlq.base.TlqMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeHandler extends AbstractHandler {
	private Logger logger = LoggerFactory.getLogger(CompositeHandler.class);

	@Override
	public HandlerResult handle(HandlerContext context, Object data) {
		TlqMessage msgInfo = (TlqMessage) data;
		// msgId must be present and numeric; otherwise Long.valueOf throws out of handle.
		Long msgId = Long.valueOf(deCodeKeyStr(msgInfo, "msgId"));
		String propId = blankStr(deCodeKeyStr(msgInfo, "flowId"));
		String subId = blankStr(deCodeKeyStr(msgInfo, "subId"));

		Map<String,Object> compensateRecord = getRecorder().compensateRecord0(propId, subId);
		if(null != compensateRecord && compensateRecord.size() > 0) {
			// The record's msgId value must be a Long, as the cast and unboxing require.
			long recordMsgId = (Long)compensateRecord.get("msgId");
			if(recordMsgId != msgId.longValue()) {
				logger.info("flowId:[{}]、subId:[{}]、msgId:[{}] is dropped!", propId, subId, msgId);
				delFile(msgInfo);
				return commit();
			} else {
				int delete = getRecorder().delete(propId, subId, msgId.longValue());
				if(delete <= 0){
					logger.info("flowId:[{}]、subId:[{}]、msgId:[{}] is failed to compensated!", propId, subId, msgId);
					return rollback();
				}else{
					logger.debug("flowId:[{}]、subId:[{}]、msgId:[{}] is success to compensated!",propId, subId, msgId);
				}
			}
		}
		
		// The result of the rest of the chain is returned as is.
		HandlerResult handlerResult = context.post(data);
		if(1 != handlerResult.getCode()){
			handlerResult.getCode();
		}
		
		return handlerResult;
	}

}
