/*
 * Serializable bean of datasource settings (type, driver, URL, credentials, pool sizes, schema and
 * connection-check SQL) plus node, parent and audit fields, marshalled by JAXB under root
 * ExpDatasource. Field access means every field, including db_pwd, becomes an XML element named
 * exactly as the field, underscores included. Getters and setters only read and assign, with no
 * checks or defaults.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** 数据源
 * 实体类。
 */
@XmlRootElement(name = "ExpDatasource")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpDatasource implements Serializable{
	/**
	 * Fixed so that serialized instances stay readable only while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = -8618716373511173431L;
	//fields
	private String id;
	private String name;
	private String db_type;
	private String driver;
	private String url;
	private String db_user;
	private String db_pwd;
	/**
	 * Primitive int, so unset pool sizes read as 0 rather than null, unlike the Integer fields
	 * such as state and record_state.
	 */
	private int min_pool_size;
	private int max_pool_size;
	private String schema_name;
	private String schema_filename;
	private String valid_conn_sql;
	/**
	 * Nullable Integer; no accepted values are checked here.
	 */
	private Integer state;
	private String node_id;
	
	/**
	 * Also a primitive int, so it cannot hold null and defaults to 0.
	 */
	private int deploy_state;
	/**
	 * The Date instance is stored and returned as given, so the caller and this bean share one
	 * mutable object.
	 */
	private Date update_time;
	private String update_user;
	private Integer record_state;
	private String remark;
	private Integer flag;
	/**
	 * Both are plain string ids; nothing here checks that they refer to existing records.
	 */
	private String parent_id;
	private String mng_node_id;
	
	//methods
	/**
	 * get
	 */
	public String getNode_id() {
		return node_id;
	}
	/**
	 * set
	 */
	public void setNode_id(String node_id) {
		this.node_id = node_id;
	}
	/**
	 * get
	 */
	public String getUpdate_user() {
		return update_user;
	}
	/**
	 * set
	 */
	public void setUpdate_user(String update_user) {
		this.update_user = update_user;
	}
	/**
	 * get
	 */
	public String getDb_type() {
		return db_type;
	}
	/**
	 * set
	 */
	public void setDb_type(String db_type) {
		this.db_type = db_type;
	}
	/**
	 * get
	 */
	public String getSchema_name() {
		return schema_name;
	}
	/**
	 * set
	 */
	public void setSchema_name(String schema_name) {
		this.schema_name = schema_name;
	}
	/**
	 * get
	 */
	public String getRemark() {
		return remark;
	}
	/**
	 * set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}
	/**
	 * get
	 */
	public Integer getState() {
		return state;
	}
	/**
	 * set
	 */
	public void setState(Integer state) {
		this.state = state;
	}
	/**
	 * get
	 */
	public String getDb_user() {
		return db_user;
	}
	/**
	 * set
	 */
	public void setDb_user(String db_user) {
		this.db_user = db_user;
	}
	/**
	 * get
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * get
	 */
	public String getDb_pwd() {
		return db_pwd;
	}
	/**
	 * set
	 */
	public void setDb_pwd(String db_pwd) {
		this.db_pwd = db_pwd;
	}
	/**
	 * get
	 */
	public String getId() {
		return id;
	}
	/**
	 * set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * get
	 */
	public String getValid_conn_sql() {
		return valid_conn_sql;
	}
	/**
	 * set
	 */
	public void setValid_conn_sql(String valid_conn_sql) {
		this.valid_conn_sql = valid_conn_sql;
	}
	/**
	 * get
	 */
	public Integer getFlag() {
		return flag;
	}
	/**
	 * set
	 */
	public void setFlag(Integer flag) {
		this.flag = flag;
	}
	/**
	 * get
	 */
	public Date getUpdate_time() {
		return update_time;
	}
	/**
	 * set
	 */
	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}
	/**
	 * get
	 */
	public String getName() {
		return name;
	}
	/**
	 * set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * get
	 */
	public Integer getRecord_state() {
		return record_state;
	}
	/**
	 * set
	 */
	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}
	/**
	 * get
	 */
	public String getDriver() {
		return driver;
	}
	/**
	 * set
	 */
	public void setDriver(String driver) {
		this.driver = driver;
	}
	/**
	 * get
	 */
	public String getParent_id() {
		return parent_id;
	}
	/**
	 * set
	 */
	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}
	/**
	 * get
	 */
	public String getSchema_filename() {
		return schema_filename;
	}
	/**
	 * set
	 */
	public void setSchema_filename(String schema_filename) {
		this.schema_filename = schema_filename;
	}
	/**
	 * get
	 */
	public String getMng_node_id() {
		return mng_node_id;
	}
	/**
	 * set
	 */
	public void setMng_node_id(String mng_node_id) {
		this.mng_node_id = mng_node_id;
	}
	
	/**
	 * The pool-size and deploy-state accessors take and return int, so a caller cannot tell an
	 * unset value from an explicit 0.
	 */
	public int getMin_pool_size() {
		return min_pool_size;
	}
	public void setMin_pool_size(int min_pool_size) {
		this.min_pool_size = min_pool_size;
	}
	public int getMax_pool_size() {
		return max_pool_size;
	}
	public void setMax_pool_size(int max_pool_size) {
		this.max_pool_size = max_pool_size;
	}
	public int getDeploy_state() {
		return deploy_state;
	}
	public void setDeploy_state(int deploy_state) {
		this.deploy_state = deploy_state;
	}
	
}
