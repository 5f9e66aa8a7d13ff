/*
 * Contract for cached-message handlers: a type key, operations that clear, mark or annotate a
 * msg_cache entry, claim-release and flow-control hooks, and handMsg for one key.
 */
package com.pelbevia.dbmsg.handler;

public interface CachedMsgHandler {

	public String getHandlerType();

	public boolean clearMsg(Long msgId);

	/**
	 * 标记msg已经发送到路由
	 */
	public boolean markMsg(Long msgId) ;

    /**
     * 缓存msg内容
     * cacheContent：加载错误的row主键记录
     */
    public boolean cacheMsg(Long tmpMsgId,String cacheContent);
    /**
     * 防止多个subprocessId读取相同msg
     * 当registries数量大于一时
     * */
    public void realeseMap(String propId,String destId,String msgType,String subId);
    
    /**
     * 流量控制须子类实现
     */
    public boolean flowStatus(String propId,String destId,String msgType,String subId);
    
    /**
     * 防止多个subprocessId读取相同msg
     * 当receipt实例数大于一时
     */
    public Boolean lockProp4Receipt(String propId,String originId);  
    
    /**
     * 防止多个subprocessId读取相同msg
     * 当receipt实例数大于一时
     */
    public void realeseProp4Receipt(String propId,String originId);

    /**
     * Processes cached messages for one propId/destId/msgType/subId key. The shown implementations
     * end every call with realeseMap for that key.
     */
    public void handMsg(String propId,String destId,String msgType,String subId,String cascadeType);
}
