/*
 * Holds one res_prop row as plain nullable fields that JAXB reads and writes directly, with
 * getters and setters only for Java callers. Numeric columns use Integer and the timestamp uses
 * Date, so a column or element that is absent stays null instead of turning into 0 or some default
 * time.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table res_prop for config export and import. Bound by field, so each field name is
 * both the column name (in lower case; MySQL matches column names case-insensitively) and the
 * XML element name.
 */
@XmlRootElement(name = "ExpResProp")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpResProp implements Serializable {

	/**
	 * Fixed so that Java serialization of an instance keeps working across compatible field
	 * changes; changing the value makes previously serialized instances fail to load with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 432137748739991592L;

	/**
	 * Each field name doubles as the XML element name, so renaming a field leaves it null when
	 * reading files written under the old name.
	 */
	private String dbid;
	private String taskid;
	private String processname;
	private String propdesc;
	private String releaseid;
	/**
	 * Integer rather than int: an element missing from an imported file leaves null here, which
	 * callers must handle before unboxing.
	 */
	private Integer status;
	private Integer woketype;
	private String updateuser;
	private String resname;
	private String destname;
	/**
	 * java.util.Date is written and read as an xs:dateTime element by JAXB.
	 */
	private Date updatetime;
	private String lawandsnake;
	private String parentid;
	private String selftype;
	private String defaulttype;
	private Integer datatype;
	private Integer fetchop;
	private String backpath;
	private String currentnodeid;
	private String storeop;
	private String triggermode;
	private Integer triggerflag;
	private Integer isssl;
	private Integer iszip;
	private Integer orderlyflag;
	private Integer proptype;
	private String cdcserverparams;
	/**
	 * Underscored names stay as they are because both the element name and the column name come
	 * from the field name itself.
	 */
	private String mng_node_id;
	private Integer record_state;

	/**
	 * Under field access the accessors play no part in the XML binding, so renaming them changes
	 * only the Java API.
	 */
	public String getDbid() {
		return dbid;
	}

	public void setDbid(String dbid) {
		this.dbid = dbid;
	}

	public String getTaskid() {
		return taskid;
	}

	public void setTaskid(String taskid) {
		this.taskid = taskid;
	}

	public String getProcessname() {
		return processname;
	}

	public void setProcessname(String processname) {
		this.processname = processname;
	}

	public String getPropdesc() {
		return propdesc;
	}

	public void setPropdesc(String propdesc) {
		this.propdesc = propdesc;
	}

	public String getReleaseid() {
		return releaseid;
	}

	public void setReleaseid(String releaseid) {
		this.releaseid = releaseid;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getWoketype() {
		return woketype;
	}

	public void setWoketype(Integer woketype) {
		this.woketype = woketype;
	}

	public String getUpdateuser() {
		return updateuser;
	}

	public void setUpdateuser(String updateuser) {
		this.updateuser = updateuser;
	}

	public String getResname() {
		return resname;
	}

	public void setResname(String resname) {
		this.resname = resname;
	}

	public String getDestname() {
		return destname;
	}

	public void setDestname(String destname) {
		this.destname = destname;
	}

	public Date getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(Date updatetime) {
		this.updatetime = updatetime;
	}

	public String getLawandsnake() {
		return lawandsnake;
	}

	public void setLawandsnake(String lawandsnake) {
		this.lawandsnake = lawandsnake;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getSelftype() {
		return selftype;
	}

	public void setSelftype(String selftype) {
		this.selftype = selftype;
	}

	public String getDefaulttype() {
		return defaulttype;
	}

	public void setDefaulttype(String defaulttype) {
		this.defaulttype = defaulttype;
	}

	public Integer getDatatype() {
		return datatype;
	}

	public void setDatatype(Integer datatype) {
		this.datatype = datatype;
	}

	public Integer getFetchop() {
		return fetchop;
	}

	public void setFetchop(Integer fetchop) {
		this.fetchop = fetchop;
	}

	public String getBackpath() {
		return backpath;
	}

	public void setBackpath(String backpath) {
		this.backpath = backpath;
	}

	public String getCurrentnodeid() {
		return currentnodeid;
	}

	public void setCurrentnodeid(String currentnodeid) {
		this.currentnodeid = currentnodeid;
	}

	public String getStoreop() {
		return storeop;
	}

	public void setStoreop(String storeop) {
		this.storeop = storeop;
	}

	public String getTriggermode() {
		return triggermode;
	}

	public void setTriggermode(String triggermode) {
		this.triggermode = triggermode;
	}

	public Integer getTriggerflag() {
		return triggerflag;
	}

	public void setTriggerflag(Integer triggerflag) {
		this.triggerflag = triggerflag;
	}

	public Integer getIsssl() {
		return isssl;
	}

	public void setIsssl(Integer isssl) {
		this.isssl = isssl;
	}

	public Integer getIszip() {
		return iszip;
	}

	public void setIszip(Integer iszip) {
		this.iszip = iszip;
	}

	public Integer getOrderlyflag() {
		return orderlyflag;
	}

	public void setOrderlyflag(Integer orderlyflag) {
		this.orderlyflag = orderlyflag;
	}

	public Integer getProptype() {
		return proptype;
	}

	public void setProptype(Integer proptype) {
		this.proptype = proptype;
	}

	public String getCdcserverparams() {
		return cdcserverparams;
	}

	public void setCdcserverparams(String cdcserverparams) {
		this.cdcserverparams = cdcserverparams;
	}

	/**
	 * The accessor keeps the underscore of its field, so bean introspection derives the property
	 * name mng_node_id from it.
	 */
	public String getMng_node_id() {
		return mng_node_id;
	}

	public void setMng_node_id(String mng_node_id) {
		this.mng_node_id = mng_node_id;
	}

	public Integer getRecord_state() {
		return record_state;
	}

	/**
	 * No unboxing happens here, so null is accepted and stored as is.
	 */
	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}
}
