/*
 * Lists the kinds of monitored objects. Members declared with a string carry that value. TLQ
 * through BUSINESS_FLOW use the no-argument constructor, so their value is null.
 */
package com.pelbevia.dip.mng.moni;

import java.util.ArrayList;
import java.util.List;

public enum MoniObjects {
	NODE_STATE("node"), SYS_CPU("serverCPU"), SYS_MEM(
			"serverMem"), SYS_DISK("serverDisk"), SYS_NET("serverNet"), DATASOURCE(
			"datasource"), NODELINK("nodeLink"), DBFLOW("dbflow"), FILEFLOW(
			"fileflow"), DBPUB("dbpub"), FILEPUB("filepub"), DBSUB(
			"dbsub"), FILESUB("filesub"),CHECKFLOW("checkflow"), TLQ, SYS_FLOW, TI2_STATE, TI4_STATE, TLQ_STATE, TLQ_QUEUE, TLQ_LINK, BUSINESS_FLOW;

	MoniObjects() {
	}

	MoniObjects(String value) {
		this.value = value;
	}
	
	private String value;

	public String getValue() {
		return value;
	}
	
	/**
	 * Builds a new list on each call, so callers may change it freely. It holds six values in this
	 * order: dbflow, fileflow, dbpub, dbsub, filepub, filesub.
	 */
	public static List<String> getFlowTypes(){
		List<String> list = new ArrayList<String>();
		
		list.add(DBFLOW.getValue());
		list.add(FILEFLOW.getValue());
		list.add(DBPUB.getValue());
		list.add(DBSUB.getValue());
		list.add(FILEPUB.getValue());
		list.add(FILESUB.getValue());
		
		return list;
	}
	
	
}
