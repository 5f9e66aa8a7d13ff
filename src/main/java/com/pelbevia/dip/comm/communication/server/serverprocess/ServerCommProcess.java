package com.pelbevia.dip.comm.communication.server.serverprocess;

import com.pelbevia.dip.comm.communication.MessageContext;

/**
 * 用户业务处理接口
 *
 */
public interface ServerCommProcess {

	/**
	 * 处理同步request类收到信息的处理接口
	 * @param content 请求内容
	 * @return 返回内容
	 */
   public String process(String content);
   
   /** 处理requestresponse类收到信息的处理接口
 * @param mc MessageContext
 * @return 返回内容
 */
   public String process(MessageContext mc);

   /** 处理one_way和async消息处理接口
 * @param mc MessageContext
 * @return 返回的MessageContext
 */
   public MessageContext processMC(MessageContext mc);
	
}
