/*
 * Wraps one ProcessReceiveMeta and applies updates to it. Each incoming monitor is added to the
 * current receive or handling record for its prop id and sub id, and an end notification archives
 * that record into history and starts a new one. It also keeps the byte total, loading it lazily
 * from the msg_cache table. Multi-step updates lock the wrapped meta, the same monitor its
 * synchronized lookups use, so a refresh cannot interleave with an archive.
 */
package com.pelbevia.dip.schedule.metaManager.meta.receive;

import com.pelbevia.dip.beans.DataMonitor;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.database.SystemJdbcTemplate;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessReceiveProxy {

	private static final Logger logger = LoggerFactory.getLogger(ProcessReceiveProxy.class);

	private ProcessReceiveMeta receiveMeta;
	
	public ProcessReceiveProxy(ProcessReceiveMeta receiveMeta) {
		this.receiveMeta = receiveMeta;
	}
	
	public String getId() {
		return receiveMeta.id;
	}

	public String getSubId() {
		return receiveMeta.subId;
	}

	public DealInfo getLastDealInfo(String id,String subid) {
		String key=id+"_"+subid;
		return receiveMeta.getLastDealInfo(key);
	}
	
	public ReceiveInfo getLastReceiveInfo(String id,String subid) {
		String key=id+"_"+subid;
		return receiveMeta.getLastReceiveInfo(key);
	}
	
	
	/**
	 * A stored total of zero is taken as not yet loaded. The database sum is therefore reloaded
	 * whenever the total is zero, including after removals have brought it down to zero.
	 */
	public long getFileSize() {	
		synchronized(receiveMeta) {
			if(receiveMeta.getFileSize()==0)
				initFileSize();
		}
		return receiveMeta.getFileSize();
	}

	public void addFileSize(long fileSize) {
		synchronized(receiveMeta) {
			if(receiveMeta.getFileSize()==0)
				initFileSize();
		}
		receiveMeta.operatorFileSize(fileSize);
	}
	
	/**
	 * Sums file_size over msg_cache rows not of type resend whose propid or sub_id equals this
	 * meta's id, and adds the result to the total. A null sum, as when no rows match, adds zero.
	 */
	private void initFileSize() {
		logger.debug(receiveMeta.id+"frist init filesize start...");
		String sql="select sum(file_size) as sum from msg_cache where msg_type<>'resend' and (propid=? or sub_id=?)";
		List<Map<String, Object>> list=SystemJdbcTemplate.executeQueryForList(sql, receiveMeta.id,receiveMeta.id);
		long cachefileSize=0;
		if(list.size()==1){
			Object obj=list.get(0).get("sum");
			if(obj!=null)
				cachefileSize=Long.parseLong(obj.toString());
			
		}
		logger.debug(receiveMeta.id+"frist init filesize :"+cachefileSize);
		receiveMeta.operatorFileSize(cachefileSize);
	}

	public void removeFileSize(long fileSize) {
		receiveMeta.operatorFileSize(-fileSize);
	}
	
	public ReceiveInfo getCurrentReceiveInfo(String id,String subid) {
		String key=id+"_"+subid;
		return receiveMeta.getReceiveInfo(key);
	}
	
	public void refreshCurrentReceive(DataMonitor monitor) {
		String subid = monitor.getSubId();
		String id=monitor.getPropId();
		// The lookup creates the entry if it is missing, so the first monitor of a batch starts
		// from zero counts.
		synchronized(receiveMeta) {
			ReceiveInfo receiveInfo = getCurrentReceiveInfo(id, subid);
			receiveInfo.queryBatchTime=monitor.getQueryBatchTime();
			// Two monitors with packet counts 3 and 5 leave receiveNum at 8 until the batch is
			// archived.
			receiveInfo.receiveNum=(int) (receiveInfo.receiveNum+monitor.getPacketNum());
			receiveInfo.receiveSize+=monitor.getPacketSize();
			receiveInfo.dataMonitorList.add(monitor);
		}
	}
	
	public DealInfo getCurrentDealInfo(String id,String subid) {
		String key=id+"_"+subid;
		return receiveMeta.getDealInfo(key);
	}
	
	public void refreshCurrentDeal(DataMonitor monitor,long insertNum,long updateNum,long deleteNum) {
		String subid = monitor.getSubId();
		String id = monitor.getPropId();
		synchronized(receiveMeta) {
			DealInfo dealInfo=getCurrentDealInfo(id,subid);
			// A zero batch time marks a fresh record, so the first monitor after creation or
			// archiving stamps the start time.
			if(dealInfo.queryBatchTime==0)
				dealInfo.startDealTime=Calendar.getInstance().getTimeInMillis();
			dealInfo.queryBatchTime=monitor.getQueryBatchTime();
			dealInfo.insertNum=(int) (dealInfo.insertNum+insertNum);
			dealInfo.updateNum=(int) (dealInfo.updateNum+updateNum);
			dealInfo.deleteNum=(int) (dealInfo.deleteNum+deleteNum);
			dealInfo.dealNum=(int) (dealInfo.dealNum+monitor.getPacketNum());
			dealInfo.dealSize+=monitor.getPacketSize();
			dealInfo.dataMonitorList.add(monitor);
			// Each monitor overwrites the end time, so it ends as the operation time of the last
			// monitor applied.
			dealInfo.endDealTime=monitor.getOperationTime().getTime();
		}
	}

	public void addMonitor(SystemMonitorData dealFlow) {

	}
	
	/**
	 * Cloning, queuing and replacing run in one locked block so no refresh lands between the
	 * snapshot and the reset. History gets the copy, and the key's current record starts again
	 * from zero.
	 */
	public void currentReceiveEndNotify(String id,String subId) {
		String key=id+"_"+subId;
		synchronized(receiveMeta) {
			ReceiveInfo currentReceiveInfo = receiveMeta.cloneReceiveInfo(getCurrentReceiveInfo(id, subId));
			receiveMeta.getHistoryReceiveQueue(key).offer(currentReceiveInfo);
			receiveMeta.currentReceiveMap.put(key, new ReceiveInfo());
		}
	}
	
	public void currentDealEndNotify(String id,String subId,String lastDealFile) {
		String key=id+"_"+subId;
		synchronized(receiveMeta) {
			DealInfo currentDealInfo = receiveMeta.cloneDealInfo(getCurrentDealInfo(id, subId));
			receiveMeta.getHistoryDealQueue(key).offer(currentDealInfo);
			receiveMeta.currentDealMap.put(key, new DealInfo());
		}
	}
}
