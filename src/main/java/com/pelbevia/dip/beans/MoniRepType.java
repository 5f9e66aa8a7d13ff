/*
 * One way of delivering monitoring reports, described by a name, a class name and a configuration
 * string. Unlike most of the beans here, it gives its fields explicit initial values. Strings
 * start null, record_state starts at 1 and active at 0, so a freshly built instance already
 * carries record_state 1.
 */
package com.pelbevia.dip.beans;

import java.util.Date;

public class MoniRepType {
	private String id = null; // 主键
	private String name = null; // 上报方式名称(唯一鍵)
	private String report_class= null; // 上报方式类
	/**
	 * report_conf is kept as an unparsed string; nothing here checks that it holds valid JSON.
	 */
	private String report_conf = null; // 上报配置json
	private int record_state = 1; // 记录状态
	private int active = 0;
	private String update_user = null; // 修改人
	private Date update_time = null; // 修改时间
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
	public String getReport_class() {
		return report_class;
	}
	public void setReport_class(String reportClass) {
		report_class = reportClass;
	}
	public String getReport_conf() {
		return report_conf;
	}
	public void setReport_conf(String reportConf) {
		report_conf = reportConf;
	}
	public int getRecord_state() {
		return record_state;
	}
	public void setRecord_state(int recordState) {
		record_state = recordState;
	}
	public int getActive() {
		return active;
	}
	public void setActive(int active) {
		this.active = active;
	}
	public String getUpdate_user() {
		return update_user;
	}
	public void setUpdate_user(String updateUser) {
		update_user = updateUser;
	}
	public Date getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(Date updateTime) {
		update_time = updateTime;
	}
	
	
}
