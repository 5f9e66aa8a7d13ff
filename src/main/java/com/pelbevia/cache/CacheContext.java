package com.pelbevia.cache;

import com.pelbevia.cache.factory.TongCacheFactory;
import com.pelbevia.cache.handler.CacheEventHandler;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.cache.utils.CacheSender;
import com.pelbevia.cache.utils.CacheUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CacheContext.java</p>
 * <p>缓存简单上下文，使用单例模式</p>
 * <p>描述：缓存系统类，该功能主要是缓存脱敏数据和缓存系统消息，目前系统内有2个实际的缓存，一个缓存脱敏数据的缓存，一个缓存系统消息的缓存</p>
 * <p>本类主要是针对这2个缓存的相关操作</p>
 */
public class CacheContext {
	
	private static final Logger logger = LoggerFactory.getLogger(CacheContext.class);
	
	/**自身的实例*/
	private static CacheContext instance = null;
	
	/**缓存工厂类*/
	private TongCacheFactory tcf;
	
	/**缓存每次取数据的间隔*/
	private long cacheSleep = 1000;
	
	/**消息缓存处理类*/
	private Map<String,CacheEventHandler> cacheHands = new HashMap<String,CacheEventHandler>();
	
	/**缓存的监控数据发送器*/
	private CacheSender sender;

	/**
	 * 构造方法，私有修饰，单例模式
	 */
	private CacheContext() {
	}

	/**
	 * 获取该缓存上下文的实例
	 * @return CacheContext实例
	 */
	public static CacheContext getInstance(){
		// The instance is created on the first call, and every later call returns that same
		// object. Nothing else assigns it.
		if(instance==null)
			instance = new CacheContext();
		return instance;
	}
	
	/**
	 * 用于设置监听器
	 * @param hands 消息缓存的监听器，可是有多个
	 */
	public void setCacheHandler(List<CacheEventHandler> hands){
		// A null or empty list leaves the handlers already registered unchanged.
		if(hands==null||hands.size()==0)
			return;
		Iterator<CacheEventHandler> it = hands.iterator();
		while(it.hasNext()){
			CacheEventHandler ch = it.next();
			// Handlers are keyed by event type, so a later handler with the same type replaces the
			// earlier one.
			cacheHands.put(ch.getEventType(), ch);
			// Each handler is removed from the caller's list once it is registered, so the
			// caller's list ends up empty. An unmodifiable list throws
			// UnsupportedOperationException here.
			it.remove();
		}
		it = null;
	}
	
	/**
	 * 用于获取某个缓存监听器
	 * @param type 监听器的事件类型
	 * @return CacheEventHandler 消息缓存处理监听器
	 */
	public CacheEventHandler getCacheHandler(String type){
		return cacheHands.get(type);
	}

	/**
	 * 根据主键，获取到数据缓存中的数据 
	 * @param key 对象的key
	 * @return
	 * 	Element：返回该对象的value
	 */
	public Element getElement(final Object key) {
		// init() must have run first. tcf is null before init and again after close.
		return tcf.getElement(key);
	}
	
	/**
	 * 清除数据缓存中的单条数据
	 * @param key 对象的key
	 */
	public void removeElement(final Object key) {
		tcf.removeElement(key);
	}

	/**
	 * 向数据缓存中插入一条数据
	 * @param e 缓存的value对象
	 */
	public void putElement(Element e) {
		tcf.putElement(e);
	}
	
	/**
	 * 更新脱敏数据缓存中的单条数据
	 * @param e 对象的value对象
	 * @return 是否更新成功
	 */
	public boolean updateElement(final Element e){
		return tcf.updateElement(e);
	}
	
	/**
	 * 对数据缓存中的数据进行操作，增加时key不存在，将保存，否则返回null；
	 * 查找时返回查找的数据；删除时，直接删除，返回null
	 * @param e 缓存的value对象
	 * @param type 操作的类型：add-新增；delete-删除；find-查询
	 * @param key 对象的key
	 * @return Element 返回的对象缓存的value对象
	 */
	public Element opreateCacheElement(final Element e, String type, Object key){	
		return tcf.opreateCacheElement(e, type, key);
	}
	/**
	 * 初始化缓存上下文
	 */
	public void init(){
		
		// Both ehcache properties are set before initCache creates the CacheManager.
		System.setProperty("net.sf.ehcache.enableShutdownHook", "true");
		
		System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
		//将脏数据进行备份,同时返回备份的数据
		File[] ret = CacheUtils.copyDityData();
		//初始化脱敏数据缓存
		tcf = new TongCacheFactory();
		// The backup is taken before the caches are created. It is written back only after
		// initCache, because initDityData needs tcf's caches.
		tcf.initCache();
		//将脏数据回写到临时缓存
		CacheUtils.initDityData(ret, tcf);
		//初始化缓存发送器，用于发送缓存的监控数据
		sender = new CacheSender();
		sender.init();
		
	}
	
	/**
	 * 对系统消息缓存的操作--保存
	 * @param ce 待缓存的对象值
	 */
	public void cacheSystemElement(final CacheElement ce){		
		
		// The size logged is the syscache size before this message is added.
		logger.debug("put a msg id [{}] to cache and now cache size : [{}]",ce.getKey(),tcf.size());
		
		tcf.sendToQueue("syscache", ce);
	}
	
	/**
	 * 对系统消息缓存的操作--删除
	 * @param key 待删除的key
	 */
	public void removeFromQueue(final Object key){
		tcf.removeFromQueue("syscache", key);
	}
	
	/**
	 * 对系统消息缓存的操作--更新
	 * @param ce 待更新的对象值
	 */
	public void updateToQueue(CacheElement ce){
		tcf.updateToQueue("syscache", ce);
	}
		
	
	/**
	 * 对系统消息缓存的消费
	 */
	public void comsumer(){
		tcf.comsumerCache();
	}
		
	/**
	 * 设置消耗缓存的睡眠时间
	 * @param cacheSleep 睡眠间隔时间
	 */
	public void setCacheSleep(long cacheSleep) {
		this.cacheSleep = cacheSleep;
	}
	
	/**
	 * 获取消耗缓存的睡眠间隔时间
	 * @return 返回 cacheSleep
	 */
	public long getCacheSleep() {
		return cacheSleep;
	}
	
	/**
	 * 关闭脱敏缓存上下文
	 */
	public void close(){
		// After this, getTcf returns null and every delegating method fails until init runs again.
		tcf.close();
		tcf = null;
	}
	
	/**
	 * 获取缓存生产的工厂
	 * @return 返回 tcf
	 */
	public TongCacheFactory getTcf() {
		return tcf;
	}
	
	/**
	 * 返回系统缓存监控数据的发送器
	 * @return 返回 sender
	 */
	public CacheSender getSender() {
		return sender;
	}
	
	
}
