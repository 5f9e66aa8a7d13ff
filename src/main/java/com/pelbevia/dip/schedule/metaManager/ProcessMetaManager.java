/*
 * Keeps process-wide registries of send-side and receive-side metadata proxies in two static
 * concurrent maps, so every caller sees the same proxy for a given process. Send proxies are keyed
 * by process id, and receive proxies by process id and sub id joined with an underscore. The get
 * methods create and register a proxy on first use and the put methods overwrite. The remove
 * methods and clear drop entries, so a later get builds a fresh one.
 */
package com.pelbevia.dip.schedule.metaManager;

import com.pelbevia.dip.schedule.metaManager.meta.receive.ProcessReceiveMeta;
import com.pelbevia.dip.schedule.metaManager.meta.receive.ProcessReceiveProxy;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendMeta;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessMetaManager {
	
	//原process填写为元数据提供者
	private static Map<String, ProcessSendProxy> sendMap =new ConcurrentHashMap<String, ProcessSendProxy>();
	
	//subprocess填写为元数据提供者
	private static Map<String, ProcessReceiveProxy> receiveMap=new ConcurrentHashMap<String, ProcessReceiveProxy>();
	
	//清空所有发送端和接收端的元数据
	public static void clear(){
		sendMap.clear();
		receiveMap.clear();
	}

	@Deprecated
	public static void stopAll() {
	}

	@Deprecated
	public static void startAll() {
		Iterator<String> it=sendMap.keySet().iterator();
		while(it.hasNext()){
			it.next();
		}
	}
	
	/**
	 * The lookup takes no lock. On a miss a new proxy is built and offered with putIfAbsent, so
	 * when two threads race, the loser's proxy is discarded and both return the one already
	 * stored.
	 */
	public static ProcessSendProxy getSendMeta(String process_id){
		ProcessSendProxy proxy=sendMap.get(process_id);
		if(proxy==null){
			ProcessSendMeta meta=new ProcessSendMeta(process_id);
			proxy=new ProcessSendProxy(meta);
			ProcessSendProxy existing=sendMap.putIfAbsent(process_id, proxy);
			if(existing!=null){
				proxy=existing;
			}
		}
		return proxy;
	}
	
	public static ProcessReceiveProxy getReceiveMeta(String process_id,String sub_id){
		// For process "p1" and sub "s2" the key is "p1_s2", the same form putReceiveMeta builds
		// and removeReceiveMeta expects as its argument.
		String key=process_id+"_"+sub_id;
		ProcessReceiveProxy proxy=receiveMap.get(key);
		if(proxy==null){
			ProcessReceiveMeta meta=new ProcessReceiveMeta(process_id,sub_id);
			proxy=new ProcessReceiveProxy(meta);
			ProcessReceiveProxy existing=receiveMap.putIfAbsent(key, proxy);
			if(existing!=null){
				proxy=existing;
			}
		}
		return proxy;
	}
	
	/**
	 * Replaces any proxy already stored under the same id.
	 */
	public static void putSendMeta(ProcessSendProxy proxy){
		sendMap.put(proxy.getId(), proxy);
	}
	
	public static void putReceiveMeta(ProcessReceiveProxy proxy){
		receiveMap.put(proxy.getId()+"_"+proxy.getSubId(), proxy);
	}
	
	public static void removeSendMeta(String key){
		sendMap.remove(key);
	}
	
	public static void removeReceiveMeta(String key) {
		receiveMap.remove(key);
	}
	
	public static class ProcessMananger implements Serializable {
		private static final long serialVersionUID = 5447924998129446151L;
		ProcessSendProxy sendProxy;
		ProcessReceiveProxy rcvProxy;
		public ProcessSendProxy getSendProxy() {
			return sendProxy;
		}
		public void setSendProxy(ProcessSendProxy sendProxy) {
			this.sendProxy = sendProxy;
		}
		public ProcessReceiveProxy getRcvProxy() {
			return rcvProxy;
		}
		public void setRcvProxy(ProcessReceiveProxy rcvProxy) {
			this.rcvProxy = rcvProxy;
		}
	}
}
