/*
 * Manages physical channels per destination server, with a pool of ten unbound channels and a map
 * of bound channels keyed by server ID. getPhysicalChannel reuses a bound channel for the ID, or
 * binds a pooled or newly built one. recyclePhysicalChannel unbinds a channel and returns it to
 * the pool. A single-thread scheduler visits every bound channel periodically. stopChecker shuts
 * that scheduler down, and stopClient unbinds every bound channel.
 */
package com.pelbevia.dip.comm.core.physical;

import com.pelbevia.dip.comm.commons.config.ServerMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class PhysicalChannelContext {
	final Logger logger = Logger.getLogger(PhysicalChannelContext.class);
	/**
	 * 预先创建的共用通道数量
	 */
	private static final int CacheSize=10;

	/**
	 * 缓存大小
	 */
	private int bufferSize =0;
	
	/**
	 * 共用的物理通道
	 */
	private BlockingQueue<PhysicalChannel> pcs =new LinkedBlockingQueue<PhysicalChannel>(CacheSize);

	/**
	 * This map is passed to every channel, so each bind and unbind adds or removes its own entry
	 * here.
	 */
	private ConcurrentHashMap<String, PhysicalChannel> physicalChannels =new ConcurrentHashMap<String, PhysicalChannel>();

	private ScheduledThreadPoolExecutor vaildChecker=new ScheduledThreadPoolExecutor(1);
	
	private boolean stopFlag=false;

	/**
	 * Returns a copy of the keys, so callers can change the list without touching the map.
	 */
	public List<String> getPhysicalChannelIDList(){
		List<String> idList = new ArrayList<String>();
		java.util.Enumeration<String> keys = this.physicalChannels.keys();
		while(keys.hasMoreElements()){
			idList.add(keys.nextElement());
		}
		return idList;
	}
	
	public int  getTotalPhysicalChannelNumber(){
		return this.physicalChannels.size();
	}
	
	
	public PhysicalChannelContext(int bufferSize) {
		this.bufferSize = bufferSize;
		try {
			vaildChecker.setThreadFactory(new CustomThreadFactory("PhysicalChannelContext-Checker."));
			// First run after one second, then five seconds after each run finishes.
			vaildChecker.scheduleWithFixedDelay(new PhysicalChannelChecker(),1*1000,5*1000,TimeUnit.MILLISECONDS);
			for(int index=0;index<CacheSize;index++)
			{
				PhysicalChannel pc = new PhysicalChannel(this.bufferSize,this.physicalChannels);
				pcs.offer(pc);
			}
		} catch (IOException e) {		
			logger.error(e.getMessage(),e);
		}
	}

	public class CustomThreadFactory implements ThreadFactory {
		private String _name=null;
		public CustomThreadFactory(String name) {
			_name=name;
		}
		@Override
		public Thread newThread(Runnable runnable) {
			// Threads are named "DXP-" plus the given name, e.g.
			// "DXP-PhysicalChannelContext-Checker.".
			return new Thread(null, runnable, "DXP-" +_name);
		}
	}


	class PhysicalChannelChecker implements Runnable {
		@Override
		public void run() {
			// The map's key enumeration tolerates channels binding or unbinding while it runs,
			// without throwing.
			java.util.Enumeration<String> asyncEnum = physicalChannels.keys(); 
			while (asyncEnum.hasMoreElements()) 
			{ 
				String key = asyncEnum.nextElement();
				
				PhysicalChannel pc = physicalChannels.get(key);
				// A key can be removed between the enumeration and this get, so the channel may
				// already be gone.
				if(pc==null){
					continue;
				}
						
				ServerMeta sm =pc.getServerMeta();
				freeSource(sm,pc);
			} 
		}
	}

	private void freeSource(ServerMeta sm, PhysicalChannel pc) {
		
	}
	
	/**
	 * 回收物理通道
	 * @param pc 物理通道
	 */
	public synchronized void  recyclePhysicalChannel(PhysicalChannel pc){
		// Unbinds first so the channel is out of the map before it becomes available for reuse;
		// the contains check keeps the pool free of duplicates.
		pc.unbind(false);
		
		if(!pcs.contains(pc)){
			pcs.offer(pc);
		}
	}
	
	private PhysicalChannel getPhysicalChannel(String key) {
		return this.physicalChannels.get(key);
	}

	
	/**
	 * 获取物理通道
	 * @param server 目的服务器信息
	 */
	public synchronized PhysicalChannel getPhysicalChannel(ServerMeta server) {
		try {
			// A null server or server ID is logged and yields null instead of an exception.
			if(server==null)
			{
				logger.error("server is null!");
				return null;
			}
			
			if(server.getID()==null)
			{
				logger.error("server content error! server id is null");
				return null;
			}
			
			PhysicalChannel pc = this.physicalChannels.get(server.getID());;
			
			if (pc != null) {
				return pc;
			}
			
			// Falls back to building a channel when all ten pooled ones are in use.
			pc = pcs.poll();
			if (pc == null) {
				pc = new PhysicalChannel(this.bufferSize, this.physicalChannels);
			}
			
			logger.debug("getPhysicalChannel: a new physical channel for servver " + server +" is created");
			
			pc.bind(server);
			this.physicalChannels.put(server.getID(), pc);
			return pc;
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			// Bind failures, such as a duplicate ID, are logged and turned into a null result.
			return null;
		}
	}

	public void stopChecker() {
		stopFlag = true;
		if(this.vaildChecker!=null){
			// shutdown lets a check that is already running finish but schedules no further runs.
			this.vaildChecker.shutdown();
		}
	}

	public void stopClient() {
		java.util.Enumeration<String> asyncEnum = this.physicalChannels.keys();
		while (asyncEnum.hasMoreElements()) { 
			String key = asyncEnum.nextElement();
			
			PhysicalChannel pc = getPhysicalChannel(key);
			if(pc!=null){
				// Each unbind removes its key from the map while this loop is still enumerating
				// it.
				pc.unbind(true);
			}
		} 
	}

}
