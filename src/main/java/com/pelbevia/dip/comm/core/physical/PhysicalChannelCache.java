/*
 * Keeps a small pool of pre-built unbound channels and hands out one channel per server ID.
 * getPhysicalChannel first returns any channel already registered in the shared map. Otherwise it
 * takes a pooled channel, or builds a new one when the pool is empty, and binds it.
 * recyclePhysicalChannel unbinds a channel and puts it back into the pool.
 */
package com.pelbevia.dip.comm.core.physical;

import com.pelbevia.dip.comm.commons.config.ServerMeta;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 物理通道缓存类
 */
public class PhysicalChannelCache {
	/**
	 * 通道缓存
	 */
	private ConcurrentHashMap<String, PhysicalChannel> physicalChannels =null;
	/**
	 * 可用连接数
	 */
	private static final int CacheSize=5;
	/**
	 * 缓存大小
	 */
	private int bufferSize =0;
	/**
	 * 共用的通道，避免反复重新申请建立连接
	 */
	private BlockingQueue<PhysicalChannel> pcs =new LinkedBlockingQueue<PhysicalChannel>(CacheSize);
	/**
	 * 物理通道缓存类构造
	 */
	public PhysicalChannelCache(int bufferSize,ConcurrentHashMap<String, PhysicalChannel> physicalChannels) {
		this.bufferSize = bufferSize;
		this.physicalChannels =physicalChannels;
		try {
			// Fills the pool up to its capacity of five; an IOException stops the filling, leaving
			// fewer channels.
			for(int index=0;index<CacheSize;index++)
			{
				PhysicalChannel pc = new PhysicalChannel(this.bufferSize,this.physicalChannels);
				pcs.offer(pc);
			}
		} catch (IOException e) {		
			e.printStackTrace();
		}
	}
	/**
	 * 回收物理通道
	 * @param pc 物理通道
	 */
	public synchronized void  recyclePhysicalChannel(PhysicalChannel pc){
		// Skips channels already in the pool, so the same one is not unbound or queued twice.
		if (pcs.contains(pc)) {
			return;
		}
		pc.unbind(false);
		// The pool is bounded at five, so once it is full the offer fails and the channel is
		// simply not kept.
		pcs.offer(pc);
	}
	/**
	 * 获取物理通道
	 * @param server 目的服务器信息
	 */
	public synchronized PhysicalChannel getPhysicalChannel(ServerMeta server) {
		try {
			PhysicalChannel pc = this.physicalChannels.get(server.getID());
			if (pc != null) {
				return pc;
			}
			pc = pcs.poll();
			if (pc == null) {
				pc = new PhysicalChannel(this.bufferSize, this.physicalChannels);
			}
			pc.bind(server);
			// bind already registers the channel under the same ID, so this put repeats that
			// entry.
			this.physicalChannels.put(server.getID(), pc);
			return pc;
		} catch (IOException e) {
			e.printStackTrace();
			// Any failure, including a duplicate-ID bind error, is printed and reported to the
			// caller as null.
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
