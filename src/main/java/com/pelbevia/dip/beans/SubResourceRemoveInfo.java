/*
 * Collects lists of id strings under five names (publish/subscribe resources, sub DB tables,
 * condition resources, table mappings and field mappings) for one removal of a sub-resource. Each
 * list starts empty, so callers can add to what a getter returns without a null check.
 */
package com.pelbevia.dip.beans;

import java.util.LinkedList;
import java.util.List;

public class SubResourceRemoveInfo {

	/**
	 * Each list is created empty for each new instance, so a getter returns a non-null, changeable
	 * list until a setter replaces it.
	 */
	private List<String> pubSubResList = new LinkedList<String>();
	private List<String> subDbResTable = new LinkedList<String>();
	private List<String> subCondiTionRes = new LinkedList<String>();
	private List<String> pubSubTableMapp = new LinkedList<String>();
	private List<String> pubSubFieldMapp = new LinkedList<String>();
	
	/**
	 * Returns the live list, not a copy, so adding ids to the result changes this object directly.
	 */
	public List<String> getPubSubResList() {
		return pubSubResList;
	}
	/**
	 * Replaces the whole list; after setting null, callers that add to the getter's result get a
	 * NullPointerException.
	 */
	public void setPubSubResList(List<String> pubSubResList) {
		this.pubSubResList = pubSubResList;
	}
	public List<String> getSubDbResTable() {
		return subDbResTable;
	}
	public void setSubDbResTable(List<String> subDbResTable) {
		this.subDbResTable = subDbResTable;
	}
	public List<String> getPubSubTableMapp() {
		return pubSubTableMapp;
	}
	public void setPubSubTableMapp(List<String> pubSubTableMapp) {
		this.pubSubTableMapp = pubSubTableMapp;
	}
	public List<String> getPubSubFieldMapp() {
		return pubSubFieldMapp;
	}
	public void setPubSubFieldMapp(List<String> pubSubFieldMapp) {
		this.pubSubFieldMapp = pubSubFieldMapp;
	}
	public List<String> getSubCondiTionRes() {
		return subCondiTionRes;
	}
	public void setSubCondiTionRes(List<String> subCondiTionRes) {
		this.subCondiTionRes = subCondiTionRes;
	}
	
	
	
	
}
