/*
 * Mutable holder for the outcome of dealWithMoniData: whether to store the data locally, which
 * node id to send it to, and whether to send it at all.
 */
package com.pelbevia.dip.report;

public class ReportResult {
	
	private boolean isInToDb;  //是否需要入库
	private String toNodeId;  //上报到的节点
	private boolean isReport; // 是否需要上报监控数据
	
	/**
	 * toNodeId is filled even when isReport is false, so read it together with isReport.
	 */
	public ReportResult(boolean isInToDb,String toNodeId,boolean isReport){
		this.isInToDb = isInToDb;
		this.toNodeId = toNodeId;
		this.isReport = isReport;
	}

	public boolean isInToDb() {
		return isInToDb;
	}

	public String getToNodeId() {
		return toNodeId;
	}

	public boolean isReport() {
		return isReport;
	}

	public void setInToDb(boolean isInToDb) {
		this.isInToDb = isInToDb;
	}

	public void setToNodeId(String toNodeId) {
		this.toNodeId = toNodeId;
	}

	public void setReport(boolean isReport) {
		this.isReport = isReport;
	}


}
