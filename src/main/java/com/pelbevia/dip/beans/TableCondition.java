/*
 * Plain holder pairing a table id with two strings, propCause and propCols, with no logic of its
 * own.
 */
package com.pelbevia.dip.beans;

public class TableCondition {

	private String tabId;
	private String propCause;
	private String propCols;

	public String getTabId() {
		return tabId;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	public String getPropCause() {
		return propCause;
	}

	public void setPropCause(String propCause) {
		this.propCause = propCause;
	}

	public String getPropCols() {
		return propCols;
	}

	public void setPropCols(String propCols) {
		this.propCols = propCols;
	}

}
