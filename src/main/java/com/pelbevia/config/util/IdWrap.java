package com.pelbevia.config.util;

import java.io.Serializable;

/**
 * An id of an imported row before and after it was given a new one.
 */
public class IdWrap implements Serializable {

	private static final long serialVersionUID = -4386028154407245703L;

	private String oldId;
	private String newId;

	public String getOldId() {
		return oldId;
	}

	public void setOldId(String oldId) {
		this.oldId = oldId;
	}

	public String getNewId() {
		return newId;
	}

	public void setNewId(String newId) {
		this.newId = newId;
	}

}
