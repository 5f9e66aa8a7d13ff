/*
 * Accumulates send statistics for one key in the same shape as QueryInfo: the latest batch time,
 * packet count and size totals, and the contributing monitors, filled by
 * ProcessSendProxy.refreshCurrentSend.
 */
package com.pelbevia.dip.schedule.metaManager.meta.send;

import com.pelbevia.dip.beans.DataMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SendInfo {
	protected long queryBatchTime;
	protected long sendNum ;
	protected long sendSize;	
	
	/**
	 * Copy-on-write, so refreshCurrentSend can append while a reader iterates; transient keeps it
	 * out of standard Java serialization.
	 */
	protected transient List<DataMonitor> dataMonitorList = new CopyOnWriteArrayList<DataMonitor>();		
	
	public long getQueryBatchTime() {
		return queryBatchTime;
	}
	
	public void setQueryBatchTime(long queryBatchTime) {
		this.queryBatchTime = queryBatchTime;
	}
	
	public long getSendNum() {
		return sendNum;
	}
	
	public void setSendNum(long sendNum) {
		this.sendNum = sendNum;
	}

	public long getSendSize() {
		return sendSize;
	}

	public void setSendSize(long sendSize) {
		this.sendSize = sendSize;
	}

	public List<DataMonitor> getDataMonitorList() {
		return dataMonitorList;
	}

	public void setDataMonitorList(List<DataMonitor> dataMonitorList) {
		this.dataMonitorList = dataMonitorList;
	}

}
