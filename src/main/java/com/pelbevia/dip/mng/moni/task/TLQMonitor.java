/*
 * Reports whether the local TLQ agent is running. read() connects through TLQ72Helper on the
 * configured agent port, asks for the status and records it as MidWareState Active or UnActive.
 * getObjectState() then turns that state into a Normal or Fault alert with a configurable message.
 * Each read() opens and closes its own helper, so nothing is shared between runs.
 */
package com.pelbevia.dip.mng.moni.task;

import com.pelbevia.dip.beans.MoniObjectOriState;
import com.pelbevia.dip.beans.MoniObjectState;
import com.pelbevia.dip.error.ErrorContent;
import com.pelbevia.dip.mng.ControlParameters;
import com.pelbevia.dip.mng.conf.ConfigKeys;
import com.pelbevia.dip.mng.manager.tlq72.TLQ72Helper;
import com.pelbevia.dip.mng.server.MngAgent;

import java.util.ArrayList;
import java.util.List;

public class TLQMonitor  extends AbstractMoniTask{
	@Override
	public List<MoniObjectOriState> read() {
		List<MoniObjectOriState> states = new ArrayList<MoniObjectOriState>();
		MoniObjectOriState oriState = newMoniObjectOriState();
		TLQ72Helper helper = new TLQ72Helper();
		String ip = "localhost";
		int port = MngAgent.getSysConfiger().getTlqAgentPort();
		helper.setIp(ip);
		helper.setPort(port);
		// The maximum is fixed at 1 because this check records a state code rather than a measured
		// amount.
		oriState.setMax_val(1);
		try
		{
			helper.connect();
			String status = helper.queryTLQStatus();
			// A status that matches neither UNACTIVE nor ACTIVE sets neither value, so current
			// value and state stay as newMoniObjectOriState() left them.
			if(ControlParameters.State.UNACTIVE.toString().equals(status))
			{
				oriState.setCurrent_val(MidWareState.UnActive.getState());
				oriState.setState(MidWareState.UnActive.getState());
			}
			else if(ControlParameters.State.ACTIVE.toString().equals(status))
			{
				oriState.setCurrent_val(MidWareState.Active.getState());
				oriState.setState(MidWareState.Active.getState());
			}
		}catch(Exception e)
		{
			// Any failure to connect or query is treated as stopped, so an unreachable agent
			// produces a Fault alert in getObjectState().
			oriState.setCurrent_val(MidWareState.UnActive.getState());
			oriState.setState(MidWareState.UnActive.getState());
		}
		finally {
			// Close errors are ignored so that they cannot replace the state already decided.
			try {helper.close();}catch(Exception ne) {}
		}
		
		oriState.setSource(this.getServerIdByNodeId(moniConf.getLogic_node_id()));
		oriState.setMngNodeId(MngAgent.getSysConfiger().getMngNodeCode());
		states.add(oriState);
		return states;
	}

	@Override
	protected MoniObjectState getObjectState(MoniObjectOriState oriState) {
		MoniObjectState state = newMoniObjectState(oriState);
        // No thresholds are checked here. The state decided in read() is used directly to choose
        // the alert.
        int iSt = state.getState();
        // 设置告警类型
        String alertType = null;
        String alertContent = null;
        // "TLQRemote" fills the {0} placeholder. Active maps to Normal and UnActive maps to Fault.
        // Other states leave type and content null.
        if (MidWareState.Active.getState() == iSt) {
            alertType = AlertType.Normal.toString();
            alertContent = MngAgent.getSysConfiger().getEnventMsg(ConfigKeys.sys_event_midware_active.getKey(),
            		"{0}正在运行.",
            		"TLQRemote");
        } else if (MidWareState.UnActive.getState() == iSt) {
            alertType = AlertType.Fault.toString();
            alertContent = MngAgent.getSysConfiger().getEnventMsg(ConfigKeys.sys_event_midware_unactive.getKey(),
            		"{0}已经停止.",
            		"TLQRemote");
        }

        state.setAlert_type(alertType);
        state.setAlert_content(alertContent);
        return state;
	}

	@Override
	public String getErrorCode() {
		return ErrorContent.TLQError.TLQSTATE.getKeyCode();
	}
}
