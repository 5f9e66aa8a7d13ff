/*
 * Holds the counters and collected monitors for one receive batch of a key. ProcessReceiveProxy
 * updates the protected fields directly under its lock, and ProcessReceiveMeta copies them through
 * the accessors when archiving.
 */
package com.pelbevia.dip.schedule.metaManager.meta.receive;

import com.pelbevia.dip.beans.DataMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReceiveInfo {
	
	/**
	 * Set to the batch time of the latest monitor applied.
	 */
	protected long queryBatchTime;
	protected int receiveNum;
	protected long receiveSize;
	protected String lastReceiveFile;
	
	/**
	 * Copy-on-write, so readers see a stable snapshot while the proxy appends monitors.
	 */
	protected List<DataMonitor> dataMonitorList=new CopyOnWriteArrayList<DataMonitor>();
	
	public long getQueryBatchTime() {
		return queryBatchTime;
	}
	public void setQueryBatchTime(long queryBatchTime) {
		this.queryBatchTime = queryBatchTime;
	}
	public int getReceiveNum() {
		return receiveNum;
	}
	public long getReceiveSize() {
		return receiveSize;
	}
	public String getLastReceiveFile() {
		return lastReceiveFile;
	}
	public List<DataMonitor> getDataMonitorList() {
		return dataMonitorList;
	}
	public void setReceiveNum(int receiveNum) {
		this.receiveNum = receiveNum;
	}
	public void setReceiveSize(long receiveSize) {
		this.receiveSize = receiveSize;
	}
	public void setLastReceiveFile(String lastReceiveFile) {
		this.lastReceiveFile = lastReceiveFile;
	}
	public void setDataMonitorList(List<DataMonitor> dataMonitorList) {
		this.dataMonitorList = dataMonitorList;
	}
}
