/*
 * Holds the counters, timing and collected monitors for one handling batch of a receive key.
 * ProcessReceiveProxy fills the protected fields directly under its lock, and ProcessReceiveMeta
 * copies them through the getters and setters when a batch is archived.
 */
package com.pelbevia.dip.schedule.metaManager.meta.receive;

import com.pelbevia.dip.beans.DataMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DealInfo {
	
	/**
	 * Zero means no monitor has been applied since the record was created, which is how
	 * refreshCurrentDeal knows to stamp startDealTime.
	 */
	protected long queryBatchTime;
	/**
	 * Counts are ints; the proxy adds long deltas and narrows the sum with a cast.
	 */
	protected int dealNum;
	protected long dealSize;
	protected int insertNum;
	protected int updateNum;
	protected int deleteNum;
	protected String lastDealFile;
	protected long startDealTime;
	protected long endDealTime;
	
	/**
	 * A copy-on-write list lets readers iterate a stable snapshot while monitors are being
	 * appended.
	 */
	protected List<DataMonitor> dataMonitorList=new CopyOnWriteArrayList<DataMonitor>();
	
	public long getQueryBatchTime() {
		return queryBatchTime;
	}
	public void setQueryBatchTime(long queryBatchTime) {
		this.queryBatchTime = queryBatchTime;
	}
	public int getDealNum() {
		return dealNum;
	}
	public long getDealSize() {
		return dealSize;
	}
	public int getInsertNum() {
		return insertNum;
	}
	public int getUpdateNum() {
		return updateNum;
	}
	public int getDeleteNum() {
		return deleteNum;
	}
	public String getLastDealFile() {
		return lastDealFile;
	}
	public long getStartDealTime() {
		return startDealTime;
	}
	public long getEndDealTime() {
		return endDealTime;
	}
	public List<DataMonitor> getDataMonitorList() {
		return dataMonitorList;
	}
	public void setDealNum(int dealNum) {
		this.dealNum = dealNum;
	}
	public void setDealSize(long dealSize) {
		this.dealSize = dealSize;
	}
	public void setInsertNum(int insertNum) {
		this.insertNum = insertNum;
	}
	public void setUpdateNum(int updateNum) {
		this.updateNum = updateNum;
	}
	public void setDeleteNum(int deleteNum) {
		this.deleteNum = deleteNum;
	}
	public void setLastDealFile(String lastDealFile) {
		this.lastDealFile = lastDealFile;
	}
	public void setStartDealTime(long startDealTime) {
		this.startDealTime = startDealTime;
	}
	public void setEndDealTime(long endDealTime) {
		this.endDealTime = endDealTime;
	}
	public void setDataMonitorList(List<DataMonitor> dataMonitorList) {
		this.dataMonitorList = dataMonitorList;
	}
}
