/*
 * Tracks a counter and a last-added time for one propId and subId pair. The counter is an
 * AtomicInteger that starts at 3. getAi returns the live object, so increments made through it
 * from any thread change this instance's count without needing setAi.
 */
package com.pelbevia.dip.beans;

import java.util.concurrent.atomic.AtomicInteger;

public class Prop4Receipt {
	//配置信息propId
    private String propId;
    //配置信息subId
    private String subId;
    //自增的数值
    private AtomicInteger ai=new AtomicInteger(3);
    //最后一次添加的时间
    private long lastTime;
	public Prop4Receipt(String propId,String subId,long lastTime){
		this.propId=propId;
		this.subId=subId;
		this.lastTime=lastTime;
	}
	public String getPropId() {
		return propId;
	}
	public void setPropId(String propId) {
		this.propId = propId;
	}
	public String getSubId() {
		return subId;
	}
	public void setSubId(String subId) {
		this.subId = subId;
	}
	public AtomicInteger getAi() {
		return ai;
	}
	/**
	 * Replacing the counter leaves any caller that still holds the old object from getAi counting
	 * on that object, separately from this instance.
	 */
	public void setAi(AtomicInteger ai) {
		this.ai = ai;
	}
	public long getLastTime() {
		return lastTime;
	}
	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}
   
}
