/*
 * Describes one database-backed published resource. It records where the data comes from
 * (datasource, schema, table and key columns), how it is read in batches, and how and when it is
 * triggered. It also keeps the last key value and the timestamps that track progress. JAXB binds
 * it to XML under its root element by reading the fields directly, and Java serialization can
 * store it as bytes. Every member apart from the serial id is a private field with a plain getter
 * and setter, so the object only carries state between callers and enforces no ranges, defaults or
 * call order.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * No constructor is declared, so the implicit no-argument constructor exists, and JAXB needs it to
 * create instances while unmarshalling. Adding only constructors that take arguments would remove
 * it and break unmarshalling.
 */
@XmlRootElement(name = "ExpPubDbResource")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpPubDbResource implements Serializable {
	
	private static final long serialVersionUID = -7678564302809884800L;

	// 来源数据表主键id
	private String pub_resource_id;
	// 发布方式  0-全量 1-增量
	private Integer pub_mode;
	// 数据表数据源对应表ID
	private String datasource_id;
	// Schema名称
	private String schema_name;
	// 表名
	private String table_name;
	// 每次读取条目数大小
	private Integer batchdo_size;
	// 分批读取条数
	private Integer batch_count;
	// 主键 多个以逗号分隔
	private String key_field;
	// 间隔的分钟数
	private Integer interval_time;
	// 主键值 最大值
	private String key_field_value;
	/**
	 * User and time of the last change; both stay null until a caller or the unmarshaller sets
	 * them.
	 */
	private String update_user;
	private Date update_time;
	// 记录状态 0--已删除 1--已启用 2--未启用
	private Integer record_state;
	// 备注
	private String remark;
	
    // 触发方式  0.定时触发；1: 手工触发； 2.cdc触发； 3.定时全量触发； 4 文件事件触发;
    private Integer workmode;
    //存实际的定时频率
    private String scheduleWorkTime;
    //支持多表 0-单表 1-多表
    private Integer is_multi_table;
    
    //存储画布
    private String canvas_info;
    
    // 所有的配置 js格式 存储  定时  触发执行资源的所有配置
    private String trigger_all_param;
    
    /**
     * Kept as a String, so no date parsing or format check happens when it is set or read.
     */
    private String time_stamp;
    
   
    
	public String getScheduleWorkTime() {
		return scheduleWorkTime;
	}
	public void setScheduleWorkTime(String scheduleWorkTime) {
		this.scheduleWorkTime = scheduleWorkTime;
	}
	//存放与MAX_TIME比较的结果，为了查询的标准
    private String md5maxtime;
    /**
     * md5maxtime is declared between methods, but it is still a field, and field-access JAXB binds
     * it as an XML element just like the fields declared at the top.
     */
    public String getMd5maxtime() {
		return md5maxtime;
	}
	public void setMd5maxtime(String md5maxtime) {
		this.md5maxtime = md5maxtime;
	}
	
	public Integer getWorkmode() {
		return workmode;
	}
	public void setWorkmode(Integer workmode) {
		this.workmode = workmode;
	}
	/**
	 * The interval in minutes is an Integer, so it can be null, and no lower bound is enforced;
	 * anything reading it has to handle null or zero itself.
	 */
	public Integer getInterval_time() {
		return interval_time;
	}
	public void setInterval_time(Integer interval_time) {
		this.interval_time = interval_time;
	}
	public String getUpdate_user() {
		return update_user;
	}
	public void setUpdate_user(String update_user) {
		this.update_user = update_user;
	}
	public String getTrigger_all_param() {
		return trigger_all_param;
	}
	public void setTrigger_all_param(String trigger_all_param) {
		this.trigger_all_param = trigger_all_param;
	}
	public String getSchema_name() {
		return schema_name;
	}
	public void setSchema_name(String schema_name) {
		this.schema_name = schema_name;
	}
	public String getKey_field() {
		return key_field;
	}
	public void setKey_field(String key_field) {
		this.key_field = key_field;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getPub_resource_id() {
		return pub_resource_id;
	}
	public void setPub_resource_id(String pub_resource_id) {
		this.pub_resource_id = pub_resource_id;
	}
	public String getKey_field_value() {
		return key_field_value;
	}
	public void setKey_field_value(String key_field_value) {
		this.key_field_value = key_field_value;
	}
	public Integer getPub_mode() {
		return pub_mode;
	}
	public void setPub_mode(Integer pub_mode) {
		this.pub_mode = pub_mode;
	}
	/**
	 * Batch size and batch count are separate Integers, and nothing here relates them; for
	 * example, a size of 500 with a count of 3 is stored exactly as set.
	 */
	public Integer getBatchdo_size() {
		return batchdo_size;
	}
	public void setBatchdo_size(Integer batchdo_size) {
		this.batchdo_size = batchdo_size;
	}
	public String getDatasource_id() {
		return datasource_id;
	}
	public void setDatasource_id(String datasource_id) {
		this.datasource_id = datasource_id;
	}
	public Date getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}
	public Integer getIs_multi_table() {
		return is_multi_table;
	}
	public void setIs_multi_table(Integer is_multi_table) {
		this.is_multi_table = is_multi_table;
	}
	public String getTable_name() {
		return table_name;
	}
	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}
	public Integer getRecord_state() {
		return record_state;
	}
	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}
	public String getCanvas_info() {
		return canvas_info;
	}
	public void setCanvas_info(String canvas_info) {
		this.canvas_info = canvas_info;
	}
	public Integer getBatch_count() {
		return batch_count;
	}
	public void setBatch_count(Integer batch_count) {
		this.batch_count = batch_count;
	}
	public String getTime_stamp() {
		return time_stamp;
	}
	public void setTime_stamp(String time_stamp) {
		this.time_stamp = time_stamp;
	}
	
	
	
}
