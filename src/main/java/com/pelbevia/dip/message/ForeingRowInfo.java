/*
 * Wraps a row with the time it was first seen and an expiry span. The caller stamps the last-seen
 * time, and isExpired compares the two.
 */
package com.pelbevia.dip.message;

import com.pelbevia.dip.schedule.source.message.RowMetaData;

import java.util.Date;

public class ForeingRowInfo {
	
	private RowMetaData rowMsg;
	private Date first;
	private Date last;
	private long expired;
	
	public ForeingRowInfo(RowMetaData rowMsg,long expired)
	{
		this.rowMsg = rowMsg;
		this.first = new Date();
		this.expired = expired;
	}
	
	public RowMetaData getRowMsg() {
		return rowMsg;
	}
	public void setRowMsg(RowMetaData rowMsg) {
		this.rowMsg = rowMsg;
	}
	public Date getFirst() {
		return first;
	}
	public void setFirst(Date first) {
		this.first = first;
	}
	public Date getLast() {
		return last;
	}
	public void setLast(Date last) {
		this.last = last;
	}
	
	/**
	 * The constructor leaves last null, so setLast must be called before this method, or getTime
	 * throws NullPointerException. Expiry is in milliseconds and the boundary counts as expired:
	 * first 1000, last 4000 and expired 3000 give 3000 >= 3000, which returns true.
	 */
	public boolean isExpired()
	{
		long lst = last.getTime();
		long fst = first.getTime();
		if(lst-fst>=expired)
			return true;
		return false;
	}

}
