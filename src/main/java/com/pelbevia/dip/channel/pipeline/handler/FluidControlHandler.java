/*
 * Pipeline step that stops a message once its flowId/subId pair has reached the system's
 * cached-file size limit. When stopped, it deletes the message's file and returns control()
 * instead of calling the next handler. Otherwise it forwards the message with context.post. If the
 * downstream result has code 1, it adds the message file's length to the pair's in-memory receive
 * meta in ProcessMetaManager, creating that meta on first use.
 */
package com.pelbevia.dip.channel.pipeline.handler;

import com.pelbevia.dip.channel.pipeline.AbstractHandler;
import com.pelbevia.dip.channel.pipeline.HandlerContext;
import com.pelbevia.dip.channel.pipeline.HandlerResult;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.receive.ProcessReceiveMeta;
import com.pelbevia.dip.schedule.metaManager.meta.receive.ProcessReceiveProxy;
import com.pelbevia.tlq.base.TlqMessage;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流量控制
 *
 */
public class FluidControlHandler extends AbstractHandler {
	
	private Logger logger = LoggerFactory.getLogger(FluidControlHandler.class);
	
	@Override
	public HandlerResult handle(HandlerContext context,Object data) {
		//先从消息中获取到 propId,subId，查询该公式或订阅是否需要流控
		
		TlqMessage msgInfo = (TlqMessage)data;
		String propId=blankStr(deCodeKeyStr(msgInfo,"flowId"));
		String subId=blankStr(deCodeKeyStr(msgInfo,"subId"));
		
		boolean fluidControl = isFluidControl(propId,subId);
		/**
		 * true代表需要流控
		 */
		if(fluidControl){
			logger.info("flowId:[{}]、subId:[{}] needed fluid-control!",propId,subId);
			//删除文件
			delFile(msgInfo);
			return control();
		}
		/**
		 * 紧接着的Handler根据消息进行逻辑处理
		 */
		HandlerResult handlerResult = context.post(data);
		
		// Only code 1 counts as a successful send; any other code leaves the pair's size counter
		// unchanged.
		if(1==handlerResult.getCode()){
			//发送成功，说明存在文件对象
			ProcessReceiveProxy receiveMeta = ProcessMetaManager.getReceiveMeta(propId, subId);
			// The first successful message for a pair creates and registers its meta, so later
			// isFluidControl calls find a counter to compare.
			if(receiveMeta==null){
				receiveMeta = new ProcessReceiveProxy(new ProcessReceiveMeta(propId, subId));
				ProcessMetaManager.putReceiveMeta(receiveMeta);
			}
			String filePath = getFilePath(msgInfo);
			// A message without a file path adds nothing to the counter.
			if(StringUtils.isNotEmpty(filePath)){
				File file = new File(filePath);
				receiveMeta.addFileSize(file.length());
			}
		}
		return handlerResult;
	}

	/**
	 * @return
	 *    true 代表触发了流量控制
	 *    false代表没有触发流量控制
	 *    
	 *    流控记录放在内存中处理，不用依赖数据库
	 */
	private boolean isFluidControl(String propId,String subId) {
		try{
			ProcessReceiveProxy receiveMeta = ProcessMetaManager.getReceiveMeta(propId, subId);
			if(receiveMeta==null){
				return false;
			}
			// The check runs before the current file is counted. With a limit of 100 MB, a pair at
			// 99 MB passes and one at 100 MB is stopped, so the total can end above the limit by
			// one file.
			long fileSize = receiveMeta.getFileSize();
			//与系统配置中的缓存文件大小上限比较
			
			if(fileSize < MngAgent.getSysConfiger().getCacheFileSizeLimit()){
				return false;
			}
			return true;
		}catch(Exception e){
			// Any failure while reading the meta or the configuration falls through to false and
			// lets the message pass.
			logger.error("CachedMsgSendHandler QuerySendedMsgs Occurs Error",e);
		}
		return false;
	}
}
