/*
 * Accumulates query statistics for one key: the latest batch time, packet count and size totals,
 * and the monitors that contributed them, filled by ProcessSendProxy.refreshCurrentQuery.
 */
package com.pelbevia.dip.schedule.metaManager.meta.send;

import com.pelbevia.dip.beans.DataMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QueryInfo {
	protected long queryBatchTime;
	protected long queryNum;
	protected long querySize;
	
	/**
	 * A copy-on-write list lets appends happen while other threads iterate it; transient keeps it
	 * out of standard Java serialization.
	 */
	protected transient List<DataMonitor> dataMonitorList = new CopyOnWriteArrayList<DataMonitor>();		
	
	public long getQueryBatchTime() {
		return queryBatchTime;
	}

	public void setQueryBatchTime(long queryBatchTime) {
		this.queryBatchTime = queryBatchTime;
	}
	
	public long getQueryNum() {
		return queryNum;
	}

	public long getQuerySize() {
		return querySize;
	}


	public List<DataMonitor> getDataMonitorList() {
		return dataMonitorList;
	}

	public void setQueryNum(long queryNum) {
		this.queryNum = queryNum;
	}

	public void setQuerySize(long querySize) {
		this.querySize = querySize;
	}

	public void setDataMonitorList(List<DataMonitor> dataMonitorList) {
		this.dataMonitorList = dataMonitorList;
	}

}
