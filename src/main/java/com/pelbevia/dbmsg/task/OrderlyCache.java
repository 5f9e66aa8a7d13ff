/*
 * Holds a sequence number, a tpm value, a query batch time and a message id together with the
 * moment the object was built, and reports itself expired once more than five minutes have passed
 * since then.
 */
package com.pelbevia.dbmsg.task;

import java.util.Calendar;

public class OrderlyCache {

    private static int expiredTime = 5 * 60 * 1000;

    private int seq;

    private int tpm;

    private long queryBatchTime;

    private long cacheTime;

    private long msgId;

    public OrderlyCache(int seq, int tpm, long queryBatchTime, long msgId) {
        this.seq = seq;
        this.tpm = tpm;
        this.queryBatchTime = queryBatchTime;
        this.msgId = msgId;
        this.cacheTime = Calendar.getInstance().getTimeInMillis();
    }

    public int getSeq() {
        return seq;
    }

    public int getTpm() {
        return tpm;
    }

    public long getQueryBatchTime() {
        return queryBatchTime;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setTpm(int tpm) {
        this.tpm = tpm;
    }

    public void setQueryBatchTime(long queryBatchTime) {
        this.queryBatchTime = queryBatchTime;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public boolean isExpired(){
        boolean b = false;
        // The test is strict and cacheTime is set only in the constructor, so setters never extend
        // the lifetime: built at T, checked at T+300000 ms gives false, at T+300001 ms true.
        if((Calendar.getInstance().getTimeInMillis() - cacheTime) > expiredTime){
            b= true;
        }
        return b;
    }


}
