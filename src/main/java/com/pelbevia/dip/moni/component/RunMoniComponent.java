/*
 * Keeps process-wide run-monitoring state in one shared instance: a start flag, two summary flags
 * that begin true, and a concurrent map of database exchange flow records. getRunMoni loads a
 * record from the database, or builds an empty one, and caches it in the map under its key.
 */
package com.pelbevia.dip.moni.component;

import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.moni.DBExchangeFlowMoniInfo;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * 运行监视信息，包括数据库交换流量信息
 *
 */
public class RunMoniComponent {
	/**
	 * Keyed by "propId:queryBatchTime:subId", for example "p1:1700000000000:s2". A null propId or
	 * subId appears as "null" in the key.
	 */
	private ConcurrentHashMap<String, DBExchangeFlowMoniInfo> runMoniMap = new ConcurrentHashMap<String, DBExchangeFlowMoniInfo>();
	private static RunMoniComponent instance ;
	private boolean start = false;//运行监视的标志
	private boolean isDSummary = true;
	private boolean isFSummary = true;
	private RunMoniComponent(){}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized RunMoniComponent getInstance(){
		if(instance == null){
			instance = new RunMoniComponent();
		}
		return instance;
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	public boolean isDSummary() {
		return isDSummary;
	}

	public void setDSummary(boolean isDSummary) {
		this.isDSummary = isDSummary;
	}

	public boolean isFSummary() {
		return isFSummary;
	}

	public void setFSummary(boolean isFSummary) {
		this.isFSummary = isFSummary;
	}

	public ConcurrentHashMap<String, DBExchangeFlowMoniInfo> getRunMoniMap() {
		return runMoniMap;
	}

	public void setRunMoniMap(ConcurrentHashMap<String, DBExchangeFlowMoniInfo> runMoniMap) {
		this.runMoniMap = runMoniMap;
	}
	
	/**
	 * 
	 * @param propId
	 * @param queryBatchTime
	 * @param subId
	 * @return 数据库交换流程
	 */
	public DBExchangeFlowMoniInfo getRunMoni(String propId, long queryBatchTime, String subId){
		//去数据库中找（结果可以有1条或者没有）
		//数据库中找不到，就建一个新的
		DBExchangeFlowMoniInfo rm = null;
			
			String key = new StringBuilder(String.valueOf(propId)).append(":").append(queryBatchTime)
				.append(":").append(subId).toString();
			
			List<DBExchangeFlowMoniInfo> rmList = SystemJdbcTemplate.findRunMoniLogs(propId, queryBatchTime, subId);
			if(rmList != null && rmList.size() > 0){
				// Only the first match is used; any further rows are ignored.
				rm = rmList.get(0); // 只需要拿出第一条即可
			}else{
				rm = new DBExchangeFlowMoniInfo();
			}
			// These fields are set on both paths, so a newly built record carries the same
			// identifying fields as a loaded one.
			rm.setPropId(propId);
			rm.setQueryBatchTime(queryBatchTime);
			rm.setSubId(subId);
			// This replaces any record already cached under this key, so callers get the freshly
			// loaded or built object rather than the previously cached one.
			runMoniMap.put(key, rm);
			
		return rm;
	}
}
