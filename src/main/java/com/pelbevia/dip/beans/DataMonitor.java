/*
 * Carries one monitoring record as a serializable bean: ids, two batch times, an operation type
 * and time, packet details, several node ids, two int flags and a creation time. A record is
 * either built empty and filled through setters, or built all at once through the sixteen-argument
 * constructor, whose parameter order matches the field order. clone reuses that constructor to
 * produce a field-by-field copy, and DataMonitorLog overrides clone to carry its own counts as
 * well. No method checks or converts values, and each getter returns exactly what was stored.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable monitoring record. The fixed serialVersionUID keeps serialized forms compatible as
 * long as the fields do not change.
 */
public class DataMonitor implements Serializable {

    /**
     * DataMonitorLog declares its own serialVersionUID, so the two classes are versioned
     * separately and each value covers only its own class's fields.
     */
    private static final long serialVersionUID = -250548601129995614L;

    private String dbid ;

    private String propId;

    private String subId ;

    /**
     * This is a primitive long, so an unset batch time reads as 0 and cannot be told apart from
     * one explicitly set to 0. The same holds for subBatchTime, packetSize and packetNum.
     */
    private long queryBatchTime ;

    private long subBatchTime ;

    private String operationType;

    private Date operationTime;

    private String opertionNodeId;

    private String packetName;

    private long packetSize;

    private long packetNum;

    private String mngNodeId;

    /**
     * sendFlag and summerFlag accept any int, and a record that never had them set reports 0.
     */
    private int sendFlag;

    private int summerFlag;

    private Date createTime;

    private String toNodeId;

    public String getDbid() {
        return dbid;
    }

    public void setDbid(String dbid) {
        this.dbid = dbid;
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

    public long getQueryBatchTime() {
        return queryBatchTime;
    }

    public void setQueryBatchTime(long queryBatchTime) {
        this.queryBatchTime = queryBatchTime;
    }

    public long getSubBatchTime() {
        return subBatchTime;
    }

    public void setSubBatchTime(long subBatchTime) {
        this.subBatchTime = subBatchTime;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    /**
     * Returns the stored Date, not a copy, so mutating the result changes this record and any
     * clone that shares the reference.
     */
    public Date getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(Date operationTime) {
        this.operationTime = operationTime;
    }

    public String getOpertionNodeId() {
        return opertionNodeId;
    }

    public void setOpertionNodeId(String opertionNodeId) {
        this.opertionNodeId = opertionNodeId;
    }

    public String getPacketName() {
        return packetName;
    }

    public void setPacketName(String packetName) {
        this.packetName = packetName;
    }

    public long getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(long packetSize) {
        this.packetSize = packetSize;
    }

    public long getPacketNum() {
        return packetNum;
    }

    public void setPacketNum(long packetNum) {
        this.packetNum = packetNum;
    }

    public String getMngNodeId() {
        return mngNodeId;
    }

    public void setMngNodeId(String mngNodeId) {
        this.mngNodeId = mngNodeId;
    }

    public int getSendFlag() {
        return sendFlag;
    }

    public void setSendFlag(int sendFlag) {
        this.sendFlag = sendFlag;
    }

    public int getSummerFlag() {
        return summerFlag;
    }

    public void setSummerFlag(int summerFlag) {
        this.summerFlag = summerFlag;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getToNodeId() {
        return toNodeId;
    }

    public void setToNodeId(String toNodeId) {
        this.toNodeId = toNodeId;
    }

    /**
     * Numbers start at 0 and references at null.
     */
    public DataMonitor(){

    }
    /**
     * Arguments follow the field order. Neighbouring parameters of the same type are easy to swap:
     * queryBatchTime/subBatchTime, packetSize/packetNum and sendFlag/summerFlag.
     */
    public DataMonitor(String dbid, String propId, String subId, long queryBatchTime,
                       long subBatchTime, String operationType, Date operationTime,
                       String opertionNodeId, String packetName, long packetSize,
                       long packetNum, String mngNodeId, int sendFlag, int summerFlag,
                       Date createTime, String toNodeId) {
        // Each argument is stored as given, and null is accepted for every reference field. The
        // two Date arguments stay shared with the caller.
        this.dbid = dbid;
        this.propId = propId;
        this.subId = subId;
        this.queryBatchTime = queryBatchTime;
        this.subBatchTime = subBatchTime;
        this.operationType = operationType;
        this.operationTime = operationTime;
        this.opertionNodeId = opertionNodeId;
        this.packetName = packetName;
        this.packetSize = packetSize;
        this.packetNum = packetNum;
        this.mngNodeId = mngNodeId;
        this.sendFlag = sendFlag;
        this.summerFlag = summerFlag;
        this.createTime = createTime;
        this.toNodeId = toNodeId;
    }



    /**
     * Makes the copy through the full constructor, not super.clone(), so the class does not need
     * Cloneable. operationTime and createTime are shared Date references, so changing one through
     * the copy also changes it in the original. Subclasses that do not override this get back a
     * plain DataMonitor.
     */
    @Override
    protected DataMonitor clone() {
        // The arguments must stay in exactly the constructor's parameter order, because a swap
        // between neighbours of the same type still compiles. A field added to the class but not
        // passed here is lost in the copy.
        return new DataMonitor(dbid, propId, subId, queryBatchTime,
                subBatchTime, operationType, operationTime,
                opertionNodeId, packetName, packetSize,
                packetNum, mngNodeId, sendFlag, summerFlag,
                createTime, toNodeId);
    }

}
