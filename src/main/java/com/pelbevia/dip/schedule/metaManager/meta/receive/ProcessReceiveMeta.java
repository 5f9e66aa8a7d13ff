/*
 * Stores receive-side metadata for one process and sub id: a running byte total plus, per string
 * key, a current receive record, a current handling record and a bounded history queue of each.
 * Records in the current maps are created on first lookup and filled by ProcessReceiveProxy. When
 * a batch ends they are cloned into history and replaced. The lookups that create current records
 * are synchronized on this object, the same monitor the proxy locks around its multi-step updates.
 */
package com.pelbevia.dip.schedule.metaManager.meta.receive;

import com.pelbevia.dip.beans.DataMonitor;
import com.pelbevia.dip.queue.LimitQueue;
import com.pelbevia.dip.schedule.metaManager.meta.ProcessMeta;
import com.pelbevia.dip.util.SysUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessReceiveMeta extends ProcessMeta {

	protected String subId;
	/**
	 * Running byte total; the proxy treats zero as not yet loaded and then seeds it from the
	 * database.
	 */
	private long receiveFileSize=0;
	protected boolean isRoute;
	
	protected DealInfo lastDealInfo=new DealInfo();
	protected ReceiveInfo lastReceiveInfo=new ReceiveInfo();
	protected Map<String,ReceiveInfo> currentReceiveMap=new ConcurrentHashMap<String, ReceiveInfo>();
	protected Map<String,LimitQueue<ReceiveInfo>> historyReceiveQueueMap=new ConcurrentHashMap<String, LimitQueue<ReceiveInfo>>();
	protected Map<String,DealInfo> currentDealMap=new ConcurrentHashMap<String,DealInfo>();
	protected Map<String, LimitQueue<DealInfo>> historyDealQueueMap=new ConcurrentHashMap<String, LimitQueue<DealInfo>>();
	
	public ProcessReceiveMeta(String id, String subId) {
	        this.id = id;
	        this.subId = subId;
	}
	
	/**
	 * Adds a signed delta but never lets the total drop below zero: with 100 stored, a delta of
	 * -150 gives 0 instead of -50, while a delta of 50 gives 150.
	 */
	protected synchronized void operatorFileSize(Long fileSize) {
		if(receiveFileSize<-fileSize) {
			receiveFileSize=0;
		}else {
			receiveFileSize+=fileSize;
		}
	}
	
	protected synchronized DealInfo getDealInfo(String key) {
		DealInfo dealInfo = currentDealMap.get(key);
		if(dealInfo==null) {
			dealInfo=new DealInfo();
			currentDealMap.put(key,dealInfo);
		}
		return dealInfo;
	}
	
	/**
	 * Returns the record that LimitQueue.peek yields from this key's history, or an empty DealInfo
	 * when it yields null, so callers never receive null.
	 */
	protected DealInfo getLastDealInfo(String key) {
		LimitQueue<DealInfo> historyDealQueue = getHistoryDealQueue(key);
		DealInfo dealInfo=historyDealQueue.peek();
		if(dealInfo==null)
			dealInfo=new DealInfo();
		return dealInfo;
	}
	
	protected ReceiveInfo getLastReceiveInfo(String key) {
		LimitQueue<ReceiveInfo> historyReceiveQueue = getHistoryReceiveQueue(key);
		ReceiveInfo receiveInfo=historyReceiveQueue.peek();
		if(receiveInfo==null)
			receiveInfo=new ReceiveInfo();
		return receiveInfo;
	}
	
	/**
	 * Creates and registers an empty queue the first time a key is requested.
	 */
	public LimitQueue<DealInfo> getHistoryDealQueue(String key) {
		LimitQueue<DealInfo> historyDealQueue=historyDealQueueMap.get(key);
		if(historyDealQueue==null) {
			historyDealQueue=new LimitQueue<DealInfo>();
			historyDealQueueMap.put(key, historyDealQueue);
		}
		return historyDealQueue;
	} 
	
	protected synchronized ReceiveInfo getReceiveInfo(String key) {
		ReceiveInfo receiveInfo = currentReceiveMap.get(key);
		if(receiveInfo==null) {
			receiveInfo=new ReceiveInfo();
			currentReceiveMap.put(key, receiveInfo);
		}
		return receiveInfo;
	}
	
	public LimitQueue<ReceiveInfo> getHistoryReceiveQueue(String key){
		LimitQueue<ReceiveInfo> historyReceiveQueue=historyReceiveQueueMap.get(key);
		if(historyReceiveQueue==null) {
			historyReceiveQueue=new LimitQueue<ReceiveInfo>();
			historyReceiveQueueMap.put(key,historyReceiveQueue );
		}
		return historyReceiveQueue;
	}
	
	protected long getFileSize() {
		return receiveFileSize;
	}
	
	public boolean isRoute() {
		return isRoute;
	}
	public void setRoute(boolean isRoute) {
		this.isRoute = isRoute;
	}
	
	/**
	 * Builds a separate record for the history queue. The monitor list goes through
	 * SysUtil.deepCopy, and every counter, time and file field is copied by value. If the deep
	 * copy throws, the trace is printed and the new record carries a null list.
	 */
	public DealInfo cloneDealInfo(DealInfo currentDealInfo) {
		DealInfo dealInfo=new DealInfo();
		List<DataMonitor> dataMonitorList = null;
		try {
			dataMonitorList=SysUtil.deepCopy(currentDealInfo.getDataMonitorList());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		dealInfo.setDataMonitorList(dataMonitorList);
		dealInfo.setDealNum(currentDealInfo.getDealNum());
		dealInfo.setDealSize(currentDealInfo.getDealSize());
		dealInfo.setDeleteNum(currentDealInfo.getDeleteNum());
		dealInfo.setEndDealTime(currentDealInfo.getEndDealTime());
		dealInfo.setInsertNum(currentDealInfo.getInsertNum());
		dealInfo.setLastDealFile(currentDealInfo.getLastDealFile());
		dealInfo.setQueryBatchTime(currentDealInfo.getQueryBatchTime());
		dealInfo.setStartDealTime(currentDealInfo.getStartDealTime());
		dealInfo.setUpdateNum(currentDealInfo.getUpdateNum());
		return dealInfo;
	}
	
	/**
	 * Same approach as cloneDealInfo, applied to the four receive fields and the monitor list.
	 */
	public ReceiveInfo cloneReceiveInfo(ReceiveInfo currentReceiveInfo) {
		ReceiveInfo receiveInfo=new ReceiveInfo();
		List<DataMonitor> dataMonitorList = null;
		try {
			dataMonitorList= SysUtil.deepCopy(currentReceiveInfo.getDataMonitorList());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		receiveInfo.setDataMonitorList(dataMonitorList);
		receiveInfo.setLastReceiveFile(currentReceiveInfo.getLastReceiveFile());
		receiveInfo.setQueryBatchTime(currentReceiveInfo.getQueryBatchTime());
		receiveInfo.setReceiveNum(currentReceiveInfo.getReceiveNum());
		receiveInfo.setReceiveSize(currentReceiveInfo.getReceiveSize());
		return receiveInfo;
	}
}
