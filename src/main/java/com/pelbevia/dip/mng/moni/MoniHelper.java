/*
 * Shared string constants: the Quartz job and trigger group names, and the JobDataMap keys for
 * task id and state.
 */
package com.pelbevia.dip.mng.moni;

public class MoniHelper {

	public final static String DEF_JOB_GROUP = "Moni";
	public final static String DEF_TRIGGER_GROUP = "Moni";
	public final static String MONI_ID = "ID";
	public final static String KEY_STATE = "STATE";
}
