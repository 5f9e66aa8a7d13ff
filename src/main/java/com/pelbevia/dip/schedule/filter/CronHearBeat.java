/*
 * Handles heartbeat type "1". It reschedules a job as a cron trigger when its stored mode or cron
 * expression differs from the new values.
 */
package com.pelbevia.dip.schedule.filter;

import com.pelbevia.dip.schedule.ScheduleJobContext;

import org.apache.commons.lang.StringUtils;

public class CronHearBeat implements IHearBeat {

	@Override
	public String getHearBeatType() {		
		return "1";
	}

	@Override
	public boolean hasModify(String processId, String newMode, String interval, String cron) throws Exception {
		String[] modeInfo = ScheduleJobContext.getInstance().getWorkeModeInfo(processId);
		// Index 0 of the stored info is the mode and index 1 is the expression being compared.
		if( !modeInfo[0].equals(newMode) || !modeInfo[1].equals(cron)){
			ScheduleJobContext.getInstance().taskFinished(processId);
			// A blank cron falls back to the interval. True is returned whatever updateJobTrigger
			// reports.
			ScheduleJobContext.getInstance().updateJobTrigger(processId,ScheduleJobContext.FixType.CRON, StringUtils.isBlank(cron)?interval:cron,newMode);
			return true;
		}
		return false;
	}
}
