/*
 * Bundles a TDipProp with its domain, user and management node ids and with lists of destination
 * nodes and tables, as a plain holder whose fields stay null until set.
 */
package com.pelbevia.dip.beans;

import java.util.List;

public class DipPropInfo {
	private TDipProp dipProp;
	private String domainId;
	private String userId;
	private List<TDipPropDestnode> dipPropDestnodeList;
	private List<TDipPropTable> dipPropTableList;
	private String mngNodeId;
	public TDipProp getDipProp() {
		return dipProp;
	}
	public void setDipProp(TDipProp dipProp) {
		this.dipProp = dipProp;
	}
	public List<TDipPropDestnode> getDipPropDestnodeList() {
		return dipPropDestnodeList;
	}
	public void setDipPropDestnodeList(List<TDipPropDestnode> dipPropDestnodeList) {
		this.dipPropDestnodeList = dipPropDestnodeList;
	}
	public List<TDipPropTable> getDipPropTableList() {
		return dipPropTableList;
	}
	/**
	 * Lists are stored and returned by reference, so a caller that edits a returned list changes
	 * this object's contents too.
	 */
	public void setDipPropTableList(List<TDipPropTable> dipPropTableList) {
		this.dipPropTableList = dipPropTableList;
	}
	public String getDomainId() {
		return domainId;
	}
	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getMngNodeId() {
		return mngNodeId;
	}
	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}
}
