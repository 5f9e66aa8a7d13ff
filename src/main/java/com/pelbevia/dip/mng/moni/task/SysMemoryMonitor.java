/*
 * Reports free memory for the node from one NodeManager sample per read. read records the total as
 * max_val and the current_val that is subtracted from it. getObjectState always grades the free
 * amount against the fault and alert thresholds, where a smaller value is worse, and builds the
 * alert text through the system configuration.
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

/**系统级监控服务
 * @see AbstractMoniTask
 * 
 */
public class SysMemoryMonitor extends AbstractMoniTask {
	private static final String PATTERN_SYS_ENVENT_MEMO_ALERT = "内存空间:共{0}MB，剩余{1}MB,达到警告设定值{2}MB.";
	private static final String PATTERN_SYS_ENVENT_MEMO_FAULT = "内存空间:共{0}MB，剩余{1}MB,达到故障设定值{2}MB.";

	/* 读取原始数据 */
	@Override
	public List<MoniObjectOriState> read() {
		List<MoniObjectOriState> states = new ArrayList<MoniObjectOriState>();
		MoniObjectOriState state = newMoniObjectOriState();
		SysObjectInfo info = NodeManager.qrySysMem();
		state.setMax_val(info.getMax());
		state.setCurrent_val(info.getCurrent());
		state.setSource(this.getServerIdByNodeId(moniConf.getLogic_node_id()));
		state.setMonitorType(MoniObjects.SYS_MEM.getValue());
		state.setMngNodeId(MngAgent.getSysConfiger().getMngNodeCode());
		states.add(state);
		return states;
	}

	@Override
	protected MoniObjectState getObjectState(MoniObjectOriState oriState) {
		MoniObjectState state = newMoniObjectState(oriState);
		// This value is replaced below in every case, so unlike the CPU and disk monitors, a
		// nonzero raw state has no effect here.
		int iSt = oriState.getState();
		// 空闲内存
		int free = state.getMax_val() - state.getCurrent_val();
		// Fault is tested first with <=. With fault 256 and alert 512, 100 free gives Fault, 400
		// gives Alert and 1024 gives Normal.
		if (free <= moniConf.getFault_threshold()) {
			iSt = PercentState.FaultOverLoad.getState();
		} else if (free <= moniConf.getAlert_threshold()) {
			iSt = PercentState.AlertOverLoad.getState();
		} else {
			iSt = PercentState.Normal.getState();
		}
		state.setState(iSt);
		String alertType = null;
		String alertContent = null;
		// Normal carries no alert content, so the content stays null.
		if (PercentState.Normal.getState() == iSt) {
			alertType = AlertType.Normal.toString();
		} else if (PercentState.AlertOverLoad.getState() == iSt) {
			alertType = AlertType.Alert.toString();
			// {0} is the total, {1} the free memory and {2} the alert threshold.
			alertContent = MngAgent.getSysConfiger().getEnventMsg(
					ConfigKeys.sys_event_memo_alert.getKey(),
					PATTERN_SYS_ENVENT_MEMO_ALERT, state.getMax_val(), free,
					moniConf.getAlert_threshold());
		} else if (PercentState.FaultOverLoad.getState() == iSt) {
			alertType = AlertType.Fault.toString();
			// Fault uses its own sys_event_memo_fault key and its own pattern, with the fault
			// threshold as {2}.
			alertContent = MngAgent.getSysConfiger().getEnventMsg(
					ConfigKeys.sys_event_memo_fault.getKey(),
					PATTERN_SYS_ENVENT_MEMO_FAULT, state.getMax_val(), free,
					moniConf.getFault_threshold());
		}
		state.setAlert_type(alertType);
		state.setAlert_content(alertContent);
		return state;
	}

	@Override
	public String getErrorCode() {
		return ErrorContent.SysError.SYSMEM.getKeyCode();
	}
}
