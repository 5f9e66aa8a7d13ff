/*
 * Keeps one process-wide set of node monitoring state: local and manager codes, start time, last
 * send and receive times, and two start flags. getInstance lazily creates the single object. All
 * other methods only read or replace one field each, with no locking.
 */
package com.pelbevia.dip.moni.component;

import java.util.Date;

/**
 * 节点监控信息单例组件
 */
public class NodeMonitorComponent {
    // 上次发送时间
    private Date lastSendTime;
    
    private String localCode;
    
    private String mngCode;
    
    private Date lastRcvTime;
    
    private Date startTime;
    
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean isSendStart = false;
    
    private boolean isSummerStart =false;
    
    private static NodeMonitorComponent instance = null;

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private NodeMonitorComponent(){
    	
    }
    
    /**
     * The outer null check avoids taking the lock once the object exists. The check repeated
     * inside the lock stops two racing first callers from each creating one.
     */
    public static NodeMonitorComponent getInstance(){
    	if(instance == null){
            synchronized (NodeMonitorComponent.class) {
            	if(instance == null){
            		instance = new NodeMonitorComponent();
            	}
            }
        } 
    	return instance;
    }
    public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getLastSendTime() {
        return lastSendTime;
    }

    public void setLastSendTime(Date lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    public Date getLastRcvTime() {
        return lastRcvTime;
    }

    public void setLastRcvTime(Date lastRcvTime) {
        this.lastRcvTime = lastRcvTime;
    }

	public String getLocalCode() {
		return localCode;
	}

	public void setLocalCode(String localCode) {
		this.localCode = localCode;
	}

	public String getMngCode() {
		return mngCode;
	}

	public void setMngCode(String mngCode) {
		this.mngCode = mngCode;
	}

	public boolean isSendStart() {
		return isSendStart;
	}

	public void setSendStart(boolean isSendStart) {
		this.isSendStart = isSendStart;
	}

	public boolean isSummerStart() {
		return isSummerStart;
	}

	public void setSummerStart(boolean isSummerStart) {
		this.isSummerStart = isSummerStart;
	}
	
	

}
