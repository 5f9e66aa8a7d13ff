/*
 * Holds an incremental-condition entry for one database table, pairing the publisher-side and
 * subscriber-side column names as strings under the prop_cause id. It is a field-bound JAXB bean
 * under ExpTabCondition whose accessors just store and return values.
 */
package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 功能：任务执行的表级别的实体信息
 **/
@XmlRootElement(name = "ExpTabCondition")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpTabCondition implements Serializable {
	private static final long serialVersionUID = -1248058723994482030L;
	// id
	private String prop_cause;
	// 数据库表id
	private String tab_id;
	// 增量条件列名 发布方
	private String dest_cols;
	// 增量条件列名 订阅方
	private String prop_cols;
	
	// 记录状态
	private int record_state;

	public String getProp_cause() {
		return prop_cause;
	}

	public void setProp_cause(String prop_cause) {
		this.prop_cause = prop_cause;
	}

	public String getTab_id() {
		return tab_id;
	}

	public void setTab_id(String tab_id) {
		this.tab_id = tab_id;
	}

	public String getDest_cols() {
		return dest_cols;
	}

	public void setDest_cols(String dest_cols) {
		this.dest_cols = dest_cols;
	}

	public String getProp_cols() {
		return prop_cols;
	}

	public void setProp_cols(String prop_cols) {
		this.prop_cols = prop_cols;
	}

	/**
	 * record_state is a primitive int here: it defaults to 0 and can never be null, unlike the
	 * Integer record states in several other classes of this package.
	 */
	public int getRecord_state() {
		return record_state;
	}

	public void setRecord_state(int record_state) {
		this.record_state = record_state;
	}

}
