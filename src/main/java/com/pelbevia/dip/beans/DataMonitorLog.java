/*
 * Adds insert, update and delete counts to DataMonitor and can produce a copy carrying those
 * counts and the inherited properties.
 */
package com.pelbevia.dip.beans;

import org.springframework.beans.BeanUtils;

public class DataMonitorLog extends DataMonitor {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves all three counts at zero.
     */
    public DataMonitorLog(){

    }

    public long getInsertNum() {
        return insertNum;
    }

    public void setInsertNum(long insertNum) {
        this.insertNum = insertNum;
    }

    public long getUpdateNum() {
        return updateNum;
    }

    public void setUpdateNum(long updateNum) {
        this.updateNum = updateNum;
    }

    public long getDeleteNum() {
        return deleteNum;
    }

    public void setDeleteNum(long deleteNum) {
        this.deleteNum = deleteNum;
    }

    private long insertNum;
    private long updateNum;
    private long deleteNum;

    public DataMonitorLog (
        long insertNum, long updateNum, long deleteNum) {
        this.insertNum = insertNum;
        this.updateNum = updateNum;
        this.deleteNum = deleteNum;
    }


    /**
     * The copy carries the counts and every inherited field, as DataMonitor.clone copies them.
     */
    @Override
    protected DataMonitorLog clone() {
        DataMonitorLog copy = new DataMonitorLog(
                this.insertNum, this.updateNum, this.deleteNum);
        // copyProperties copies each property with a getter here and a setter on the copy, so the
        // three counts are written a second time with the same values.
        BeanUtils.copyProperties(this, copy);
        return copy;
    }

}
