package com.pelbevia.cache.handler;

import com.pelbevia.cache.message.CacheElement;

/**
 * 
 * @description 
 *	事件处理接口
 *	任何需要处理的事件     都需要实现这个接口
 */
public interface CacheEventHandler {
	/**
	 * 
	 * @description 此处理器对应的事件类型
	 * @return
	 */
    String getEventType();
    
    /**
     * Processes one cached element whose type matches getEventType().
     */
    void handEvent(CacheElement ce);
   
}
