/*
 * Pairs a broken id with its replacement IP address and renders both properties as one JSON string
 * through JsonHelper.toJson.
 */
package com.pelbevia.dip.beans;

import com.pelbevia.dip.util.JsonHelper;

public class BrokenIpInfo {

    private String brokenId;

    private String newIp;

    public String getBrokenId() {
        return brokenId;
    }

    public void setBrokenId(String brokenId) {
        this.brokenId = brokenId;
    }

    public String getNewIp() {
        return newIp;
    }

    public void setNewIp(String newIp) {
        this.newIp = newIp;
    }

    public String toJsonMsg(){
        return JsonHelper.toJson(this);
    }
}
