/*
 * Reports free disk space for the node from one NodeManager sample per read. read stores the total
 * as max_val and a current_val that getObjectState subtracts from max_val to get free space. That
 * free space is graded against fault and alert thresholds where a smaller value is worse, and the
 * matching message is built through the system configuration.
 */
package com.pelbevia.dip.mng.moni.task;

import com.pelbevia.dip.beans.MoniObjectOriState;
import com.pelbevia.dip.beans.MoniObjectState;
import com.pelbevia.dip.error.ErrorContent;
import com.pelbevia.dip.mng.conf.ConfigKeys;
import com.pelbevia.dip.mng.manager.NodeManager;
import com.pelbevia.dip.mng.manager.node.SysObjectInfo;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.server.MngAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 计算磁盘所有空间和剩余空间大小
 * 
 */
public class SysDiskSpaceMonitor extends AbstractMoniTask {
	private static final String PATTERN_SYS_ENVENT_DISK_ALERT = "磁盘空间:共{0}MB,剩余{1}MB,达到警告设定值{2}MB.";
	private static final String PATTERN_SYS_ENVENT_DISK_FAULT = "磁盘空间:共{0}MB,剩余{1}MB,达到故障设定值{2}MB.";

	@Override
	public List<MoniObjectOriState> read() {
		List<MoniObjectOriState> states = new ArrayList<MoniObjectOriState>();
		MoniObjectOriState state = this.newMoniObjectOriState();
		SysObjectInfo info = NodeManager.qrySysDisk();
		state.setCurrent_val(info.getCurrent());
		state.setMax_val(info.getMax());
		state.setSource(this.getServerIdByNodeId(moniConf.getLogic_node_id()));
		state.setMonitorType(MoniObjects.SYS_DISK.getValue());
		state.setMngNodeId(MngAgent.getSysConfiger().getMngNodeCode());
		states.add(state);
		return states;
	}

	@Override
	protected MoniObjectState getObjectState(MoniObjectOriState oriState) {
		MoniObjectState state = newMoniObjectState(oriState);
		int iSt = oriState.getState();
		// Example: max 10000 and current 9500 give 500 MB free.
		int free = state.getMax_val() - state.getCurrent_val();
		// A nonzero raw state is kept; only 0 lets free space decide.
		if (iSt == 0) {
			// Less free space is worse, hence <=, and fault is tested first. With fault 1000 and
			// alert 2000, 500 free gives Fault, 1500 gives Alert and 3000 gives Normal.
			if (free <= moniConf.getFault_threshold()) {
				iSt = PercentState.FaultOverLoad.getState();
			} else if (free <= moniConf.getAlert_threshold()) {
				iSt = PercentState.AlertOverLoad.getState();
			}else{
				iSt = PercentState.Normal.getState();
			}
		}
		state.setState(iSt);
		String alertType = null;
		String alertContent=null;
		if (PercentState.Normal.getState() == iSt) {
			alertType = AlertType.Normal.toString();
		}else if (PercentState.AlertOverLoad.getState() == iSt) {
			alertType=AlertType.Alert.toString();
			// {0} is the total, {1} the free space and {2} the alert threshold.
			alertContent=MngAgent.getSysConfiger().getEnventMsg(
					ConfigKeys.sys_event_disk_alert.getKey(),
					PATTERN_SYS_ENVENT_DISK_ALERT,state.getMax_val(),free,
					moniConf.getAlert_threshold());
		}else if (PercentState.FaultOverLoad.getState() == iSt){
			alertType=AlertType.Fault.toString();
			// Same argument layout, with the fault key, the fault pattern and the fault threshold
			// as {2}.
			alertContent=MngAgent.getSysConfiger().getEnventMsg(
					ConfigKeys.sys_event_disk_fault.getKey(),
					PATTERN_SYS_ENVENT_DISK_FAULT,state.getMax_val(),free,
					moniConf.getFault_threshold());
		}
		state.setAlert_type(alertType);
		state.setAlert_content(alertContent);
		return state;
	}

	@Override
	public String getErrorCode() {
		return ErrorContent.SysError.SYSDISK.getKeyCode();
	}
}
