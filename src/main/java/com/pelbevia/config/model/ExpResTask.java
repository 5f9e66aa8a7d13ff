/*
 * Holds the settings of one subscription task as a plain bean that JAXB maps to and from an
 * ExpResTask XML element and that Java serialization can also write. Field access is used, so
 * every instance field, not the getters, becomes a child element named exactly as the field, and
 * renaming a field changes the XML. The accessors only read or assign a field: nothing is checked,
 * defaulted or derived, so callers may set any combination of values in any order.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 功	能:<br> 订阅任务实体类的相关信息
 **/
@XmlRootElement(name = "ExpResTask")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpResTask implements Serializable {
    /**
     * Fixed so that serialized task objects stay readable by this class after compatible field
     * changes; without it Java computes an ID from the class shape and rejects streams written by
     * an earlier shape.
     */
    private static final long serialVersionUID = -2468026433554502749L;
    // 主键ID
    private String taskid;
    // 订阅任务名称
    private String taskname;
    // 订阅资源id
    private String resnodeid;
    // 订阅任务描述
    private String discript;
    // 任务状态
    private Integer enable;
    // 任务创建者
    private String creator;
    // 订阅数据类型
    private Integer datatype;
    // SQL语句
    private String resdatasource;
    // 数据传送方式
    private Integer transportmode;
    // 工作模式
    private Integer worktype;
    // 传送类型
    private Integer exchangetype;
    // 预留字段
    private String forvertime;
    //预留字段
    private String proptype;
    //拉取时间隔时间
    private Date   updatetime;
    //任务类型
    private Integer tasktype;
    //拉去数据量
    private Integer fetchsize;
    //是否删除
    private int record_State;
    //是否发布
    private int deploy_State;

    //订阅方ID
    private String accept_Org_Id;
    //定时拉取任务
    private String corntime;
    /**
     * Kept as an uninterpreted string; like every instance field here, it is written to XML under
     * its own name, mng_node_id.
     */
    private String mng_node_id;
    /**
     * Read and written only through the pair of accessors at the end of the class; a null value
     * leaves this element out of the marshalled XML.
     */
    private String source_domain_id;
    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    /**
     * Returns the boxed value, which stays null until set; unboxing it into an int without a null
     * check throws NullPointerException.
     */
    public Integer getFetchsize() {
        return fetchsize;
    }

    public void setFetchsize(Integer fetchsize) {
        this.fetchsize = fetchsize;
    }

    public Date getUpdatetime() {
        return updatetime;
    }

    /**
     * Keeps the caller's Date object itself, so changing that Date afterwards also changes what
     * getUpdatetime returns.
     */
    public void setUpdatetime(Date updatetime) {
        this.updatetime = updatetime;
    }

    public Integer getTasktype() {
        return tasktype;
    }

    public void setTasktype(Integer tasktype) {
        this.tasktype = tasktype;
    }

    public Integer getEnable() {
        return enable;
    }

    public void setEnable(Integer enable) {
        this.enable = enable;
    }

    public Integer getWorktype() {
        return worktype;
    }

    public void setWorktype(Integer worktype) {
        this.worktype = worktype;
    }

    public Integer getExchangetype() {
        return exchangetype;
    }

    public void setExchangetype(Integer exchangetype) {
        this.exchangetype = exchangetype;
    }

    public String getTaskname() {
        return taskname;
    }

    public void setTaskname(String taskname) {
        this.taskname = taskname;
    }

    public String getDiscript() {
        return discript;
    }

    public void setDiscript(String discript) {
        this.discript = discript;
    }

    public String getResnodeid() {
        return resnodeid;
    }

    public void setResnodeid(String resnodeid) {
        this.resnodeid = resnodeid;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Integer getDatatype() {
        return datatype;
    }

    public void setDatatype(Integer datatype) {
        this.datatype = datatype;
    }

    public String getResdatasource() {
        return resdatasource;
    }

    /**
     * Stores the text exactly as given; nothing here parses, checks or escapes it.
     */
    public void setResdatasource(String resdatasource) {
        this.resdatasource = resdatasource;
    }

    public String getForvertime() {
        return forvertime;
    }

    public void setForvertime(String forvertime) {
        this.forvertime = forvertime;
    }

    public String getProptype() {
        return proptype;
    }

    public void setProptype(String proptype) {
        this.proptype = proptype;
    }

    public Integer getTransportmode() {
        return transportmode;
    }

    public void setTransportmode(Integer transportmode) {
        this.transportmode = transportmode;
    }

    public String getAccept_Org_Id() {
        return accept_Org_Id;
    }

    public void setAccept_Org_Id(String accept_Org_Id) {
        this.accept_Org_Id = accept_Org_Id;
    }

    public String getCorntime() {
        return corntime;
    }

    public void setCorntime(String corntime) {
        this.corntime = corntime;
    }

    /**
     * Unlike the boxed fields, record_State and deploy_State are primitive ints, so a new task
     * reports 0 rather than null and the value is always present in the marshalled XML.
     */
    public int getRecord_State() {
        return record_State;
    }

    public void setRecord_State(int record_State) {
        this.record_State = record_State;
    }

    public int getDeploy_State() {
        return deploy_State;
    }

    public void setDeploy_State(int deploy_State) {
        this.deploy_State = deploy_State;
    }

    public String getMng_node_id() {
        return mng_node_id;
    }

    public void setMng_node_id(String mng_node_id) {
        this.mng_node_id = mng_node_id;
    }

    public String getSource_domain_id() {
        return source_domain_id;
    }

    public void setSource_domain_id(String source_domain_id) {
        this.source_domain_id = source_domain_id;
    }
}
