/*
 * Plain mutable holder for an int status, a failure count, a previous operation timestamp and a
 * management node id; its getters and setters store values without checks.
 */
package com.pelbevia.dip.mng.moni.task;

import java.sql.Timestamp;

public class StateInfo {

	private int stat;

	/**
	 * Starts at 0 and changes only through setFailCount; nothing in this class counts.
	 */
	private int failCount;

	private Timestamp oldOptime;
	
	private String mngNodeId;
	
	public int getStat() {
		return stat;
	}

	public void setStat(int stat) {
		this.stat = stat;
	}

	public int getFailCount() {
		return failCount;
	}

	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	public Timestamp getOldOptime() {
		return oldOptime;
	}

	public void setOldOptime(Timestamp oldOptime) {
		this.oldOptime = oldOptime;
	}

	public String getMngNodeId() {
		return mngNodeId;
	}

	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}

}
