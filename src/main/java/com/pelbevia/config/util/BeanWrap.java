package com.pelbevia.config.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of one exported table file: the rows of the table, each written under its own root element
 * (ExpXxx), so the marshaller must know every row class.
 */
@XmlRootElement(name = "BeanWrap")
@XmlAccessorType(XmlAccessType.FIELD)
public class BeanWrap<T> {

	@XmlAnyElement(lax = true)
	private List<T> beanList = new ArrayList<T>(); // an empty table file reads back as an empty list

	public List<T> getBeanList() {
		return beanList;
	}

	public void setBeanList(List<T> beanList) {
		this.beanList = beanList;
	}

}
