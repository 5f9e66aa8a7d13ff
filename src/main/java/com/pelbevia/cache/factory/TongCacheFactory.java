/*
 * Wraps an Ehcache CacheManager built from conf/ehcache.xml under the working directory and keeps
 * its "syscache" message queue and "othercache" data cache in a map that every other method reads,
 * so initCache must run first and close last. Producers add messages to syscache with sendToQueue
 * or updateToQueue. comsumerCache drains them into the cache thread pool as CacheTask objects.
 * writeMessageToFile turns whatever remains into a log file announced through a DbCacheMsg. Data
 * cache calls use either Ehcache per-key locks or the shared ReentrantLock, which only
 * opreateCacheElement takes here.
 */
package com.pelbevia.cache.factory;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.cache.message.CacheTask;
import com.pelbevia.cache.utils.CacheKeyUtils;
import com.pelbevia.context.CorePool;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.message.DbCacheMsg;
import com.pelbevia.dip.message.ErrorDataMsgInfo;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.moni.DBExchangeFlowMoniInfo;
import com.pelbevia.dip.moni.component.RunMoniComponent;
import com.pelbevia.dip.util.DbCacheMsgUtils;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.MngAgentUtils;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.webservice.bean.ProxyServerLogModel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存的相关操作
 * 	脱敏缓存提供对外的方法：1.对数据缓存的操作
 * 						2.根据key对数据缓存查询，删除，更新
 * 	消息缓存提供对外的方法：1.缓存的初始化操作
 * 					   2.缓存的写操作
 * 					   3.缓存的更新操作
 * 					   4.根据key删除缓存的对应数据
 * 
 */

public class TongCacheFactory {
	
	private static final Logger logger = LoggerFactory.getLogger(TongCacheFactory.class);
	
	/**缓存的全局管理句柄*/
	private CacheManager cmanager;
	/**系统内分别包括的2个缓存，一个为系统消息缓存队列，一个为脱敏缓存数据*/
	private Map<String, Cache> systemCache = new ConcurrentHashMap<String, Cache>();
	/**脱敏缓存数据的重入锁*/
	public ReentrantLock lock = new ReentrantLock();
	
	
	/**
	 * 初始化缓存，分别对2个缓存进行定位，分别保存到上下文中
	 */
	public void initCache(){		
		// The configuration must define caches named syscache and othercache, because getCache
		// returns null for an unknown name and ConcurrentHashMap refuses null values.
		cmanager = CacheManager.create(new StringBuilder(String.valueOf(System.getProperty("user.dir"))).append("/conf/ehcache.xml").toString());
		systemCache.put("syscache", cmanager.getCache("syscache"));
		systemCache.put("othercache", cmanager.getCache("othercache"));
		logger.info("Init syscache name [{}] ok!","syscache,othercache");
	}

	/**
	 * 对数据缓存进行解析
	 * @param e 数据缓存的实际数据
	 * @param type 操作的类型：add-新增，向缓存中插入数据;delete-删除，从缓存中删除指定key的数据;find-查询,根据指定key的数据
	 * @param key 数据的key
	 * @return 返回查询的结果
	 */
	public Element opreateCacheElement(final Element e, String type, Object key){	
		Element ret = null;
		// The lock makes the get-then-put of "add" atomic against other callers of this method; it
		// does not exclude the per-key locked methods such as putElement.
		lock.lock();//保证线程安全
		try{
			Cache c = systemCache.get("othercache");
			Element old = null;
			// The type checks are independent ifs, so an unknown type changes nothing and returns
			// null. For "add", two calls with key "k" return e first and null second, and the
			// first value stays.
			if("add".equals(type)){
				old = c.get(key);
				if(old==null){
					c.put(e);
					ret = e;
				}
			}
			if("find".equals(type)){
				ret = c.get(key);
			}
			// The removed element is discarded, so "delete" always returns null.
			if("delete".equals(type))
				c.removeAndReturnElement(key);
		}catch(Exception es){
			// Errors are logged and swallowed, and the caller just receives null.
			logger.error("operate othercache occur error : ",es);
		}finally{
			lock.unlock();
		}
		return ret;
	}
	
	/**
	 * 将缓存队列中的一条数据缓存到队列中，先对缓存加写锁，保证缓存可以安全写入数据
	 * @param queueName 缓存的名字
	 * @param ce 待缓存的对象
	 */
	public void sendToQueue(String queueName, CacheElement ce) {
		Cache c = systemCache.get(queueName);		
		// A message already stored under the same key is replaced, not duplicated.
		c.acquireWriteLockOnKey(ce.getKey());
		try {
			c.put(new Element(ce.getKey(), ce));
		} catch (Exception e) {
			logger.error("syscache sendToQueue occur error :",e);
		}finally{
			c.releaseWriteLockOnKey(ce.getKey());
			logger.debug("Now syscache size[{}].",size());
		}
	}

	/**
	 * 根据key删除缓存队列中的相应数据，本方法从缓存中删除一条数据时，需要加锁，防止删除的时候获取不到数据
	 * @param queueName 缓存名字
	 * @param key 待删除的key
	 */
	public void removeFromQueue(String queueName, Object key) {
		Cache c = systemCache.get(queueName);
		c.acquireWriteLockOnKey(key);
		try{
			// Removing an absent key is a no-op. The removed element is discarded either way.
			Element el = c.removeAndReturnElement(key);
			if(el!=null){
				el = null;
			}
		}catch(Exception e){
			logger.error("syscache removeFromQueue occur error : ",e); 
		}finally{
			c.releaseWriteLockOnKey(key);
		}
	}

	/**
	 * 更新缓存中的一条数据，对缓存加写锁，保证数据线程安全
	 * @param queueName 缓存名字
	 * @param ce 待更新的数据
	 */
	public void updateToQueue(String queueName, CacheElement ce) {
		Cache c = systemCache.get(queueName);
		c.acquireWriteLockOnKey(ce.getKey());
		try {
			Element update = new Element(ce.getKey(), ce);
			Element old = c.get(ce.getKey());
			// Both branches store update under the key. Only an existing entry goes through the
			// two-argument put.
			if (old == null)
				c.put(update);
			else
				c.put(update, true);
		} catch (Exception e) {
			logger.error("syscache updateToQueue occur error :",e);
		}finally{
			c.releaseWriteLockOnKey(ce.getKey());
		}
		
	}

	/**
	 * 根据key获取到数据缓存中的数据，对缓存加读锁，保证缓存读取数据线程安全
	 * @param key 对象的key
	 * @return Element 返回该对象的value
	 */
	public Element getElement(final Object key) {
		
		Cache other = systemCache.get("othercache");
		Element ce = null;
		try{
			// The method returns null both when the key is absent and when the read fails.
			other.acquireReadLockOnKey(key);
			ce = other.get(key);
		}catch(Exception e){
			logger.error("othercache getElement occur error : ",e);
		}finally{
			other.releaseReadLockOnKey(key);
		}
		return ce;
	}

	/**
	 * 更新数据缓存中的某一条数据
	 * @param e 对象的value对象
	 * @return 是否更新成功
	 */
	public boolean updateElement(final Element e) {
		// Unlike the other data cache methods, this one takes no lock and catches nothing, so an
		// exception reaches the caller; otherwise it returns true.
		Cache other = systemCache.get("othercache");
		Element old = other.get(e.getObjectKey());
		if(old==null)
			other.put(e);
		else
			other.put(e, true);
		return true;
	}

	/**
	 * 清除数据缓存中的数据
	 * @param key 对象的key
	 */
	public void removeElement(final Object key) {
		Cache other = systemCache.get("othercache");
		Element e = null;
		try{
			// This removal takes no per-key lock, unlike putElement.
			e = other.removeAndReturnElement(key);
			if(e!=null)
				e = null;
		}catch(Exception es){
			logger.error("othercache removeElement occur error : ", es);
		}
	}

	/**
	 * 向缓存中插入一条数据，对缓存加写锁，保证线程安全
	 * @param e 待插入的数据
	 */
	public void putElement(Element e) {
		Cache other = systemCache.get("othercache");
		other.acquireWriteLockOnKey(e.getObjectKey());
		try{
			other.put(e);
			logger.info("insert a element to othercache key:[{}]",e.getObjectKey());
		}catch(Exception es){
			logger.error("othercache putElement occur error : ",es);
		}finally{
			other.releaseWriteLockOnKey(e.getObjectKey());
		}
	}
	
	/**
	 * 实时监控缓存操作
	 * @param e 监控对象
	 */
	@Deprecated
	public void putRunMoniElement(final Element e){
		
		Cache runmoni = systemCache.get("runmonicache");
		runmoni.acquireWriteLockOnKey(e.getObjectKey());
		try{
			CacheElement ce = (CacheElement)e.getObjectValue();
			if(ce!=null){
				
				ConcurrentHashMap<String,DBExchangeFlowMoniInfo> map = RunMoniComponent.getInstance().getRunMoniMap();
				if(map==null){
					map = new ConcurrentHashMap<String,DBExchangeFlowMoniInfo>();
				}
				
				//添加到监控进程缓存之后，再次检测数据库缓存中是否由消息，如果存在消息需要捞取到本地表
				ConcurrentHashMap<String,DBExchangeFlowMoniInfo> runMoniMap = new ConcurrentHashMap<String,DBExchangeFlowMoniInfo>();
			
				DBExchangeFlowMoniInfo rm = (DBExchangeFlowMoniInfo)ce.getValue();
				
				if(rm!=null){
					// The branch runs only for entries of this node whose selectEndTime is still
					// 0. Setting the time first means a later call with the same object skips the
					// branch.
					if(rm.getNodeId()!=null&&rm.getNodeId().equals(MngAgent.getSysConfiger().getLocalNodeCode())&&rm.getSelectEndTime()==0){
						rm.setSelectEndTime(System.currentTimeMillis());//标识已经查询过剩余消息
						
						//此情况为启动第一次初始化执行
						List<Map<String, Object>> list = SystemJdbcTemplate.getMsgCacheMaxSeq(rm);//查询非ftp数据的maxseq
						// When a max seq row exists, it is saved with updateSeq and only a type 1
						// query follows. Otherwise a type 1 query, a type 2 send and a type 5
						// record queued into syscache are all done.
						if(list !=null && list.size()>0 && list.get(0)!=null && list.get(0).get("seq")!=null ){
							Map<String, Object> msgMap = list.get(0);
							// The cast assumes the seq column comes back as an Integer.
							int seq = (Integer)msgMap.get("seq");
							//更新最大seq
							SystemJdbcTemplate.updateSeq(rm.getPropId(), rm.getQueryBatchTime(), seq);
							//查询两个接口数据，并发送到映射表
							rm.setType(1);
							MngAgentUtils.selectRunMoni(rm);
						}else{
							//查询两个接口数据，并发送到映射表
							rm.setType(1);
							MngAgentUtils.selectRunMoni(rm);
							//发送到非映射表
							rm.setType(2);
							MngAgentUtils.sendRunMoni(rm);
							//插入到监控表---插入监控数据
							rm.setType(5);
							CacheContext.getInstance().cacheSystemElement(new CacheElement(rm, "runmoniLogCache"));
						}
						
					}
					// The entry is merged under the message key into the component's map, or into
					// a new map if the component has none.
					runMoniMap.put(ce.getKey(), rm);
					map.putAll(runMoniMap);
					RunMoniComponent.getInstance().setRunMoniMap(map);
				}
			}
		}catch(Exception es){
			logger.error("runmonicache putRunMoniElement occur error : ",es);
		}finally{
			runmoni.releaseWriteLockOnKey(e.getObjectKey());
		}
	}
	
	/**
	 * 消耗系统消息缓存，从缓存中取出数据，并对其进行相应的操作
	 */
	public void comsumerCache(){
		
		Cache cache = systemCache.get("syscache");			
		List<?> keys = cache.getKeys();
		logger.info("systemCahce keys size is:[{}]",keys.size());
		if(keys!=null&&keys.size()>0){						
			Iterator<?> it = keys.iterator();
			// Draining stops once the pool queue holds 1000 waiting tasks, and unvisited keys wait
			// for the next call. With 999 queued, one more key is taken before the check fails.
			while(it.hasNext()&&getThreadQueueSize()<1000){
				Object key = it.next();
				//使用remove自带锁，无需手动添加锁
				Element e = cache.removeAndReturnElement(key);
				if(e!=null){
					CacheElement ce = (CacheElement)e.getObjectValue();
					if(ce!=null&&ce.getMsgState()!=-1){
						//标记为已取出处理的数据
						ce.setMsgState(-1);
						//放回缓存，防止重复取出
						cache.put(e, true);
						//插入到线程池，进行线程处理
						CorePool.open().getCachePool().execute(new CacheTask(ce));
					}
					
				}
			}
		}
	}
	
	/**
	 * 对内存消息缓存表，进行数据清理，将缓存中的消息写入到本地日志文件，
	 * 并通过数据库缓存消息发送到MNG
	 */
	public void writeMessageToFile(){
		File logFile = null;
		Cache cache = systemCache.get("syscache");	
		List<Object> sendKey = new LinkedList<Object>();//存放发布数据读取key集合
		// The file name is built from FtpFileUtils' temp path and file name suffix, so each call
		// writes to its own .log file.
		logFile = new File(FtpFileUtils.TLQTEMPPATH+File.separator+FtpFileUtils.getFileNameSuff()+".log");
		FileWriter fw = null;
		try {
			fw = new FileWriter(logFile);
			
			List<?> keys = cache.getKeys();
			if(keys!=null&&keys.size()>0){						
				Iterator<?> it = keys.iterator();
				while(it.hasNext()){
					Object key = it.next();
					// get, not remove, is used: entries stay in syscache until removeAll succeeds
					// below.
					Element e = cache.get(key);
					if(e!=null){
						CacheElement ce = (CacheElement)e.getObjectValue();
						if(ce!=null){
							// Only keys whose value writeMessge actually wrote are collected;
							// unsupported values stay in the cache.
							if(writeMessge(ce.getValue(),fw,ce.getType()))
								sendKey.add(key);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("syscache write log to file error:",e);
		}finally{
			if(fw!=null){
				try {
					fw.close();
				} catch (IOException e) {
					logger.error("FileWriter close error:",e);
				}
			}
			//记录捞取的文件位置
			//全部写完之后才能有映射数据捞取
			if(logFile.exists()){
				
				// A file with nothing written is deleted and no DbCacheMsg is recorded.
				if(logFile.length()==0){
					logFile.delete();
				}else{
					//子节点保存文件信息到DBCACHE数据库
					DbCacheMsg msg = new DbCacheMsg();
					//记录temp路径
					msg.setAttchMsg(logFile.getPath()); 
					msg.setMsgid(CacheKeyUtils.getUniqueKey());
					msg.setDestNodeId(MngAgent.getSysConfiger().getMngNodeCode());//目的
					msg.setPropid("logmsg");
					msg.setMsgType("logmsg");//消息类型
					msg.setDataType(2);//消息数据类型
					msg.setFileSize(logFile.length());
					
					//将消息缓存到数据库进行发送
					try {
						// Keys are removed only after cacheMsg succeeds. If it throws, the
						// messages stay in syscache and are written again into the next file.
						DbCacheMsgUtils.cacheMsg(msg);	
						//将数据从缓存中删除
						cache.removeAll(sendKey, true);
					} catch (Exception e) {
						logger.error("write log to file error:",e);
					}				
				}
			}	
			
		}
	}
	
	/**
	 * 将系统消息日志写入到本地文件系统
	 * @param o 对象值
	 * @param writer 本地文件输出流
	 * @param type 对象类型 syncdata 同步数据；syslog 文件传输原始；sub_syslog 文件传输脱敏
	 * @throws IOException 写文件流异常
	 */
	private boolean writeMessge(Object o, Writer writer, String type) throws IOException {
		String msg = null;
		// Each line is a one-character prefix chosen by value type, followed by JSON or raw text:
		// 0 for ProxyServerLogModel, 5 for SystemMonitorData, 3 for syslog strings, 4 for
		// sub_syslog strings, 7 for ErrorDataMsgInfo.
		if(o instanceof ProxyServerLogModel){
			msg = new StringBuilder("0").append(JsonHelper.toJson(o)).toString();
		}else if(o instanceof SystemMonitorData){
			msg = new StringBuilder("5").append(JsonHelper.toJson(o)).toString();
		}else if(o instanceof String){
			if("syslog".equals(type))
				msg = new StringBuilder("3").append(o.toString()).toString();
			if("sub_syslog".equals(type))
				msg = new StringBuilder("4").append(o.toString()).toString();
		}else if(o instanceof ErrorDataMsgInfo){
			msg = new StringBuilder("7").append(JsonHelper.toJson(o)).toString();
		}
		// Any other type, or a String with another type label, is skipped and reported as
		// unwritten.
		if(msg==null)
			return false;
			
		writer.write(msg);
		// Each record ends with CRLF and is flushed at once, so lines written before a later
		// failure are already in the file.
		writer.write("\r\n");
		writer.flush();
		return true;
	}

	/**
	 * 获取到缓存的数据数量
	 * @return int 返回缓存的数据
	 */
	public int size() {
		// The count covers syscache only, not othercache.
		return systemCache.get("syscache").getSize();
	}
		
	/**
	 * 关闭缓存，系统发生停机的时候
	 */
	public void close() {
		// The caches stay in the map after shutdown, so no other method should be called
		// afterwards.
		cmanager.shutdown();		
	}

	/**
	 * 获取线程池中，队列内等待的数量
	 * @return int 返回队列长度
	 */
	public int getThreadQueueSize() {
		// The cast requires getCachePool to return a ThreadPoolExecutor; otherwise a
		// ClassCastException is thrown.
		ThreadPoolExecutor tpe = (ThreadPoolExecutor)CorePool.open().getCachePool();
		return tpe.getQueue().size();
	}
	
}
