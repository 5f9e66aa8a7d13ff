/*
 * Wraps one ProcessSendMeta as the way callers read and change it: file size accounting against a
 * configured cache limit, status and time fields, and per-key query and send statistics. The file
 * size total is loaded from the msg_cache table whenever it reads zero, and each check against the
 * limit updates the meta's isLimit flag. Statistics are keyed by processId, an underscore and
 * subId. Refresh methods add into the current entry, and end-notify methods move a snapshot into
 * history and start a fresh entry, both while holding the meta's lock.
 */
package com.pelbevia.dip.schedule.metaManager.meta.send;

import com.pelbevia.dip.beans.DataMonitor;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessSendProxy {
	private static final Logger logger = LoggerFactory.getLogger(ProcessSendProxy.class);
	private ProcessSendMeta sendMeta;
	

	public ProcessSendProxy(ProcessSendMeta processSendMeta) {
		this.sendMeta = processSendMeta;
	}

	public int getProcessStatus() {
		return sendMeta.status;
	}
	
	/**
	 * A zero total triggers a reload from the database, so a total that has truly dropped to zero
	 * is recounted on each call.
	 */
	public long getFileSize(){
		if(sendMeta.getFileSize()==0){
			initFileSize();
		}
		return sendMeta.getFileSize();
	}	

	/**
	 * The limit check runs before the addition, so isLimit reflects the total before this call:
	 * with limit 1000 and total 900, adding 200 leaves isLimit false and the total at 1100 until
	 * the next add.
	 */
	public void addFileSize(long fileSize) {
		this.addCheckFileSize();
		sendMeta.operatorFileSize(fileSize);
	}
	
	private void addCheckFileSize(){
		if(sendMeta.getFileSize() == 0){
			this.initFileSize();
		}
		if(sendMeta.getFileSize() > MngAgent.getSysConfiger().getCacheFileSizeLimit()){
			sendMeta.isLimit = true;
		}else{
			sendMeta.isLimit = false;
		}
	}
	
	/**
	 * Sums file_size over this process's resend rows; with no rows the sum is null and the total
	 * stays 0.
	 */
	private void initFileSize(){
		logger.debug(sendMeta.id+"frist init filesize start...");
		String sql = "select sum(file_size) as sum from msg_cache where propid=? and msg_type='resend'";
		List<Map<String,Object>> list = SystemJdbcTemplate.executeQueryForList(sql, sendMeta.id);
		long cachefileSize = 0;
		if(list.size() == 1){
			Object obj = list.get(0).get("sum");
			if(obj!=null) cachefileSize = Long.parseLong(obj.toString());
		}
		logger.debug(sendMeta.id+"frist init filesize "+cachefileSize);
		// Locking the meta makes the clear and the reload one step with respect to concurrent
		// operatorFileSize calls, which synchronize on the same object.
		synchronized (sendMeta) {
			sendMeta.clearFileSize();
			sendMeta.operatorFileSize(cachefileSize);
		}
	}
	
	public void checkFileSize(){
		this.initFileSize();
		if(sendMeta.getFileSize() > MngAgent.getSysConfiger().getCacheFileSizeLimit()){
			sendMeta.isLimit = true;
		}else{
			sendMeta.isLimit = false;
		}
	}

	/**
	 * Sends a negated delta, so removing more than the total leaves it at 0 rather than negative.
	 */
	public void removeFileSize(long fileSize) {
		sendMeta.operatorFileSize(-fileSize);
	}

	public String getId() {
		return sendMeta.id;
	}

	public void setIsRds(boolean isRds) {
		sendMeta.isRds = isRds;
	}

	public boolean isBreak() {
		return sendMeta.isBreak;
	}
	
	public void setIsBreak(boolean isBreak) {
		sendMeta.isBreak = isBreak;
	}
	
	public boolean isLimit() {
		return sendMeta.isLimit;
	}
	
	public void setWorkState(int status) {
		sendMeta.status = status;
	}
	
	/**
	 * Starting also sets isBreak to true.
	 */
	public void setStartTime(long longTime) {
		sendMeta.startTime = longTime;
		sendMeta.isBreak = true;
		
	}

	public long getStartTime() {
		return sendMeta.startTime;
	}

	public void setStopTime(long longTime) {
		sendMeta.stopTime = longTime;
	}

	public long getStopTime() {
		return sendMeta.stopTime;
	}

	public void setPropType(int propType) {
		sendMeta.propType = propType;
	}

	public QueryInfo getCrrrentQueryInfo(String processId, String subId) {
		String key = processId + "_" + subId;
		return sendMeta.getQueryInfo(key);
	}
	
	public void refreshCurrentQuery(DataMonitor dataMonitor) {
		String subId = dataMonitor.getSubId();
		String processId = dataMonitor.getPropId();
		synchronized (sendMeta) {
			QueryInfo queryInfo = this.getCrrrentQueryInfo(processId, subId);
			queryInfo.queryBatchTime = dataMonitor.getQueryBatchTime();
			queryInfo.queryNum += dataMonitor.getPacketNum();
			queryInfo.querySize += dataMonitor.getPacketSize();
			queryInfo.dataMonitorList.add(dataMonitor);
		}
	}
	
	public SendInfo getCurrentSendInfo(String processId, String subId) {
		String key = processId + "_" + subId;
		return sendMeta.getSendInfo(key);
	}
	
	public void refreshCurrentSend(DataMonitor dataMonitor) {
		String processId = dataMonitor.getPropId();
		String subId = dataMonitor.getSubId();
		synchronized (sendMeta) {
			SendInfo sendInfo = this.getCurrentSendInfo(processId, subId);
			sendInfo.queryBatchTime = dataMonitor.getQueryBatchTime();
			sendInfo.sendNum += dataMonitor.getPacketNum();
			sendInfo.sendSize += dataMonitor.getPacketSize();
			sendInfo.dataMonitorList.add(dataMonitor);
		}
	}
	
	
	public void addMonitor(SystemMonitorData systemMonitorData) {
	}
	
	/**
	 * Under the same lock as refreshCurrentQuery, the clone, the history offer and the replacement
	 * happen with no refresh landing between them.
	 */
	public void currentQueryEndNotify(String processId, String subId) {
		String key = processId + "_" + subId;
		synchronized (sendMeta) {
			QueryInfo queryInfo = sendMeta.cloneQueryInfo(getCrrrentQueryInfo(processId, subId));
			sendMeta.getHistoryQueryQueue(key).offer(queryInfo);
			sendMeta.currentQueryMap.put(key, new QueryInfo());
		}
	}
	
	public void currentSendEndNotify(String processId, String subId) {
		String key = processId + "_" + subId;
		synchronized (sendMeta) {
			SendInfo sendInfo = sendMeta.cloneSendInfo(getCurrentSendInfo(processId, subId));
			sendMeta.getHistorySendQueue(key).offer(sendInfo);
			sendMeta.currentSendMap.put(key, new SendInfo());
		}
	}
	
}
