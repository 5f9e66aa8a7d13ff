package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table channal for config export and import. Bound by field, so each field name is
 * both the column name and the XML element name.
 */
@XmlRootElement(name = "ExpChannal")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpChannal implements Serializable {

	private static final long serialVersionUID = 2649733768585152042L;

	private String id;
	private String port; // 通道默认端口
	private Integer record_state;
	private Date update_time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public Integer getRecord_state() {
		return record_state;
	}

	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}

	public Date getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}
}
