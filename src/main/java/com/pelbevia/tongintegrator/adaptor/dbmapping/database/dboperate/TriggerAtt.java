/*
 * Mutable holder for one trigger's settings: table, action type, current and previous type name,
 * two column lists and a cycle flag. Fields are public and also reached through plain getters and
 * setters, so both routes read and write the same value; no setter validates or copies its
 * argument.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

import java.util.ArrayList;

public class TriggerAtt {
	public String tableName = null; 
	public String actionType = null;
	public String typeName = null;
	public String oldTypeName = null;
	/**
	 * Raw lists, so element types depend on whoever fills them and callers must cast on reading.
	 */
	public ArrayList matchingColAL = null;
	public ArrayList monitorColAL = null;
	public boolean isCycleTrigger = false;
	public String getActionType() {
		return actionType;
	}

	public ArrayList getMatchingColAL() {
		return matchingColAL;
	}

	public ArrayList getMonitorColAL() {
		return monitorColAL;
	}

	public String getTableName() {
		return tableName;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setActionType(String string) {
		actionType = string;
	}

	public void setMatchingColAL(ArrayList list) {
		matchingColAL = list;
	}

	public void setMonitorColAL(ArrayList list) {
		monitorColAL = list;
	}

	public void setTableName(String string) {
		tableName = string;
	}

	public void setTypeName(String string) {
		typeName = string;
	}
	
	public String getOldTypeName() {
		return oldTypeName;
	}
	public void setOldTypeName(String string) {
		oldTypeName = string;
	}
	/**
	 * @return Returns the isCycleTrigger.
	 */
	public boolean isCycleTrigger() {
		return isCycleTrigger;
	}
	/**
	 * @param isCycleTrigger The isCycleTrigger to set.
	 */
	public void setCycleTrigger(boolean isCycleTrigger) {
		this.isCycleTrigger = isCycleTrigger;
	}
}
