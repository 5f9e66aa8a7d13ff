/*
 * Describes one subscription in a cascade setup: the subscribed centre's node, management server
 * and domain, the subscribing side's node and organisation id and code, the subscription mode and
 * a message body. It is a plain property holder whose setters store values as given and whose
 * getters return them unchanged.
 */
package com.pelbevia.dip.beans;

import java.util.HashMap;
import java.util.Map;

public class CascadeSubInfo {


    /**
     * 订阅id，级联的情况下，此id不唯一
     */
    private String subId;
    /**
     * 被订阅中心节点
     */
    private String subNodeId;
    /**
     * 被订阅中心主的管理节点
     */
    private String subServerId;
    /**
     * 被订阅中心主管理结点所在的托管域
     */
    private String subDomainId;
    /**
     * 订阅方式
     */
    private Integer cascade;
    /**
     * 订阅方节点
     */
    private String mngNodeId;
    private String subOrgId;
    /**
     * 订阅方中心节点代码
     */
    private String subOrgCode;
    /**
     * 消息体
     */
    private String content;
    /**
     * 级联消息类型，二次级联 以及二次级联回执
     */
    private String cascadeType;

    /**
     * Each instance starts with its own empty HashMap rather than null.
     */
    private Map<String,Object> casecadeData = new HashMap<>();


    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public String getSubNodeId() {
        return subNodeId;
    }

    public void setSubNodeId(String subNodeId) {
        this.subNodeId = subNodeId;
    }

    public String getSubServerId() {
        return subServerId;
    }

    public void setSubServerId(String subServerId) {
        this.subServerId = subServerId;
    }

    public String getSubDomainId() {
        return subDomainId;
    }

    public void setSubDomainId(String subDomainId) {
        this.subDomainId = subDomainId;
    }

    /**
     * Returns the boxed Integer, so an unset mode comes back as null, and unboxing it to int in
     * that case throws NullPointerException.
     */
    public Integer getCascade() {
        return cascade;
    }

    public void setCascade(Integer cascade) {
        this.cascade = cascade;
    }

    public String getMngNodeId() {
        return mngNodeId;
    }

    public void setMngNodeId(String mngNodeId) {
        this.mngNodeId = mngNodeId;
    }

    public String getSubOrgId() {
        return subOrgId;
    }

    public void setSubOrgId(String subOrgId) {
        this.subOrgId = subOrgId;
    }

    public String getSubOrgCode() {
        return subOrgCode;
    }

    public void setSubOrgCode(String subOrgCode) {
        this.subOrgCode = subOrgCode;
    }

    /**
     * The body is kept as an opaque string; this class neither parses nor checks it.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
