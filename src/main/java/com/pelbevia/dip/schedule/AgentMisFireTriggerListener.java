/*
 * Quartz trigger listener whose only action is a warning log, with the trigger key name, when a
 * trigger misfires. It never vetoes a job and does nothing on fired or completed events.
 */
package com.pelbevia.dip.schedule;

import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TriggerListener实现类。<br>
 */
public class AgentMisFireTriggerListener implements TriggerListener {
	private static final Logger logger = LoggerFactory
			.getLogger(AgentMisFireTriggerListener.class);
	@Override
	public String getName() {
		// Quartz tells listeners apart by name, so this must stay unique among the listeners
		// registered on the scheduler.
		return "agent_misfire_trigger";
	}

	@Override
	public void triggerFired(Trigger trigger, JobExecutionContext context) {

	}

	@Override
	public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
		// Returning false lets every fired job run.
		return false;
	}

	@Override
	public void triggerMisfired(Trigger trigger) {
		String key = trigger.getKey().getName();
		logger.warn("TriggerListener misfire on the key [{}].", key);
	}

	@Override
	public void triggerComplete(Trigger trigger, JobExecutionContext context,
			Trigger.CompletedExecutionInstruction triggerInstructionCode) {

	}

}
