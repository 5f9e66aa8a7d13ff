/*
 * Checks the queues of a TLQ server through its local agent port and records a queue state only
 * when a queue's graded state changes. execute calls moniQueues, which gets the queue list from
 * getQueues. It rates each queue by the larger of its message-count and space percentages and
 * grades that rate against the fault and alert thresholds. The last grade of each queue is kept by
 * queue name in the job's data map under "STATE" and is compared on the next run. read and
 * getObjectState return null here.
 */
package com.pelbevia.dip.mng.moni.task;

import com.pelbevia.dip.beans.MoniObjectOriState;
import com.pelbevia.dip.beans.MoniObjectState;
import com.pelbevia.dip.error.ErrorContent;
import com.pelbevia.dip.mng.conf.ConfigKeys;
import com.pelbevia.dip.mng.manager.tlq72.QueueRuntimeInfo;
import com.pelbevia.dip.mng.manager.tlq72.TLQ72Helper;
import com.pelbevia.dip.mng.server.MngAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TLQQueueMonitor extends AbstractMoniTask {
	protected static final String PATTERN_SYS_ENVENT_TLQQUEUE_ALERT = "TLQ队列[{0}],队列最大深度/空间(KB):{1},当前消息数/占用空间(KB):{2},占用{3}%,达到设定的告警值{4}%.";
	protected static final String PATTERN_SYS_ENVENT_TLQQUEUE_FAULT = "TLQ队列[{0}],队列最大深度/空间(KB):{1},当前消息数/占用空间(KB):{2},占用{3}%,达到设定的故障值{4}%.";
	private static Logger logger = Logger.getLogger(TLQQueueMonitor.class);
	
	/**
	 * Returns null when TLQ reports UNACTIVE, and moniQueues then stops without recording
	 * anything. The helper is closed in finally and any close error is ignored.
	 */
	private List<QueueRuntimeInfo> getQueues() throws Exception
	{
		TLQ72Helper helper = new TLQ72Helper();
		int port = MngAgent.getSysConfiger().getTlqAgentPort();
		helper.setPort(port);
		List<QueueRuntimeInfo> queues = null;
		try
		{
			helper.connect();
			if(helper.queryTLQStatus().equals("UNACTIVE"))
			{
				logger.warn("TLQ is unactive.");
				return null;
			}
			queues = helper.queryAllQueueInfos();;
		}
		finally
		{
			try{ helper.close();}catch(Exception ne){}
		}
		return queues;
	} 
	@Override
	protected MoniObjectState getObjectState(MoniObjectOriState oriState) {
		return null;
	}

	@Override
	public List<MoniObjectOriState> read() throws Exception{		
		return null;
	}
	
	private void moniQueues()
	{
		try
		{
			List<QueueRuntimeInfo> queues = this.getQueues();
			if(queues == null) return;
			// A missing map means no earlier grades, so every queue counts as changed on this run.
			Map<String,String> stateMap = (Map<String,String>)context.getJobDetail().getJobDataMap().get("STATE");
			if(stateMap == null)
			{
				stateMap = new HashMap<String,String>();
			}
			for(QueueRuntimeInfo queue:queues)
			{
				int current,max,percent,iSt;
				current = queue.getCurrentNum();
				max = queue.getMsgNum();
				// Integer division truncates, and a zero maximum depth gives 0 instead of
				// dividing. For example, 30 of 200 messages gives 15.
				percent = max != 0 ? 100*current/max : 0;
				int usedSpace,spaceSize,spacePercent;
				usedSpace = queue.getUsedSpaceSize();
				spaceSize = queue.getQueSpaceSize();
				if(spaceSize != 0)
				{
					spacePercent = 100*usedSpace/spaceSize;
					// The space ratio replaces the depth ratio only when it is larger. For
					// example, 900 of 1000 KB gives 90 > 15, so current and max become KB figures,
					// which is why the messages say depth/space(KB).
					if(spacePercent > percent)
					{
						current = usedSpace;
						max = spaceSize;
						percent = spacePercent;
					}
				}
				
		        iSt = PercentState.Normal.getState();
		        // Unlike the network monitor, these checks are strict. With fault 90, a queue at
		        // exactly 90% is graded against the alert threshold, not fault.
		        if (percent > moniConf.getFault_threshold()) {// 故障阈值以上
		            iSt = PercentState.FaultOverLoad.getState();
		        } else if (percent > moniConf.getAlert_threshold()) {// 告警阈值以上
		            iSt = PercentState.AlertOverLoad.getState();
		        }
		        // The previous grade is read before the new one is stored, so the comparison below
		        // sees the value from the last run.
		        String preState = stateMap.get(queue.getName());
		        stateMap.put(queue.getName(), String.valueOf(iSt));
		        
		        // String.valueOf never returns null, so a queue with no stored grade is always
		        // recorded, even when its grade is Normal.
		        if(!String.valueOf(iSt).equals(preState))
		        {
		        	MoniObjectState state = new MoniObjectState();
		        	state.setObject_id(moniConf.getObject_id());
		        	state.setSub_object(queue.getName());
		            state.setLogic_node_id(moniConf.getLogic_node_id());		            
		            state.setAlert_time(new Date());
		            state.setState(iSt);
		            state.setCurrent_val(current);
		            state.setMax_val(max);
		            state.setPercent(percent);
		            state.setMoni_object_conf_id(moniConf.getId());
		            state.setSnd_flag(0);
		            state.setMngNodeId(MngAgent.getSysConfiger().getMngNodeCode());		            
		            /*
		             * set alert type , content
		             */
		            String alertType = null;
		            String alertContent = null;
		            if (PercentState.Normal.getState() == iSt) {
		                alertType = AlertType.Normal.toString();
		            } else if (PercentState.AlertOverLoad.getState() == iSt) {
		                alertType = AlertType.Alert.toString();
		                alertContent = MngAgent.getSysConfiger().getEnventMsg(ConfigKeys.sys_event_tlqqueue_alert.getKey(),
		                		PATTERN_SYS_ENVENT_TLQQUEUE_ALERT,queue.getName(),max,current,percent,moniConf.getAlert_threshold());
		            } else if (PercentState.FaultOverLoad.getState() == iSt) {
		                alertType = AlertType.Fault.toString();
		                alertContent = MngAgent.getSysConfiger().getEnventMsg(ConfigKeys.sys_event_tlqqueue_fault.getKey(),
		                		PATTERN_SYS_ENVENT_TLQQUEUE_FAULT,queue.getName(),max,current,percent,moniConf.getFault_threshold());
		            }
		            state.setAlert_type(alertType);
		            state.setAlert_content(alertContent);
		            // A state record is written only on a transition, so a queue that stays
		            // overloaded does not produce repeated alerts.
		            getPlatformTool().insertMoniObjectState(state);
		        }
				// The map is put back after each queue, so grades for queues already processed
				// stay in the map if a later queue throws.
				context.getJobDetail().getJobDataMap().put("STATE",stateMap);
			}
			
		}
		catch(Exception e)
		{
			// Any failure, including getQueues, ends the whole scan; it is logged under the job
			// key name.
			logger.error(context.getJobDetail().getKey().getName() + " failed",e);
		}
	}
	@Override
	public void execute() {
		logger.info("Start execute Moni operation for " + this.getClass().getSimpleName());
		try
		{
			moniQueues();
			logger.info("End execute Moni operation for " + this.getClass().getSimpleName());
		}catch(Exception e) {logger.error(e);}
	}
	@Override
	public String getErrorCode() {
		return ErrorContent.TLQError.TLQQUEUE.getKeyCode();
	}
}
