/*
 * Stand-in for the CDC service client library (change data capture server reading a
 * database's change log), which can't be had here: one batch of change rows. Each row holds
 * the values in column order and ends with the operation ("insert", "update" or "delete").
 * A null batch id means there is nothing more to read.
 */
package com.pelbevia.cdc;

import java.util.List;

public class CDCRowData {

	private String batchID;
	private List<Object[]> cdcRowData;

	public CDCRowData(String batchID, List<Object[]> cdcRowData) {
		this.batchID = batchID;
		this.cdcRowData = cdcRowData;
	}

	public String getBatchID() {
		return batchID;
	}

	public List<Object[]> getCdcRowData() {
		return cdcRowData;
	}
}
