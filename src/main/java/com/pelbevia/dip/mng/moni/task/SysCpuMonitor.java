/*
 * Takes one CPU utilization sample per read from NodeManager and turns a raw state into a graded
 * monitor state with alert text. read fills the raw state with current and max values, source
 * server, monitor type and management node. getObjectState grades the percent against the
 * configured fault and alert thresholds and builds the message through the system configuration.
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
public class SysCpuMonitor extends AbstractMoniTask {
	private static final String PATTERN_SYS_ENVENT_CPU_ALERT = "系统CPU利用率为{0}%,超过告警设置值{1}%.";
	private static final String PATTERN_SYS_ENVENT_CPU_FAULT = "系统CPU利用率为{0}%,超过故障设置值{1}%.";

	/* 读取原始数据 */
	@Override
	public List<MoniObjectOriState> read() throws Exception {
		List<MoniObjectOriState> states = new ArrayList<MoniObjectOriState>();
		MoniObjectOriState state = newMoniObjectOriState();
		SysObjectInfo info = NodeManager.qrySysCpu();
		state.setCurrent_val(info.getCurrent());
		state.setMax_val(info.getMax());
		// The source is the server id resolved from the configured logical node.
		state.setSource(this.getServerIdByNodeId(moniConf.getLogic_node_id()));
		state.setMonitorType(MoniObjects.SYS_CPU.getValue());
		state.setMngNodeId(MngAgent.getSysConfiger().getMngNodeCode());
		states.add(state);
		return states;
	}

	@Override
	protected MoniObjectState getObjectState(MoniObjectOriState oriState) {
		MoniObjectState state = newMoniObjectState(oriState);
		// A nonzero raw state is kept as given; only 0 lets the thresholds decide.
		int iSt = oriState.getState();
		int percent = state.getPercent();
		if (iSt == 0) {
			// Fault is tested first, so a value above both thresholds reports Fault. With alert 80
			// and fault 90, a percent of 95 gives Fault, 85 gives Alert and 50 gives Normal.
			if (percent >= moniConf.getFault_threshold()) {
				iSt = PercentState.FaultOverLoad.getState();
			} else if (percent >= moniConf.getAlert_threshold()) {
				iSt = PercentState.AlertOverLoad.getState();
			} else {
				iSt = PercentState.Normal.getState();
			}
		}
		state.setState(iSt);
		String alertType = null;
		String alertContent = null;
		// A kept raw state that matches none of the three levels leaves both the alert type and
		// the content null.
		if (PercentState.Normal.getState() == iSt) {
			alertType = AlertType.Normal.toString();
		} else if (PercentState.AlertOverLoad.getState() == iSt) {
			alertType = AlertType.Alert.toString();
			// After the config key and the built-in pattern, {0} takes the percent and {1} the
			// alert threshold that was crossed.
			alertContent = MngAgent.getSysConfiger().getEnventMsg(
					ConfigKeys.sys_event_cpu_alert.getKey(),
					PATTERN_SYS_ENVENT_CPU_ALERT, state.getPercent(),
					moniConf.getAlert_threshold());
		} else if (PercentState.FaultOverLoad.getState() == iSt) {
			alertType = AlertType.Fault.toString();
			// Same layout as the alert message, with the fault key, the fault pattern and the
			// fault threshold as {1}.
			alertContent = MngAgent.getSysConfiger().getEnventMsg(
					ConfigKeys.sys_event_cpu_fault.getKey(),
					PATTERN_SYS_ENVENT_CPU_FAULT, state.getPercent(),
					moniConf.getFault_threshold());
		}
		state.setAlert_type(alertType);
		state.setAlert_content(alertContent);
		return state;
	}

	@Override
	public String getErrorCode() {
		return ErrorContent.SysError.SYSCPU.getKeyCode();
	}
}
