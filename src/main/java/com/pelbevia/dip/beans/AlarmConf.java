/*
 * Holds one alarm configuration as a mutable bean that is filled through setters and read through
 * getters, with no validation or copying of values. Identity for equals and hashCode comes only
 * from the pair of monitored object type and logical node id. In a HashSet or as a HashMap key,
 * two configurations with the same type and node therefore count as one entry, even if their ids,
 * recipients or intervals differ. The recipient string can be read whole or split into separate
 * targets.
 */
package com.pelbevia.dip.beans;

import java.util.Date;
import java.util.Objects;

/**
 * Alarm configuration bean. intervalTime and active are 0 until they are set.
 */
public class AlarmConf {

    /**
     * Fields other than moniObjType and logicNodeId, this id included, do not affect equality or
     * hash codes. Changing them on an object already held in a hash-based collection leaves it
     * findable.
     */
    private String id;
    private String name;
    private String popOrUrl;
    private String port;
    private String formEmail;
    private String account;
    private String pwd;
    private String toEmailOrPhone;
    private String mCode;
    private String sysName;
    private String confType;
    private String logicNodeId;
    private String centerNodeId;
    private String moniObjType;
    private String userName;
    private Date updateTime;
    private int intervalTime;
    private int active;

    /**
     * Equality depends only on moniObjType and logicNodeId; all other fields are ignored. The
     * argument's moniObjType and logicNodeId must be non-null, because equals is called on them.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof also accepts subclasses, so a subclass instance can equal a plain AlarmConf
        // when the two key fields match.
        if(obj == null || !(obj instanceof AlarmConf)){
            return false;
        }
        AlarmConf alarm = (AlarmConf) obj;
        // For example, two configs with type "db" and node "n1" are equal even if their ids
        // differ, and a difference in either key field alone makes them unequal.
        if(alarm.getMoniObjType().equals(this.moniObjType) && alarm.getLogicNodeId().equals(this.logicNodeId)){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects get equal hash codes,
        // and Objects.hash accepts nulls. Changing moniObjType or logicNodeId on an object stored
        // in a hash set, or used as a map key, changes its hash and can make it unfindable.
        return Objects.hash(moniObjType, logicNodeId);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPopOrUrl() {
        return popOrUrl;
    }

    public void setPopOrUrl(String popOrUrl) {
        this.popOrUrl = popOrUrl;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getFormEmail() {
        return formEmail;
    }

    public void setFormEmail(String formEmail) {
        this.formEmail = formEmail;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getToEmailOrPhone() {
        return toEmailOrPhone;
    }

    /**
     * Splits on commas without trimming, e.g. "a@x,b@y" gives ["a@x","b@y"] and "a@x, b@y" leaves
     * a leading space on the second entry. toEmailOrPhone must be set before this is called.
     */
    public String[] getSplitToEmailOrPhone(){
        // An empty string yields a one-element array holding "". Trailing commas add no entries
        // because split drops trailing empty strings, so "a@x,," gives ["a@x"].
        return toEmailOrPhone.split(",");
    }

    public void setToEmailOrPhone(String toEmailOrPhone) {
        this.toEmailOrPhone = toEmailOrPhone;
    }

    public String getmCode() {
        return mCode;
    }

    public void setmCode(String mCode) {
        this.mCode = mCode;
    }

    public String getSysName() {
        return sysName;
    }

    public void setSysName(String sysName) {
        this.sysName = sysName;
    }

    public String getConfType() {
        return confType;
    }

    public void setConfType(String confType) {
        this.confType = confType;
    }

    public String getLogicNodeId() {
        return logicNodeId;
    }

    public void setLogicNodeId(String logicNodeId) {
        this.logicNodeId = logicNodeId;
    }

    public String getCenterNodeId() {
        return centerNodeId;
    }

    public void setCenterNodeId(String centerNodeId) {
        this.centerNodeId = centerNodeId;
    }

    public String getMoniObjType() {
        return moniObjType;
    }

    public void setMoniObjType(String moniObjType) {
        this.moniObjType = moniObjType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the stored Date itself, so a caller that modifies it changes this configuration's
     * update time.
     */
    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public int getActive() {
        return active;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public void setActive(int active) {
        this.active = active;
    }
}
