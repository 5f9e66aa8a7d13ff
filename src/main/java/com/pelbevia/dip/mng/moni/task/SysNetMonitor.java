/*
 * Samples the network interface whose address equals the configured local JMX IP and turns the
 * sample into a graded network state. read uses Sigar to take the interface speed as a byte-rate
 * ceiling and to measure receive and transmit byte rates over a one-second window. It stores these
 * values in a single original-state record and returns it in a list, even when sampling throws or
 * no interface matches. getObjectState then grades such a record: state 0 is classified by percent
 * against the fault and alert thresholds, and any other state passes through unchanged. It also
 * attaches the alert type and message that match that grade.
 */
package com.pelbevia.dip.mng.moni.task;

import com.pelbevia.dip.beans.MoniObjectOriState;
import com.pelbevia.dip.beans.MoniObjectState;
import com.pelbevia.dip.error.ErrorContent;
import com.pelbevia.dip.mng.conf.ConfigKeys;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.server.MngAgent;

import java.util.ArrayList;
import java.util.List;

import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.Sigar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//系统网络状态监控
public class SysNetMonitor extends AbstractMoniTask {
	
	private static final String PATTERN_SYS_ENVENT_NET_ALERT = "网络利用率为{0}%,超过告警设置值{1}%.";
	private static final String PATTERN_SYS_ENVENT_NET_FAULT = "网络利用率为{0}%,超过故障设置值{1}%.";
	private static final String PATTERN_SYS_ENVENT_NET_UNLINK = "网络断开，不可连接.";
	
	private static final Logger logger = LoggerFactory
			.getLogger(SysNetMonitor.class);
	@Override
	public List<MoniObjectOriState> read() {
		List<MoniObjectOriState> states = new ArrayList<MoniObjectOriState>();
        // One record is shared by every loop pass and is added after the finally block, so a
        // failed or unmatched scan still yields a record carrying only source, type and node
        // fields.
        MoniObjectOriState state = newMoniObjectOriState();
        Sigar sigar = new Sigar();
        try{
        	String ip = MngAgent.getSysConfiger().getLocalJmxIp();
        	 String[] ifNames = sigar.getNetInterfaceList();
        	 String name;
        	 NetInterfaceConfig ifconfig;
        	 NetInterfaceStat statStart;
        	 NetInterfaceStat statEnd;
        	 int i;
        	 long max,rxbps,txbps,total;
        	 long start,end,rxBytesStart,rxBytesEnd,txBytesStart,txBytesEnd;
        	for (i = 0; i < ifNames.length; i++) {
        		//read current value
                name = ifNames[i];
                ifconfig = sigar.getNetInterfaceConfig(name);
                // Only an interface whose configured address matches the JMX IP is measured; every
                // other interface is skipped.
                if(ifconfig.getAddress().equals(ip))
                {                	
                	 // Speed is divided by 8 to give bytes per second, e.g. 1,000,000,000 / 8 =
                	 // 125,000,000 B/s, which still fits the int cast below.
                	 max = sigar.getNetInterfaceStat(ifconfig.getName()).getSpeed()/8; //B/s;
                	//check link
                	if( (ifconfig.getFlags() & NetFlags.IFF_UP) <= 0)
                	{
                		state.setState(NetState.Disconnect.getState());
                		state.setMax_val((int)max);
                		state.setCurrent_val(0);
                		state.setIn_val(0);
                		state.setOut_val(0);
                		// continue, unlike the break below, keeps scanning, so a later interface
                		// with the same address would overwrite these values.
                		continue;
                	}                	
                	/*
                	 * collect values
                	 */
                	start = System.currentTimeMillis();
                	// The first counter snapshot is taken right after the start time so that the
                	// elapsed time covers the counter delta.
                	statStart = sigar.getNetInterfaceStat(name);
                	rxBytesStart = statStart.getRxBytes();
                	txBytesStart = statStart.getTxBytes();
                	//read interval
                	try
                	{
                		// The one-second pause is the sampling window, and interrupts are ignored.
                		// The elapsed time is measured from the clock, not assumed to be 1000 ms.
                		Thread.sleep(1000); 
                	}catch(InterruptedException ne) {}                    
                    end = System.currentTimeMillis();
                    statEnd = sigar.getNetInterfaceStat(name);
                    rxBytesEnd = statEnd.getRxBytes();
                    txBytesEnd =statEnd.getTxBytes();
                    // Multiplication runs before the division. For example, 250,500 bytes over
                    // 1000 ms gives 250,500,000 / 1000 = 250,500 B/s.
                    rxbps = (rxBytesEnd- rxBytesStart)*1000/(end-start);
                    // Transmit uses the same formula. For example, 120,000 bytes over 1000 ms
                    // gives 120,000 B/s.
                    txbps = (txBytesEnd - txBytesStart)*1000/(end-start);
                    // Current load is receive plus transmit, so it is compared against a single
                    // interface speed for both directions together.
                    total = rxbps + txbps;
                    state.setMax_val((int)max);
                    state.setCurrent_val((int)total);
                    state.setIn_val((int)rxbps);
                    state.setOut_val((int)txbps);
                    // Stops after the first matching interface that is up.
                    break;
                }
        	} 
        }catch(Exception e) {
        	logger.error("Can't read NetLoadInfo in " + SysNetMonitor.class.getSimpleName() , e);
        }finally {
        	// Closing Sigar releases its native handle whether sampling succeeded or threw.
        	sigar.close();
        }	 
        state.setSource(getServerIdByNodeId(moniConf.getLogic_node_id()));
        state.setMonitorType(MoniObjects.SYS_NET.getValue());
        state.setMngNodeId(MngAgent.getSysConfiger().getMngNodeCode());
        states.add(state);
		return states;
	}

	/**
	 * Network states are graded here: a record read as 0 gets a load grade, while a Disconnect set
	 * by read keeps its state.
	 */
	@Override
	protected MoniObjectState getObjectState(MoniObjectOriState oriState) {
		MoniObjectState state = newMoniObjectState(oriState);
        int iSt = oriState.getState();
        int percent = state.getPercent();
        // Both comparisons use >= and fault is checked first. With fault 90 and alert 70, a
        // percent of 90 is FaultOverLoad, 75 is AlertOverLoad and 69 is Normal.
        if (iSt == 0) {// 正常
            if (percent >= moniConf.getFault_threshold()) {// 故障阈值以上
                iSt = NetState.FaultOverLoad.getState();
            } else if (percent >= moniConf.getAlert_threshold()) {// 告警阈值以上
                iSt = NetState.AlertOverLoad.getState();
            } else {
                iSt = NetState.Normal.getState();
            }
        }

        // 设置状态
        state.setState(iSt);

        // 设置告警类型
        String alertType = null;
        String alertContent = null;
        // Normal carries no message, and Disconnect is reported with the Fault alert type. A state
        // matching none of the branches leaves type and content null.
        if (NetState.Normal.getState() == iSt) {
            alertType = AlertType.Normal.toString();
        } else if (NetState.AlertOverLoad.getState() == iSt) {
            alertType = AlertType.Alert.toString();
            alertContent = MngAgent.getSysConfiger().getEnventMsg(ConfigKeys.sys_event_net_alert.getKey(),
            		PATTERN_SYS_ENVENT_NET_ALERT,state.getPercent(),moniConf.getAlert_threshold());
        } else if (NetState.FaultOverLoad.getState() == iSt) {
            alertType = AlertType.Fault.toString();
            alertContent = MngAgent.getSysConfiger().getEnventMsg(ConfigKeys.sys_event_net_fault.getKey(),
            		PATTERN_SYS_ENVENT_NET_FAULT,state.getPercent(),moniConf.getFault_threshold());
        }
        else if(NetState.Disconnect.getState() == iSt)
        {
        	alertType = AlertType.Fault.toString();
            alertContent = MngAgent.getSysConfiger().getEnventMsg(ConfigKeys.sys_event_net_unlink.getKey(),
            		PATTERN_SYS_ENVENT_NET_UNLINK);
        }

        state.setAlert_type(alertType);
        state.setAlert_content(alertContent);
        return state;
	}

	@Override
	public String getErrorCode() {
		return ErrorContent.SysError.SYSNET.getKeyCode();
	}
}
