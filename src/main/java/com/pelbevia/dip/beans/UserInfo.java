/*
 * Identifies a platform user by id, with the organization and managing node the user belongs to.
 * It is Serializable with a fixed serialVersionUID.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;

/**
 * A platform user (table user).
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = -1800311301945497588L;

	private String id;
	private String orgId;
	private String mngNodeId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getMngNodeId() {
		return mngNodeId;
	}

	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}
}
