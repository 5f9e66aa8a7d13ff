/*
 * Holds one process's send state: start and stop times, break and limit flags, a running total of
 * cached file size, and per-key statistics for queries and sends. Current statistics live in
 * concurrent maps and are created on first lookup. The clone methods snapshot them into new
 * objects whose monitor list is a deep copy, so a snapshot no longer shares that list with the
 * live entry. Additions to and removals from the file size total go through one synchronized
 * method that clamps the total at zero.
 */
package com.pelbevia.dip.schedule.metaManager.meta.send;

import com.pelbevia.dip.beans.DataMonitor;
import com.pelbevia.dip.queue.LimitQueue;
import com.pelbevia.dip.schedule.metaManager.meta.ProcessMeta;
import com.pelbevia.dip.util.SysUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessSendMeta extends ProcessMeta {
	protected long startTime;
	protected long stopTime; 
	
	/**
	 * ProcessSendProxy reads and writes both flags; isLimit records whether the cached file size
	 * was over the configured limit at the last check.
	 */
	protected boolean isBreak;
	protected boolean isLimit;
	protected int mode;
	
	protected Map<String, QueryInfo> currentQueryMap = new ConcurrentHashMap<String, QueryInfo>();
	protected Map<String, LimitQueue<QueryInfo>> historyQueryQueueMap = new ConcurrentHashMap<String, LimitQueue<QueryInfo>>();
	
	protected Map<String, SendInfo> currentSendMap = new ConcurrentHashMap<String, SendInfo>();
	protected Map<String, LimitQueue<SendInfo>> historySendQueueMap = new ConcurrentHashMap<String, LimitQueue<SendInfo>>();
	
	/**
	 * Running total kept by operatorFileSize and clearFileSize; the proxy treats zero as not yet
	 * loaded from the database.
	 */
	private long sendFileSize = 0;
	
	public ProcessSendMeta(String processId, int propType, boolean isRds) {
		this.id = processId;
		this.propType = propType;
		this.isRds = isRds;
	}
	
	public ProcessSendMeta(String processId, int propType) {
		this.id = processId;
		this.propType = propType;
	}
	
	public ProcessSendMeta(String processId) {
		this.id = processId;
	}	

	/**
	 * Adds a signed delta and clamps at zero when the result would be negative: with 100 stored, a
	 * delta of -150 gives 100 < 150 and resets the total to 0, while +50 gives 150.
	 */
	protected synchronized void operatorFileSize(Long fileSize) {
		if(sendFileSize < -fileSize){
			sendFileSize = 0;
		}else{
			sendFileSize=sendFileSize + fileSize;
		}
	}
	
	/**
	 * This method is not synchronized itself; the proxy calls it inside a block locked on this
	 * object, so the reset and the reload happen together.
	 */
	protected void clearFileSize(){
		sendFileSize = 0;
	}
	
	protected long getFileSize(){
		return sendFileSize;
	}
	
	/**
	 * putIfAbsent settles a race between two threads creating the same key, so both get the one
	 * instance that was stored.
	 */
	public QueryInfo getQueryInfo(String key) {
		QueryInfo queryInfo = this.currentQueryMap.get(key);
		if (queryInfo == null) {
			queryInfo = new QueryInfo();
			QueryInfo existing = this.currentQueryMap.putIfAbsent(key, queryInfo);
			if (existing != null) {
				queryInfo = existing;
			}
		}
		
		return queryInfo;
	}
	
	public LimitQueue<QueryInfo> getHistoryQueryQueue(String key) {
		LimitQueue<QueryInfo> historyQueryQueue = this.historyQueryQueueMap.get(key);
		if (historyQueryQueue==null) {
			historyQueryQueue = new LimitQueue<QueryInfo>();
			this.historyQueryQueueMap.put(key, historyQueryQueue);
		}
		
		return historyQueryQueue;
	}
	
	public SendInfo getSendInfo(String key) {
		SendInfo sendInfo = this.currentSendMap.get(key);
		if (sendInfo == null) {
			sendInfo = new SendInfo();
			SendInfo existing = this.currentSendMap.putIfAbsent(key, sendInfo);
			if (existing != null) {
				sendInfo = existing;
			}
		}
		
		return sendInfo;
	}
	
	public LimitQueue<SendInfo> getHistorySendQueue(String key) {
		LimitQueue<SendInfo> historySendQueue = this.historySendQueueMap.get(key);
		if (historySendQueue==null) {
			historySendQueue = new LimitQueue<SendInfo>();
			this.historySendQueueMap.put(key, historySendQueue);
		}
		
		return historySendQueue;
	}
	
	/**
	 * Copies the counters and a deep copy of the monitor list into a new QueryInfo, leaving the
	 * live entry untouched.
	 */
	public QueryInfo cloneQueryInfo(QueryInfo currentQueryInfo) {
		QueryInfo queryInfo = new QueryInfo();
		
		List<DataMonitor> dataMonitorList = null;
		try {
			dataMonitorList = SysUtil.deepCopy(currentQueryInfo.getDataMonitorList());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		queryInfo.setDataMonitorList(dataMonitorList);
		queryInfo.setQueryBatchTime(currentQueryInfo.getQueryBatchTime());
		queryInfo.setQueryNum(currentQueryInfo.getQueryNum());  
		queryInfo.setQuerySize(currentQueryInfo.getQuerySize());
		
		return queryInfo;
	}
	
	public SendInfo cloneSendInfo(SendInfo currentSendInfo) {
		SendInfo sendInfo = new SendInfo();
		
		List<DataMonitor> dataMonitorList = null;
		try {
			dataMonitorList = SysUtil.deepCopy(currentSendInfo.getDataMonitorList());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		sendInfo.setDataMonitorList(dataMonitorList);
		sendInfo.setQueryBatchTime(currentSendInfo.getQueryBatchTime());
		sendInfo.setSendNum(currentSendInfo.getSendNum());  
		sendInfo.setSendSize(currentSendInfo.getSendSize());
		
		return sendInfo;
	}
}
