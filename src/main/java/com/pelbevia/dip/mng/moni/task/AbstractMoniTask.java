/*
 * Base for Quartz monitoring jobs. execute(JobExecutionContext) loads the monitor configuration
 * named in the job data, then execute() calls the subclass's read() to collect raw states. Each
 * state is passed to the subclass's getObjectState, and the result is recorded as a system monitor
 * entry when it has a source. The enums give the integer state codes that subclasses store and
 * compare.
 */
package com.pelbevia.dip.mng.moni.task;

import com.pelbevia.dip.beans.ExchangeServer;
import com.pelbevia.dip.beans.MoniObjectConf;
import com.pelbevia.dip.beans.MoniObjectOriState;
import com.pelbevia.dip.beans.MoniObjectState;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.error.MonitorUtils;
import com.pelbevia.dip.mng.manager.PlatformTool;
import com.pelbevia.dip.mng.moni.PlatformJobContext;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.router.RouteTreeConext;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz runs one execution of a given job detail at a time and saves its job data map after each
 * run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public abstract class AbstractMoniTask implements ITask, Job
{
	public static Logger logger = LoggerFactory
			.getLogger(AbstractMoniTask.class);

	public static final String		DEF_JOB_GROUP	= "Moni";
	public static final String		DEF_TRIGGER_GROUP	= "Moni";

	/**
	 * Job data key whose value is the configuration id looked up before each run.
	 */
	public static final String		MONI_ID       = "ID";
	public static final String		KEY_STATE       = "STATE";

	public enum AlertType
	{
		Normal, Alert, Fault
	}
	protected static final String PATTERN_SYS_ENVENT_MIDWARE_ACTIVE = "{0}正在运行.";
	protected static final String PATTERN_SYS_ENVENT_MIDWARE_UNACTIVE = "{1}已经停止.";
	/**
	 * Each state enum pairs a name with the integer code a subclass stores in a raw state;
	 * getState() returns that code for comparisons.
	 */
	public enum DataSourceState
	{
		Normal(0), NOTREACHABLE(1);
		private int state = 0;

		private DataSourceState(int state)
		{
			this.state = state;
		}

		public int getState()
		{
			return state;
		}
	}

	public enum MidWareState
	{
		Active(0), UnActive(1);

		private MidWareState(int state)
		{
			this.state = state;
		}

		private int state = 0;

		public int getState()
		{
			return state;
		}
	}

	public enum MoniIntervalUnit
	{
		Second, Minute, Hour
	}

	public enum NetState
	{
		Normal(0),
		AlertOverLoad(1),
		FaultOverLoad(2),
		Disconnect(3);
		private int state = 0;

		private NetState(int state)
		{
			this.state = state;
		}

		public int getState()
		{
			return state;
		}
	}

	public enum NodeLinkState
	{
		Normal(0), BROKEN(1);

		private int state = 0;

		private NodeLinkState(int state)
		{
			this.state = state;
		}

		public int getState()
		{
			return state;
		}
	}

	public enum NodeState
	{
		Online(0), OffLine(1);

		private int state = 0;

		private NodeState(int state)
		{
			this.state = state;
		}

		public int getState()
		{
			return state;
		}
	}

	public enum PercentState
	{
		Normal(0),
		AlertOverLoad(1),
		FaultOverLoad(2);

		private int state = 0;

		private PercentState(int state)
		{
			this.state = state;
		}

		public int getState()
		{
			return state;
		}
	}

	public abstract String getErrorCode();

	/**
	 * Set at the start of each Quartz run. Calling execute() directly while this is null makes
	 * newMoniObjectOriState throw NullPointerException, which execute() only logs.
	 */
	protected MoniObjectConf		moniConf		= null;

	protected JobExecutionContext	context			= null;

	protected PlatformTool getPlatformTool(){
		return MngAgent.getPlatformTool();
	}
	
	/**
	 * Stamps the local node code, the current configuration's object and config ids, and the
	 * current time. Subclasses then add source, monitor type and state.
	 */
	protected MoniObjectOriState newMoniObjectOriState()
	{
		MoniObjectOriState oriState = new MoniObjectOriState();
		
		oriState.setLogic_node_id(MngAgent.getSysConfiger().getLocalNodeCode());
		oriState.setObject_id(this.moniConf.getObject_id());
		oriState.setMoni_object_conf_id(this.moniConf.getId());
		oriState.setMoni_time(new Date());
		
		return oriState;
	}
	
	
	/**
	 * Records the given state as a system monitor entry.
	 */
	private void doAlert(MoniObjectState alert)
	{
	    // Copies the alert's node, source, content, object, monitor type and management node into
	    // a new entry with a random id and the current time. Fields with no counterpart are set to
	    // null.
	    SystemMonitorData smd = new SystemMonitorData();
	    smd.setId(StringUtil.getRandomId());
	    smd.setNodeId(alert.getLogic_node_id());
	    smd.setOpTime(new Date());
	    smd.setSource(alert.getSource());
	    smd.setTarget(null);
	    smd.setAction(null);
	    // The alert type name, not a message text, is stored as the error message.
	    smd.setErrorMsg(alert.getAlert_type());
	    smd.setMonitorContext(alert.getAlert_content());
	    smd.setPkInfo(null);
	    smd.setFileName(null);
	    smd.setMoniObjectId(alert.getObject_id());
	    smd.setMonitorType(alert.getMonitorType());
	    smd.setFlowStage(null);
	    smd.setMngNodeId(alert.getMngNodeId());
	    MonitorUtils.doSysMonitor(smd);
	}
	
	/**
	 * Copies the raw fields and stamps the alert time as now.
	 */
	protected MoniObjectState newMoniObjectState(MoniObjectOriState oriState)
	{
		MoniObjectState state = new MoniObjectState();

		state.setLogic_node_id(oriState.getLogic_node_id());
		state.setAlert_time(new Date());
		state.setObject_id(oriState.getObject_id());
		state.setState(oriState.getState());
		
		state.setCurrent_val(oriState.getCurrent_val());
		state.setMax_val(oriState.getMax_val());
		state.setMoni_object_conf_id(oriState.getMoni_object_conf_id());
		state.setMonitorType(oriState.getMonitorType());
		state.setSource(oriState.getSource());
		state.setMngNodeId(oriState.getMngNodeId());
		
		// A maximum of 0 gives percent 0 instead of a division by zero. Otherwise percent is
		// current*100/max, e.g. current 30 and max 120 give 25.
		if(oriState.getMax_val()==0)
		{
			state.setPercent(0);
		}
		else
		{
			state.setPercent(oriState.getCurrent_val()*100/oriState.getMax_val());
		}
		

		
		return state;
	}

	protected void processMoniObjectState(MoniObjectOriState oriState)
	{
		// A null state from the subclass means nothing to record. A state whose source is null or
		// empty is also skipped.
		MoniObjectState alert = getObjectState(oriState);
		if(alert == null) return;
		if(StringUtils.isNotEmpty(alert.getSource()))
		{
		    doAlert(alert);
		}
	}
	
	protected abstract List<MoniObjectOriState> read() throws Exception;
	
	protected abstract MoniObjectState getObjectState(MoniObjectOriState oriState);
	
	@Override
	public void execute()
	{
		logger.debug("Start execute Moni operation for "+this.getClass().getSimpleName());
		try
		{
			List<MoniObjectOriState> oriStates = read();
			
			// A null or empty result from read() processes nothing.
			if(oriStates!=null && oriStates.size()>0)
			{
				for(MoniObjectOriState oriState : oriStates)
				{
					processMoniObjectState(oriState);
				}
			}

			logger.debug("End execute Moni operation for "+this.getClass().getSimpleName());
		}
		catch (Exception e)
		{
			// Any exception from read() or from processing ends the run here. States already
			// processed stay recorded, the rest are skipped, and Quartz never sees the failure.
			logger.error("error : ", e);
		}
	}

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException
	{
		this.context = context;
		// If no configuration matches this id and the lookup returns null, the run fails inside
		// execute() and is only logged.
		String id = context.getJobDetail().getJobDataMap().getString(MONI_ID);

		this.moniConf = PlatformJobContext.getInstance().getMoniObjectConfById(id);

		this.execute();
	}
	
	/**
	 * Scans the route tree's exchange servers for the first one whose node id equals nodeId. It
	 * returns null when none match or the list is empty or null. nodeId must not be null, because
	 * equals is called on it.
	 */
	public String getServerIdByNodeId(String nodeId)
	{
		List<ExchangeServer> srvlist = RouteTreeConext.getInstance().getExchangeServers();
		if(srvlist != null && srvlist.size()>0)
		{
			for(ExchangeServer server : srvlist)
			{
				if(nodeId.equals(server.getNode_id()))
				{
					return server.getId();
				}
			}
		}
		
		return null;
	}
}
